package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the parsed server replies: holds the JSON root and reads "result" and "error". Replies
 * are only read, so toBytes returns null.
 */
public class CommonSyncResponse implements Protocol {
    protected JSONObject root = null;

    public CommonSyncResponse(String bodyString) throws JSONException {
        this.root = new JSONObject(bodyString);
    }

    /**
     * Returns -1 when "result" is absent.
     */
    public int getResult() {
        if (this.root == null || !root.has(KEY_RESULT)) {
            return -1;
        }
        return this.root.optInt(KEY_RESULT);
    }

    public String getError() {
        if (this.root == null) return null;
        return this.root.optString(KEY_ERROR);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }
}
