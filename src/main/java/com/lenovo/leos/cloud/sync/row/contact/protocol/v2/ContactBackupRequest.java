package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of contactbackup.action. Each "ct" entry is one operation: add (cid, st, fs, cg), update
 * (cid, sid, st, fs, cg) or delete (sid). Fields are written as t/f/v like the SD-card export,
 * and cg holds the server ids of the contact's groups.
 */
public class ContactBackupRequest implements Protocol {
    JSONObject requestBody = new JSONObject();

    public ContactBackupRequest(String deviceId, String pid) {
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
            requestBody.put(KEY_PID, pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like ContactRestoreRequest, an empty "ct" array counts as no data.
     */
    public boolean hasBackupData() {
        return queryBackupSize() > 0;
    }

    public int queryBackupSize() {
        JSONArray ja = this.requestBody.optJSONArray(KEY_CONTACT);
        return ja == null ? 0 : ja.length();
    }

    public void addContact(int cid, boolean starred, List<Field> fields, List<Long> groupIds) {
        addOp(cid, null, starred, fields, groupIds, VAL_ADD);
    }

    public void updateContact(int cid, boolean starred, List<Field> fields, List<Long> groupIds, String sid) {
        addOp(cid, sid, starred, fields, groupIds, VAL_UPDATE);
    }

    public void delContact(Long sid) {
        try {
            JSONObject op = new JSONObject();
            op.put(KEY_OPERATION, VAL_DELETE);
            op.put(KEY_SID, sid);
            getContactArray().put(op);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A sid that is not a number throws NumberFormatException, as in the SD-card export.
     */
    private void addOp(int cid, String sid, boolean starred, List<Field> fields, List<Long> groupIds, String operation) {
        try {
            JSONObject op = new JSONObject();
            op.put(KEY_OPERATION, operation);
            op.put(KEY_CID, cid);
            if (sid != null) {
                op.put(KEY_SID, Long.valueOf(sid));
            }
            op.put(KEY_STARED, starred);
            JSONArray fs = new JSONArray();
            for (Field field : fields) {
                JSONObject f = new JSONObject();
                f.put(KEY_MIMIETYPE, field.mimetype);
                f.put(KEY_FLAG, field.flag);
                f.put(KEY_VALUE, field.value);
                fs.put(f);
            }
            op.put(KEY_FIELD, fs);
            op.put(KEY_GROUP, new JSONArray(groupIds));
            getContactArray().put(op);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONArray getContactArray() throws JSONException {
        JSONArray contacts = this.requestBody.optJSONArray(KEY_CONTACT);
        if (contacts == null) {
            contacts = new JSONArray();
            this.requestBody.put(KEY_CONTACT, contacts);
        }
        return contacts;
    }

    /**
     * Empties "ct" after a page was sent; device id and pid stay.
     */
    public void clearContactArray() {
        try {
            this.requestBody.put(KEY_CONTACT, new JSONArray());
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
        try {
            return toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
