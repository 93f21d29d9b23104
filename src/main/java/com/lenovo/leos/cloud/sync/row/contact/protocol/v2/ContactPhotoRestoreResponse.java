/*
 * Parses a photo restore reply and passes each photo entry to a Visitor as a Contact wrapped in a
 * Bundle. The constructor parses the whole body once into root. getResult and getError read
 * top-level keys. traversePortraits turns each array item into a Contact that holds its sid and
 * one IMAGE field built from the KEY_PORTRAIT_NAME string.
 */
package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPhotoRestoreResponse implements Protocol {
	JSONObject root = null;
	public ContactPhotoRestoreResponse(String bodyString) throws JSONException{
		this.root = new JSONObject(bodyString);
	}
	
	public int getResult(){
		// Returns -1 when the key is absent, so a missing result can be told apart from a real
		// value such as 0.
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
	
	public void traversePortraits(String currentUser, Visitor visitor){
		JSONArray portraits = this.root.optJSONArray(KEY_PORTRAIT);
		if(portraits == null) return ;
		int len = portraits.length();
		JSONObject jsonPortrait;
		for(int i = 0 ; i < len ; i ++ ){
			jsonPortrait = portraits.optJSONObject(i);
			Contact c = buildContact(currentUser, jsonPortrait.optString(KEY_SID), jsonPortrait.optString(KEY_PORTRAIT_NAME));
			Bundle b = new Bundle();
			b.putSerializable(KEY_CONTACT, c);
			// When onVisit returns false the walk stops, and the remaining items are never
			// visited.
			if(!visitor.onVisit(b)){
				return;
			}
		}
	}
	
	private Contact buildContact(String currentUser, String sid, String imgString){
		Contact c = new Contact();
		c.sourceid = sid;
		
		c.fields.add(buildContactField(imgString));
		return c;
	}
	
	private Field buildContactField(String imgString){
		Field f = Field.newInstance("IMAGE");
		f.value = imgString;
		return f;
	}
	
	@Override
	public byte[] toBytes() {
		return null;
	}

}
