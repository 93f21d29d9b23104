/*
 * Builds a blacklist change request whose body holds a type and two phone arrays, "add" and "del".
 * The arrays are placed in the body once at construction and then filled in place, so phones
 * passed to add and del later show up in toString and toBytes.
 */
package com.lenovo.leos.cloud.sync.row.sms.protocol.v2;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsBlackListRequest implements SmsProtocol {

    private JSONObject requestBody = new JSONObject();
    private JSONArray add = new JSONArray();
    private JSONArray del = new JSONArray();

    public SmsBlackListRequest() {
        try {
            requestBody.put(KEY_TYPE, SMS_BLACKLIST_TYPE);
            requestBody.put(KEY_BLACKLIST_ADD, add);
            requestBody.put(KEY_BLACKLIST_DEL, del);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String toString() {
        return requestBody.toString();
    }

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
     * Exact string comparison over each entry of the array.
     */
    public boolean isExists(JSONArray data, String phone) {
        for (int i = 0; i < data.length(); i++) {
            String jsonPhone = data.optString(i);
            if (jsonPhone.equals(phone)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips phones already in the add array, so duplicates within it are dropped; a phone can
     * still appear in both add and del.
     */
    public void add(List<String> phones) {

        for (String string : phones) {
            if (!isExists(add, string)) {
                add.put(string);
            }
        }
    }

    public void del(List<String> phones) {
        for (String string : phones) {
            if (!isExists(del, string)) {
                del.put(string);
            }
        }

    }

}
