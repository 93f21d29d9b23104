/*
 * Builds the JSON request that uploads contact group changes. After the constructor stores the
 * device id and pid, addGroup, delGroup and updateGroup each append one object to the KEY_GROUP
 * array through addOp. Each object holds cid and sid only when they are given, plus the name and
 * an operation string.
 */
package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupBackupRequest implements Protocol {
    JSONObject requestBody = new JSONObject();
    public GroupBackupRequest(){
    	
    }
    public GroupBackupRequest(String deviceId, String pid){
    	setDeviceId(deviceId);
    	setPid(pid);
    }
    public boolean hasBackupData(){
    	// Returns true once any group operation has been added, because the array is only created
    	// inside addOp.
    	Object cg = this.requestBody.opt(KEY_GROUP);
    	return cg != null;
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

	public void addGroup(int cid, String title) {
    	addOp(cid, null, title, "add");
    }

    public void delGroup(long sid, String title){
    	// A delete carries only the server sid, with no cid. An add carries no sid.
    	addOp(null, sid, title, "delete");
    }

    public void updateGroup(int cid, Long sid, String title){
    	addOp(cid, sid, title, "update");
    }

	private void addOp(Integer cid, Long sid, String title, String operatin) {
		try {
			JSONArray groups = getGroupArray();
			JSONObject g = new JSONObject();
			if(cid != null){
				// A null cid or sid leaves that key out entirely rather than writing a JSON null.
				g.put(KEY_CID, cid);
			}
			if(sid != null){
				g.put(KEY_SID, sid);
			}
			g.put(KEY_NAME, title);
			g.put(KEY_OPERATION, operatin);
			groups.put(g); 
		} catch (JSONException e) {
			e.printStackTrace();
		}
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
