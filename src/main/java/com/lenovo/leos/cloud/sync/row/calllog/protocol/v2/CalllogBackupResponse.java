/*
 * Parses a backup response in the constructor and reads the result code, error text and added
 * count from it. Malformed JSON makes the constructor throw.
 */
package com.lenovo.leos.cloud.sync.row.calllog.protocol.v2;

import org.json.JSONException;
import org.json.JSONObject;

public class CalllogBackupResponse implements Protocol {
    JSONObject root = null;

    public CalllogBackupResponse(String bodyString) throws JSONException {
        root = new JSONObject(bodyString);
    }

    public int getResult() {
        // -1 when the result key is absent.
        return root != null && root.has(KEY_RESULT) ? root.optInt(KEY_RESULT) : -1;
    }

    public String getError() {
        return root == null ? null : root.optString(KEY_ERROR);
    }
    
    public int getAddNum(){
    	// optInt gives 0 when the key is missing.
    	return root.optInt(KEY_ADD_NUM);
    }

    public byte[] toBytes() {
        return null;
    }

}
