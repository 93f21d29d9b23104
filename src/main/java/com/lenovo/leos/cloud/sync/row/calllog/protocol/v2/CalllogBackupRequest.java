/*
 * Builds the JSON body of a backup request. The device id and pid are set at construction, and
 * addCalllog appends one object per entry to a data array created on first use. Optional root
 * fields hold a total count, a time and a category. toString gives the JSON text and toBytes
 * encodes it as UTF-8.
 */
package com.lenovo.leos.cloud.sync.row.calllog.protocol.v2;

import com.lenovo.leos.cloud.sync.row.calllog.dao.po.Calllog;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogBackupRequest implements Protocol{
	JSONObject requestBody = new JSONObject();
	public CalllogBackupRequest(String deviceId, String pid){
		// JSON errors are printed and swallowed, so the object is built even if a key is missing.
		try {
			requestBody.put(KEY_DEVICE_ID,deviceId);
			requestBody.put(KEY_PID,pid);
		} catch (JSONException excep) {
			excep.printStackTrace();
		}
	}
	
	/**
	 * 请求中是否有通话记录数据
	 * @return true－有；
	 */
	public boolean hasBackupData(){
		// True once getDataArray has run, which first happens inside addCalllog.
		return requestBody.opt(KEY_DATA)!=null;
	}
	
	@Override
	public String toString(){
		return requestBody.toString();
	}
	
	public byte[] toBytes(){
		String val=toString();
		byte[] bytes;
		try {
			// UTF-8 is required on every Java platform, so the default-charset fallback is not
			// expected to run.
			bytes=val.getBytes("UTF-8");
		} catch (UnsupportedEncodingException excep) {
			bytes=val.getBytes();
		}
		return bytes;
	}
	public void addCalllog(Calllog calllog){
		try {
			JSONArray dataArray=getDataArray();
			JSONObject json = new JSONObject();
			
			// The client id sent is taken from _id, not from the clientId field.
			json.put(KEY_CLIENT_ID, calllog._id);
			json.put(KEY_NUMBER, calllog.number);
			// In org.json, putting a null value removes the key, so null fields are simply left
			// out of the entry.
			json.put(KEY_DATE, calllog.date);
			json.put(KEY_CACHED_NAME, calllog.cachedName);
			json.put(KEY_CACHED_NUMBER_LABEL, calllog.cachedNumberLabel);
			json.put(KEY_CACHED_NUMBER_TYPE, calllog.cachedNumberType);
			json.put(KEY_CONTENT_TYPE, calllog.contentType);
			json.put(KEY_DEFAULT_SORT_ORDER, calllog.defaultSortOrder);
			json.put(KEY_DURATION, calllog.duration);
			json.put(KEY_IS_READ, calllog.isRead);
			json.put(KEY_NEW,calllog.isNew);
			json.put(KEY_TYPE, calllog.type);
			
			// The entry is appended only after every field is set; if a put throws, the entry is
			// dropped and the error printed.
			dataArray.put(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 获取通话记录数组
	 * @return
	 * @throws JSONException
	 */
	private JSONArray getDataArray() throws JSONException{
		JSONArray dataArray=requestBody.optJSONArray(KEY_DATA);
		if(dataArray==null){
			dataArray=new JSONArray();
			requestBody.put(KEY_DATA, dataArray);
		}
		return dataArray;
	}
	
	/**
	 * Root-level value; a second call overwrites the first.
	 */
	public void putLocalTotalNumber(int value) throws JSONException{
		requestBody.put(LOCAL_NUMBER, value);
	}
	
	public void putTimeToJSONroot(long value) throws JSONException{
		requestBody.put(LOCAL_TIME, value);
	}
	
	public void putCatogaryToJSONroot(String catogaryToJSONroot) throws JSONException {
		requestBody.put(LOCAL_CATOGARY, catogaryToJSONroot);
	}
}
