package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of contactbackup.action: per "ct" entry the cid, the server sid and the op applied, plus
 * the number of failed contacts ("fails") and their cids ("error_ct").
 */
public class ContactBackupResponse extends CommonSyncResponse {

    public ContactBackupResponse(String bodyString) throws JSONException {
        super(bodyString);
    }

    /**
     * Bundle keys: "cid" (int), "sid" (long), "op" (String); a missing number reads as 0.
     * Traversal stops when the visitor returns false.
     */
    public void traverseContact(Visitor visitor) {
        JSONArray contacts = root.optJSONArray(KEY_CONTACT);
        if (contacts == null) return;
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.optJSONObject(i);
            if (contact == null) continue;
            Bundle b = new Bundle();
            b.putInt(KEY_CID, contact.optInt(KEY_CID));
            b.putLong(KEY_SID, contact.optLong(KEY_SID));
            b.putString(KEY_OPERATION, contact.optString(KEY_OPERATION));
            if (!visitor.onVisit(b)) {
                return;
            }
        }
    }

    public int getFailedNumber() {
        return root.optInt(KEY_FAIL);
    }

    /**
     * The "error_ct" array as JSON text, e.g. [{"cid":"12"}], or null when there is none.
     */
    public String getFailedData() {
        JSONArray failed = root.optJSONArray(KEY_ERROR_CT);
        return failed == null ? null : failed.toString();
    }
}
