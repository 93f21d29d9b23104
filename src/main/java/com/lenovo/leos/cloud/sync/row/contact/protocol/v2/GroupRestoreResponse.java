/*
 * Parses the reply to a group restore and passes each group's sid, title and operation to a
 * Visitor as a Bundle. The walk stops as soon as onVisit returns false.
 */
package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupRestoreResponse implements Protocol {
	public static final String TAG = "GroupRestoreResponse";
	JSONObject root = null;
	
	public GroupRestoreResponse(String bodyString) throws JSONException{
	    Log.d(TAG, "bodyString:" + bodyString);    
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
			// KEY_TITLE and KEY_NAME are both "n", so the title is read and stored back under the
			// same key.
			String title = group.optString(KEY_TITLE);
			String op = group.optString(KEY_OPERATION);
			Bundle b = new Bundle();
			// sid is kept as a string here, while GroupBackupResponse reads it as a long.
			b.putString(KEY_SID, group.optString(KEY_SID));
			b.putString(KEY_NAME, title);
			b.putString(KEY_OPERATION, op);
			if(!visitor.onVisit(b)){
				return;
			}
		}
	}

	@Override
	public byte[] toBytes() {
		return null;
	}	
}
