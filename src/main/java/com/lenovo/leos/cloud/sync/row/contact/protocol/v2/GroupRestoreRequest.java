/*
 * Builds the JSON request for restoring contact groups. The constructor sets the device id and
 * pid, and numeric group ids are then appended to a KEY_GROUP array created on first use.
 */
package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupRestoreRequest implements Protocol {
    JSONObject requestBody = new JSONObject();
    public GroupRestoreRequest(){
    	
    }
    public GroupRestoreRequest(String deviceId, String pid){
    	setDeviceId(deviceId);
    	setPid(pid);
    }
    
	private void setDeviceId(String deviceId) {
		try {
			requestBody.put(Protocol.KEY_DEVICE_ID, deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	private void setPid(String pid){
		try {
			requestBody.put(Protocol.KEY_PID, pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	} 
	
	public void addGroup(String sid) {
		try {
			JSONArray groups = getGroupArray();
			// Long.valueOf rejects null or non-numeric text. The catch logs the error, and that id
			// is not added.
			groups.put(Long.valueOf(sid));
		} catch (Exception e) {
			e.printStackTrace();		
		} 
    }
	
	/**
	 * Reading the size creates an empty KEY_GROUP array if none exists, so the serialized body
	 * will then include that key.
	 */
	public int getRestoreGroupSize() {
      	int length = 0; 
        try {
        	JSONArray groups = getGroupArray();
			length = groups.length();
		} catch (Exception e) {
			e.printStackTrace();
		} 
        return length;
    }
	
	private JSONArray getGroupArray() throws JSONException {		
		JSONArray groups = this.requestBody.optJSONArray(KEY_GROUP);
		if(groups == null){
			groups = new JSONArray();			
			this.requestBody.put(KEY_GROUP, groups);
		}
		return groups;
	}
	
	@Override
	public String toString() {
		return this.requestBody.toString();
	}
	@Override
	public byte[] toBytes() {
		String val = this.toString();
		return val.getBytes();
	}
	
}
