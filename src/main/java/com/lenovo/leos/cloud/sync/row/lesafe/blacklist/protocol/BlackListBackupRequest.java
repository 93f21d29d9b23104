/*
 * Builds the JSON body of a backup upload: a device id plus a black_list array and a white_list
 * array of record objects, all held in one JSONObject. Each add call appends one object to its
 * array, creating the array on first use. toString gives the JSON text and toBytes its UTF-8
 * bytes.
 */
package com.lenovo.leos.cloud.sync.row.lesafe.blacklist.protocol;

import com.lenovo.leos.cloud.sync.row.lesafe.blacklist.dao.vo.BlackListRecord;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackListBackupRequest implements BlaclistProtocol{

	private JSONObject root;
	
	public BlackListBackupRequest() {
		root = new JSONObject();
	}
	
	/**
	 * A JSONException is printed and swallowed, and the device id stays unset.
	 */
	public void setDeviceId(String deviceid) {
		
		try {
			root.put(KEY_DEVICE_ID, deviceid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addBlackListRecord(BlackListRecord rec) throws JSONException {
		JSONArray arrays = getBlackJsonArray();
		JSONObject jo = new JSONObject();
		
		jo.put(KEY_NAME, rec.name);
		jo.put(KEY_PHONE, rec.phone);
		jo.put(KEY_IS_UPLOAD, rec.isupload);
		jo.put(KEY_TYPE, rec.type);
		jo.put(KEY_ADD_TIME, rec.addtime);
		arrays.put(jo);
	}
	
	private JSONArray getBlackJsonArray() throws JSONException {
		JSONArray ja = root.optJSONArray(KEY_BLACK_LIST);
		if(ja == null) {
			ja = new JSONArray();
			root.put(KEY_BLACK_LIST, ja);
		}
		return ja;
	}
	
	public void addWhiteListRecord(BlackListRecord rec) throws JSONException {
		JSONArray arrays = getWhiteJsonArray();
		JSONObject jo = new JSONObject();
		
		jo.put(KEY_NAME, rec.name);
		jo.put(KEY_PHONE, rec.phone);
		jo.put(KEY_ADD_TIME, rec.addtime);
		arrays.put(jo);
	}
	
	private JSONArray getWhiteJsonArray() throws JSONException {
		JSONArray ja = root.optJSONArray(KEY_WHITE_LIST);
		if(ja == null) {
			ja = new JSONArray();
			root.put(KEY_WHITE_LIST, ja);
		}
		return ja;
	}
	
	/**
	 * Calling this adds both arrays to root if they are absent, so the body then holds an empty
	 * array for a list with no records; for example, 3 black and 0 white entries return 3 and
	 * leave an empty white_list in the JSON.
	 */
	public int getRecordSize() throws JSONException {
		return getWhiteJsonArray().length() + 
		getBlackJsonArray().length();
	}
	
	@Override
	public String toString() {
		return root.toString();
	}

	@Override
	public byte[] toBytes() {
		byte[] bytes;
		try {
			// Falls back to the platform default charset only if UTF-8 is reported as unsupported.
			bytes = toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bytes =  toString().getBytes();
		}
		return bytes;
	}
	
	
}
