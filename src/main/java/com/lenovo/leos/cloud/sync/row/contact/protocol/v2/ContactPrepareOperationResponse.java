/*
 * Parses a reply that lists contacts with pending operations and passes each one to a Visitor as a
 * flat Bundle. The constructor parses the body once into root. getResult, getError and getCount
 * read top-level keys. traversePrepareContact copies each KEY_CONTACT item's sid, name, phone,
 * email, operation and delete flag into its Bundle under the same key names.
 */
package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPrepareOperationResponse implements Protocol {
	JSONObject root = null;
	public ContactPrepareOperationResponse(String bodyString) throws JSONException{
		this.root = new JSONObject(bodyString);
	}
	
	public int getResult(){
		// Returns -1 when the key is missing. Otherwise optInt gives the value, or 0 when the
		// value is not numeric.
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
	public int getCount(){
		// optInt returns 0 when the count key is absent, so a 0 here does not tell an absent key
		// from an empty set.
		return this.root.optInt(KEY_COUNT);
	}
	
	public void traversePrepareContact(Visitor visitor){
		JSONArray portraits = this.root.optJSONArray(KEY_CONTACT);
		if(portraits == null) return ;
		int len = portraits.length();
		JSONObject jsonPortrait;
		for(int i = 0 ; i < len ; i ++ ){
			jsonPortrait = portraits.optJSONObject(i);
			String sid = jsonPortrait.optString(KEY_SID);
			String name = jsonPortrait.optString(Protocol.PREPARE_KEY_NAME);
			// Here op and delete are read as ints, while ContactRestoreResponse reads the
			// operation as a string. A missing value becomes 0.
			int op = jsonPortrait.optInt(KEY_OPERATION);
			int delete = jsonPortrait.optInt(KEY_DELETE);
			String phone = jsonPortrait.optString(KEY_PHONE);
			String email = jsonPortrait.optString(Protocol.PREPARE_KEY_EMAIL);
			Bundle b = new Bundle();
			b.putString(KEY_SID, sid);
			b.putString(Protocol.PREPARE_KEY_NAME, name);
			b.putString(KEY_PHONE, phone);
			b.putInt(KEY_DELETE, delete);
			b.putInt(KEY_OPERATION, op);
			b.putString(Protocol.PREPARE_KEY_EMAIL, email);
			// When onVisit returns false the loop ends, and later entries are skipped.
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
