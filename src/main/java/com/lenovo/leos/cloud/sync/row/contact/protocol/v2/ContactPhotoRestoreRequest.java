/*
 * Builds the JSON request body for restoring contact photos. The two-argument constructor stores
 * the device id and pid in the shared requestBody. addPortrait appends numeric ids to an array
 * under KEY_PORTRAIT, which getPortraitArray creates lazily. toString and toBytes serialize that
 * same object.
 */
package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPhotoRestoreRequest implements Protocol {
    JSONObject requestBody = new JSONObject();
    public ContactPhotoRestoreRequest(){
    	
    }
    public ContactPhotoRestoreRequest(String deviceId, String pid){
    	setDeviceId(deviceId);
    	setPid(pid);
    }
    /**
     * Returns true once the KEY_PORTRAIT key exists, even if its array is empty. getPortraitSize
     * and clearPortraits both create that key, so after either one this returns true.
     */
    public boolean hasRestoreData(){
    	Object pt = this.requestBody.opt(KEY_PORTRAIT);
    	return pt != null;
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
	
	public void addPortrait(String sid) {
		try {
			JSONArray groups = getPortraitArray();
			// Long.valueOf throws NumberFormatException on null or non-numeric text such as "12a".
			// The broad catch logs it, and that id is not added.
			groups.put(Long.valueOf(sid));
		} catch (Exception e) {
			e.printStackTrace();		
		} 
    }
	
	public int getPortraitSize() {
      	int length = 0; 
        try {
        	JSONArray groups = getPortraitArray();
			length = groups.length();
		} catch (Exception e) {
			e.printStackTrace();
		} 
        return length;
    }

	public void clearPortraits(){
		try {
			// Removing the key and then re-creating it leaves an empty array under the key, not a
			// missing key.
			this.requestBody.remove(KEY_PORTRAIT);
			getPortraitArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private JSONArray getPortraitArray() throws JSONException {		
		JSONArray portraits = this.requestBody.optJSONArray(KEY_PORTRAIT);
		if(portraits == null){
			portraits = new JSONArray();			
			this.requestBody.put(KEY_PORTRAIT, portraits);
		}
		return portraits;
	}
	
	@Override
	public String toString() {
		return this.requestBody.toString();
	}
	@Override
	public byte[] toBytes() {
		String val = this.requestBody.toString();
		return val.getBytes();
	}
	
}
