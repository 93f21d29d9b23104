/*
 * Builds the JSON body of a restore request. The device id and pid are set at construction, and
 * entries from JSON arrays are appended to a data array created on first use. toBytes encodes the
 * text as UTF-8.
 */
package com.lenovo.leos.cloud.sync.row.calllog.protocol.v2;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogRestoreRequest implements Protocol{
	JSONObject requestBody = new JSONObject();
	public CalllogRestoreRequest(String deviceId, String pid){
		try {
			requestBody.put(KEY_DEVICE_ID, deviceId);
			requestBody.put(KEY_PID, pid);
		} catch (JSONException excep) {
			excep.printStackTrace();
		}
	}
	
	/**
	 * 添加需要还原的通话日志
	 * @param calllog
	 * @throws JSONException
	 */
	public void addRestoreBody(JSONArray calllog) throws JSONException{
		JSONArray dataArray=getDataArray();
		// Each call appends, so repeated calls add to one array. Even an empty input array creates
		// the data key, which makes hasRestoreData true.
		for(int index=0,len=calllog.length();index<len;index++){
			dataArray.put(calllog.get(index));
		}
	}
	/**
	 * 获取通话日志数组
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
	 * 是否存在还原数据
	 * @return true－有数据；
	 */
	public boolean hasRestoreData(){
		// True after any addRestoreBody call, including one with no elements.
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
			bytes=val.getBytes("UTF-8");
		} catch (UnsupportedEncodingException excep) {
			bytes=val.getBytes();
		}
		return bytes;
	}

}
