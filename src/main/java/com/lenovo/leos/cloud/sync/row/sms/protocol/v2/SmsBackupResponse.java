/*
 * Parses a backup reply into its result code, error text and counts of added and updated messages.
 */
package com.lenovo.leos.cloud.sync.row.sms.protocol.v2;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsBackupResponse implements SmsProtocol {

    JSONObject root = null;

    public SmsBackupResponse(String body) throws JSONException {
        root = new JSONObject(body);
    }

    /**
     * -1 means the reply had no result key.
     */
    public int getResult() {
        if (root != null && root.has(KEY_RESULT)) {
            return root.optInt(KEY_RESULT);
        }
        return -1;
    }
    
    public String getError() {
        if (root == null)
            return null;
        return root.optString(KEY_ERROR);
    }
    
    /**
     * Both counts read as 0 when their key is absent.
     */
    public int getAddNum() {
        return root.optInt(KEY_ADD_NUM);
    }
    
    public int getUpdateNum() {
        return root.optInt(KEY_UPDATE_NUM);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

}
