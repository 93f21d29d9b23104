/*
 * Turns a contact restore reply into Contact objects and passes each to a Visitor with its index
 * and the array length. Body parsing and the shared root come from CommonSyncResponse.
 * traverseContacts walks the KEY_CONTACT array, and buildContactObject fills each Contact from its
 * sid, starred flag, field array and group list according to its operation.
 */
package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactRestoreResponse extends CommonSyncResponse{
	public static final String KEY_TOTAL = "total";
	public static final String KEY_CURRENT = "cur";
	public ContactRestoreResponse(String bodyString) throws JSONException{
		super(bodyString);
	}
	
	public void traverseContacts(Visitor visitor){
		JSONArray contacts = this.root.optJSONArray(KEY_CONTACT);
		if(contacts == null) return ;
		int len = contacts.length();
		JSONObject jsoncontact;
		for(int i = 0 ; i < len ; i ++ ){
			jsoncontact = contacts.optJSONObject(i);
			Contact c = buildContactObject(jsoncontact);
			Bundle b = new Bundle();
			b.putSerializable(KEY_CONTACT, c);
			// cur is the zero-based index and total is the array size. With 3 contacts the visitor
			// sees cur 0, 1 and 2, each with total 3.
			b.putInt(KEY_CURRENT, i);
			b.putInt(KEY_TOTAL, len);
			if(!visitor.onVisit(b)){
				return;
			}
		}
	}

	private Contact buildContactObject(JSONObject jsoncontact) {
		String sid = jsoncontact.optString(KEY_SID); // 云端字段标识
		boolean stared = jsoncontact.optBoolean(KEY_STARED); // 是否收藏
		JSONArray fields = jsoncontact.optJSONArray(KEY_FIELD); // 联系人字段集合
		String op = jsoncontact.optString(KEY_OPERATION); // 操作
		JSONArray groups = jsoncontact.optJSONArray(KEY_GROUP);
		Contact c = new Contact();
		c.sourceid = sid;
		// Operations are compared ignoring case. add and update set the star, fields and groups,
		// and delete sets only op beside the sid. Any other value leaves op unassigned here.
		if(VAL_ADD.equalsIgnoreCase(op) || VAL_UPDATE.equalsIgnoreCase(op)){
			c.starred = (stared ? 1 : 0);
			c.op = op;
			buildContactFields(c, fields);
			buildContactGroupFields(c, groups);
		} else if (VAL_DELETE.equalsIgnoreCase(op)){
			c.op = op;
		}

		return c;
	}
	
	private void buildContactFields(Contact c, JSONArray jsonFields){
		if(jsonFields == null) return;
		int length = jsonFields.length();
		JSONObject jsonfield;
		Field field;
		for(int i = 0 ; i < length ; i ++ ){
			 jsonfield = jsonFields.optJSONObject(i);
			 // Field.newInstance returns null for an item it does not map. Such items are logged
			 // and dropped rather than added.
			 field = Field.newInstance(jsonfield);
			 if(field != null){
				 c.fields.add(field);
			 }else{
				 Log.d("ContactRestoreResponse", "Unknown server field:" + jsonfield);
			 }
		}
	}
	
	private void buildContactGroupFields(Contact c, JSONArray jsonGroups){
		if(jsonGroups == null) return;
		int length = jsonGroups.length();

		for(int i = 0 ; i < length ; i ++ ){
			// Each group entry becomes its own GROUP field holding that entry's string value.
			Field f = Field.newInstance("GROUP");
			f.value = jsonGroups.optString(i);
			c.fields.add(f);
		}
	}
	@Override
	public byte[] toBytes() {
		return null;
	}	
}
