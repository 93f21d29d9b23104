/*
 * Wraps a JSON object that holds exported contacts and groups, used both to read a saved export
 * and to build a new one. On the read side, traverseGroups and traverseContacts walk the "cg" and
 * "ct" arrays and hand each entry to a Visitor as a Bundle, stopping as soon as the visitor
 * returns false. On the write side, addGroup and addContact append operation objects to those same
 * arrays, creating each array on first use, while setTotal and the put...ToJSONroot methods set
 * keys on the root. toString and toBytes serialize the whole object, and clearData starts over
 * with an empty one.
 */
package com.lenovo.leos.cloud.sync.row.contact.sdcard.vo;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.Protocol;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.Visitor;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人导出json结果
 */
public class ContactExportResult implements Protocol, Serializable {

    private static final long serialVersionUID = -4694600122848726703L;
    public static final String LOCAL_TIME = "local_time";
    public static final String LOCAL_CATOGARY = "local_catogary";
    public static final String KEY_TOTAL = "local_number";
    /**
     * The single JSON root that every read and write method shares; clearData replaces it rather
     * than emptying it.
     */
    JSONObject resultBody = null;
    
    public ContactExportResult() {
        resultBody = new JSONObject();
    }
    
    /**
     * Parses a previously serialized export; malformed text throws JSONException instead of
     * yielding an empty result.
     */
    public ContactExportResult(String content) throws JSONException{
        resultBody = new JSONObject(content);
    }

    // 读接口 

    public void traverseGroups(Visitor visitor) {
        // A missing or non-array "cg" gives null, so a result with no groups visits nothing;
        // optString returns an empty string for an entry without "n".
        JSONArray groups = resultBody.optJSONArray("cg");
        if(groups != null){
            for(int i=0, len=groups.length(); i<len; i++){
                String title = groups.optJSONObject(i).optString("n");
                Bundle b = new Bundle();
                b.putString("n", title);
                if(!visitor.onVisit(b)){
                    return;
                }
            }
        }
        
    }

    public void traverseContacts(Visitor visitor) {
        JSONArray contacts = resultBody.optJSONArray("ct");
        // The total under "local_number" defaults to 1 when absent and is copied into every
        // contact Bundle, so a visitor can show progress such as 3 of 120 without counting the
        // array itself.
        int total  =resultBody.optInt(KEY_TOTAL, 1);
       
        if(contacts != null) {
            for(int i=0, len=contacts.length(); i<len; i++){
                JSONObject jsoncontact = contacts.optJSONObject(i);
                Contact c = buildContactObject(jsoncontact);
                Bundle b = new Bundle();
                b.putSerializable("ct", c);
                b.putInt(KEY_TOTAL, total);
                // Returning false from onVisit ends the walk, leaving the remaining contacts
                // unvisited.
                if(!visitor.onVisit(b)){
                    return;
                }
            }
        }
    }

    private Contact buildContactObject(JSONObject jsoncontact) {
        // A missing "st" reads as false, so starred becomes 0; true becomes 1.
        boolean stared = jsoncontact.optBoolean("st");
        JSONArray fields = jsoncontact.optJSONArray("fs");
        JSONArray groups = jsoncontact.optJSONArray("cg");
        
        Contact c = new Contact();
        c.starred = stared ? 1:0;
        buildContactFields(c, fields); // 包括: 电话\名字\邮件\等等
        buildContactGroupFields(c, groups); // 分组字段
        return c;
    }
    
    private void buildContactFields(Contact c, JSONArray jsonFields) {
        if(jsonFields != null){
            for(int i=0, length= jsonFields.length(); i<length; i++){
                JSONObject jsonfield = jsonFields.optJSONObject(i);
                Field field = Field.newInstance(jsonfield);
                // An entry that Field.newInstance cannot turn into a field is logged and dropped,
                // so one bad field does not lose the rest of the contact.
                if(field != null){
                    c.fields.add(field);
                }else{
                    Log.d("ContactRestoreResponse", "Unknown server field:" + jsonfield);
                }
            }
        }
    }
    
    /**
     * Each group name in the contact's "cg" array becomes its own "GROUP" field, appended after
     * the ordinary fields; a contact in two groups gains two such fields.
     */
    private void buildContactGroupFields(Contact c, JSONArray jsonGroups) {
        if(jsonGroups != null){
            for(int i=0, length= jsonGroups.length(); i<length; i++){
                Field f = Field.newInstance("GROUP");
                f.value = jsonGroups.optString(i);
                c.fields.add(f);
            }
        }
    }

    
    // 辅助接口
    public void addGroup(Group group){
        addOp(null, group.title, "add");
    }
    
    /**
     * Appends one group operation holding "n" and "op" to "cg", adding "sid" only when non-null;
     * addGroup always passes null, so exported groups carry no sid. A JSONException is printed and
     * the group is skipped.
     */
    private void addOp(Long sid, String title, String operatin) {
        try {
            JSONArray group_ops = getGroupArray();
            JSONObject jobj = new JSONObject();
            if(sid != null) {
                jobj.put("sid", sid);
            }
            jobj.put("n", title);
            jobj.put("op", operatin); 
            group_ops.put(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Attaches the new array to the root before returning it, so later reads and writes see the
     * same instance.
     */
    private JSONArray getGroupArray() throws JSONException {
        JSONArray groups = resultBody.optJSONArray("cg");
        if(groups == null) {
            groups = new JSONArray();
            resultBody.put("cg", groups);
        }
        return groups;
    }
    
    public void addContact(boolean starred, List<Field> fields, List<Group> groups){
        try {
            buildOperatin(starred, fields, groups, null, "add");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes "op" and "st" always, "cg" as group titles only when the list is non-empty, "fs" only
     * when fields is non-null, and "sid" as a Long only when given; addContact passes no sid.
     */
    private void buildOperatin(boolean starred, List<Field> fields, List<Group> groups,
            String sid, String operation) throws JSONException {
        JSONArray contact_ops = getContactArray();
        JSONObject op = new JSONObject();
        op.put("op", operation);
        if(groups != null && groups.size() > 0){
            List<String> groupNames = new ArrayList<String>();
            for(Group g : groups){
                groupNames.add(g.title);
            }
            op.put("cg", new JSONArray(groupNames));
        }
        if(fields != null){
            op.put("fs", buildFieldArray(fields));
        }
        if(sid != null){
            op.put("sid", Long.valueOf(sid));
        }
        op.put("st", starred);
        contact_ops.put(op);
    }

    private JSONArray buildFieldArray(List<Field> fields) throws JSONException {
        JSONArray ret = new JSONArray();
        for(Field field : fields){
            ret.put(toJSONObj(field));
        }
        return ret;
    }

    /**
     * Each field is stored under short keys: mimetype as "t", flag as "f", value as "v".
     */
    private JSONObject toJSONObj(Field field) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("t", field.mimetype);
        obj.put("f", field.flag);
        obj.put("v", field.value);
        return obj;
    }

    /**
     * A failure to attach "ct" is rethrown as IllegalStateException, which is unchecked, so
     * addContact's JSONException catch does not absorb it and it reaches the caller.
     */
    private JSONArray getContactArray() {
        JSONArray contacts = resultBody.optJSONArray("ct");
        if(contacts == null) {
            contacts = new JSONArray();
            try {
                resultBody.put("ct", contacts);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
        }
        return contacts;
    }
    
    @Override
    public String toString() {
        return resultBody.toString();
    }

    public void clearData() {
        resultBody = new JSONObject();
    }

    @Override
    public byte[] toBytes() {
        // UTF-8 is a charset every Java platform must support, so the catch only turns the checked
        // exception into an unchecked one.
        String s = toString();
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Stores the count that traverseContacts later reads back under the same key; a JSONException
     * is printed and ignored.
     */
    public void setTotal(int total) {
        try {
            resultBody.put(KEY_TOTAL, total);
        } catch (JSONException je) {

            je.printStackTrace();
        }

    }

    /**
     * 记录备份时间到json根节点。
     * 
     * @param time
     */
    public void putTimeToJSONroot(long time) {
        try {
            resultBody.put(ContactExportResult.LOCAL_TIME, time);
        } catch (JSONException je) {

            je.printStackTrace();
        }
    }

    /**
     * 记录备份类型到json根节点。
     * 
     * @param catogary
     */
    public void putCatogaryToJSONroot(String catogary) {
        try {
            resultBody.put(ContactExportResult.LOCAL_CATOGARY, catogary);
        } catch (JSONException je) {

            je.printStackTrace();
        }
    }

}
