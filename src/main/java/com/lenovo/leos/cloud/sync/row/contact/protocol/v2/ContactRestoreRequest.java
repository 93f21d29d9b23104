/*
 * Builds the JSON request that asks the server to restore contacts by id. The constructor records
 * the device id and pid. Ids are then collected under KEY_CONTACT in the shared requestBody
 * through addRawContact or either addContactArray overload. hasRestoreData and queryRestoreSize
 * read that array, and toBytes serializes the body with the platform default charset.
 */
package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactRestoreRequest implements Protocol {
	JSONObject requestBody = new JSONObject();
	public ContactRestoreRequest(){
		
	}
	public ContactRestoreRequest(String deviceId, String pid){
		setDeviceId(deviceId);
		setPid(pid);
	}
	public boolean hasRestoreData(){
		// An empty array counts as no data, so this returns false right after clearContactArray.
		return this.requestBody.optJSONArray(Protocol.KEY_CONTACT) != null
				&& this.requestBody.optJSONArray(Protocol.KEY_CONTACT).length() > 0;
	}
	public int queryRestoreSize(){
		JSONArray ja = this.requestBody.optJSONArray(Protocol.KEY_CONTACT);
		return ja == null ? 0 : ja.length();
	}

	private void setDeviceId(String deviceId) {
		try {
			requestBody.put(Protocol.KEY_DEVICE_ID, deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setPid(String pid) {
		try {
			requestBody.put(Protocol.KEY_PID, pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void addRawContact(String sid) {
		try {
			JSONArray groups = this.getContactArray();
			// Ids go in as strings here, while the List overload adds Integer values.
			groups.put(sid);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	private JSONArray getContactArray() throws JSONException {
		JSONArray groups = this.requestBody.optJSONArray(Protocol.KEY_CONTACT);
		if (groups == null) {
			groups = new JSONArray();
			this.requestBody.put(Protocol.KEY_CONTACT, groups);
		}
		return groups;
	}	
	public void addContactArray(JSONArray contact){
		JSONArray groups = this.requestBody.optJSONArray(Protocol.KEY_CONTACT);
		try {
			// If no array exists yet, the caller's array object itself is stored, so later
			// additions through this request also appear in it. Otherwise the caller's items are
			// copied one by one.
			if(groups == null){
				this.requestBody.put(Protocol.KEY_CONTACT, contact);
			}
			else
			{		
				for(int i = 0;i < contact.length();i++){
					groups.put(contact.get(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void addContactArray(List<Integer> contact){
		JSONArray groups = this.requestBody.optJSONArray(Protocol.KEY_CONTACT);
		
		if(groups == null){
			groups = new JSONArray();
		}
		for(int i = 0 ;i < contact.size();i++){
			groups.put(contact.get(i));
		}
		try {
			// For an existing array this put stores the same reference again. For a new array it
			// attaches the array to the body.
			this.requestBody.put(Protocol.KEY_CONTACT, groups);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void clearContactArray(){
		
		try {
			this.requestBody.put(Protocol.KEY_CONTACT, new JSONArray());
		} catch (JSONException e) {
			e.printStackTrace();
		}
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
	/**
	 * Returns the live body object, so any change the caller makes shows up in later toString and
	 * toBytes output.
	 */
	public JSONObject getRequestBody() {
		return requestBody;
	}
	
}
