package com.lenovo.leos.cloud.sync.row.lesafe.blacklist.protocol;

import com.lenovo.leos.cloud.sync.row.lesafe.blacklist.dao.vo.BlackListRecord;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a restore reply; a malformed body makes the constructor throw JSONException.
 */
public class BlackListRestoreResponse implements BlaclistProtocol{

	private JSONObject root;
	
	public BlackListRestoreResponse(String responseString) throws JSONException {
		root = new JSONObject(responseString);
	}
	
	
	public int getResult() {
		// A missing or non-numeric result reads as 0, which callers treat as success.
		return root.optInt(KEY_RESULT);
	}
	
	
	public List<BlackListRecord> getBlackList() throws JSONException {
		List<BlackListRecord> list = new ArrayList<BlackListRecord>();
		JSONArray blsArrays = root.optJSONArray(KEY_BLACK_LIST);
		// A missing array gives an empty list; an element that is not an object throws.
		if(blsArrays != null) {
			for(int i=0 ; i < blsArrays.length() ; i++) {
				JSONObject jo = blsArrays.getJSONObject(i);
				BlackListRecord r = new BlackListRecord();
				// Missing fields default to an empty string or 0, never null.
				r.name = jo.optString(KEY_NAME);
				r.phone = jo.optString(KEY_PHONE);
				r.isupload = jo.optInt(KEY_IS_UPLOAD);
				r.type = jo.optInt(KEY_TYPE);
				r.addtime = jo.optLong(KEY_ADD_TIME);
				list.add(r);
			}		
		}
		return list;
	}
	
	public List<BlackListRecord> getWhiteList() throws JSONException {
		List<BlackListRecord> list = new ArrayList<BlackListRecord>();
		JSONArray blsArrays = root.optJSONArray(KEY_WHITE_LIST);
		if(blsArrays != null) {
			for(int i=0 ; i < blsArrays.length() ; i++) {
				JSONObject jo = blsArrays.getJSONObject(i);
				BlackListRecord r = new BlackListRecord();
				// White entries carry no type or isupload, so both stay 0.
				r.name = jo.optString(KEY_NAME);
				r.phone = jo.optString(KEY_PHONE);
				r.addtime = jo.optLong(KEY_ADD_TIME);
				list.add(r);
			}		
		}
		return list;
	}
	
	@Override
	public String toString() {
		return root.toString();
	}

	@Override
	public byte[] toBytes() {
		byte[] bytes;
		try {
			bytes = toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bytes =  toString().getBytes();
		}
		return bytes;
	}
	
	
}
