/*
 * Parses a blacklist reply and turns its "data" array into a list of strings, built on first
 * request and cached after that.
 */
package com.lenovo.leos.cloud.sync.row.sms.protocol.v2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsBlackListResponse implements SmsProtocol {

    JSONObject root = null;
    
    List<String> data = null;
    
    
    /**
     * Starts from an empty reply, so getResult gives -1 and getAllData an empty list.
     */
    public SmsBlackListResponse() {
        root = new JSONObject();
    }
    
    public SmsBlackListResponse(String body) throws JSONException {
        root = new JSONObject(body);
    }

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
    

    @Override
    public byte[] toBytes() {
        return null;
    }
    
    /**
     * A non-empty cached list is returned as is, so changes made by the caller show in later
     * calls. An empty result is rebuilt on every call. Entries are read through optString, so
     * non-string values come back in string form.
     */
    public List<String> getAllData() {
        if (data != null && !data.isEmpty()) {
            return data;
        } else {
            List<String> list = new ArrayList<String>();
            JSONArray dataArray = root.optJSONArray(KEY_DATA);
            if (dataArray != null) {
                for (int i = 0; i < dataArray.length(); i++) {
                    list.add(dataArray.optString(i));
                }
            }
            data = list;
            return data;
        }
    }
}
