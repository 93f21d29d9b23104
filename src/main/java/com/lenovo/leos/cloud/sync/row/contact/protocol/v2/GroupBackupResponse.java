/*
 * Parses the reply to a group backup and reports each returned group's cid, sid and operation to a
 * Visitor through a Bundle.
 */
package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupBackupResponse implements Protocol {
	JSONObject root = null;
	public GroupBackupResponse(String bodyString) throws JSONException{
		this.root = new JSONObject(bodyString);
	}
	
	public int getResult(){
		int result = -1;
		if(this.root == null || !root.has(KEY_RESULT)){
			return result;
		}
		result = this.root.optInt(KEY_RESULT);
		return result;
	}
	
	public String getError(){
		if(this.root == null) return null;
		return this.root.optString(KEY_ERROR);
	}
	
	public void traverseGroup(Visitor visitor){
		JSONArray groups = this.root.optJSONArray(KEY_GROUP);
		if(groups == null) return ;
		int len = groups.length();
		JSONObject group;
		for(int i = 0 ; i < len ; i ++ ){
			group = groups.optJSONObject(i);
			int cid = group.optInt(KEY_CID);
			// optLong returns 0 when sid is absent, so the Bundle then holds 0.
			Long sid = group.optLong(KEY_SID);
			Bundle b = new Bundle();
			b.putInt(KEY_CID, cid);
			b.putLong(KEY_SID, sid);
			b.putString(KEY_OPERATION, group.optString(KEY_OPERATION));
			// The onVisit result is ignored, so every group is visited, whatever the visitor
			// returns.
			visitor.onVisit(b);
		}
	}

	@Override
	public byte[] toBytes() {
		return null;
	}	
}
