/*
 * Builds the JSON body of a restore request: device and platform ids from the constructor, message
 * objects appended to the "data" array, and an optional paging offset and limit. Objects are added
 * one at a time or copied from another array. removeDate drops only the message data, so the same
 * request can be reused.
 */
package com.lenovo.leos.cloud.sync.row.sms.protocol.v2;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestoreRequest implements SmsProtocol {

    JSONObject requestBody = new JSONObject();

    public SmsRestoreRequest(String deviceId, String pid) {
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
            requestBody.put(KEY_PID, pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Appends the object itself, with no duplicate check.
     */
    public void addRestoreBodyByMonth(JSONObject sms) {
        JSONArray data = getDataArray();
        data.put(sms);
    }
    
    /**
     * Copies each element in order into the body's array; the passed array is left unchanged.
     */
    public void addRestoreBody(JSONArray sms) throws JSONException {
        JSONArray data = getDataArray();
        int n = sms.length();
        for (int i = 0; i < n; i++) {
            data.put(sms.get(i));
        }
    }


    /**
     * Creates and stores the array on first use so later calls and appends share it.
     */
    public JSONArray getDataArray() {
        JSONArray array = requestBody.optJSONArray(KEY_DATA);
        if (array == null) {
            array = new JSONArray();
            try {
                requestBody.put(KEY_DATA, array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }
    
    /**
     * True once the array exists, even if nothing was added.
     */
    public boolean hasRestoreData() {
        return requestBody.opt(KEY_DATA) != null;
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }

    /**
     * Keeps the ids, offset and limit.
     */
    public void removeDate() {
        requestBody.remove(KEY_DATA);
    }

    @Override
    public byte[] toBytes() {
        String val = toString();
        byte[] result = null;
        try {
            result = val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // not happen
            result = val.getBytes();
        }
        return result;
    }
    
    /**
     * Overwrites any earlier offset; setLimit works the same way for the page size.
     */
    public void setOffset(int offset) {
        try {
            requestBody.put(KEY_OFFSET, offset);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void setLimit(int limit) {
        try {
            requestBody.put(KEY_LIMIT, limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
