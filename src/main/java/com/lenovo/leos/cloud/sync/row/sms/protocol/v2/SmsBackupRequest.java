/*
 * Builds the JSON body of an SMS backup upload. The constructor stores the device and platform
 * ids, and addSms appends full message records to the "data" array, skipping any whose id is
 * already there. Optional local count, time and category fields can be set on the root. removeDate
 * drops just the messages, while clearData starts a new empty body.
 */
package com.lenovo.leos.cloud.sync.row.sms.protocol.v2;

import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsBackupRequest implements SmsProtocol {

    JSONObject requestBody = new JSONObject();

    public SmsBackupRequest(String deviceId, String pid) {
        try {
            requestBody.put("device_id", deviceId);
            requestBody.put("pid", pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True once the "data" array exists, even when it is empty; getDataArray and addSms both
     * create it.
     */
    public boolean hasBackupData() {
        return requestBody.opt(KEY_DATA) != null;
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
     * Matches on client id only; an entry without one reads as 0. The scan is linear, so each add
     * costs time in proportion to the entries already present.
     */
    private boolean isExistsSms(JSONArray data, Sms sms) {
        for (int i = 0; i < data.length(); i++) {
            JSONObject json = data.optJSONObject(i);
            int clientid = json.optInt(KEY_CLIENT_ID);

            if (clientid == sms.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adding the same message id twice keeps only the first record.
     */
    public void addSms(Sms sms) {

        try {
            JSONArray data = getDataArray();
            if (!isExistsSms(data, sms)) {
                JSONObject item = new JSONObject();
                item.put(KEY_CLIENT_ID, sms.id);
                item.put(KEY_ADDRESS, sms.address);
                item.put(KEY_DATE, sms.date);
                item.put(KEY_STATUS, sms.status);
                item.put(KEY_TYPE, sms.type);
                item.put(KEY_SUBJECT, sms.subject);
                item.put(KEY_BODY, sms.body);
                item.put(KEY_READ, sms.read);
                item.put(KEY_SERVICE_CENTER, sms.serviceCenter);
                item.put(KEY_LOCKED, sms.locked);
                data.put(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On first use creates the array and stores it in the body, so the returned array is the live
     * one the body serialises.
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
     * Removes only the message array. Device id, platform id and local fields stay, so the same
     * request can be refilled for a next batch.
     */
    public void removeDate() {
        requestBody.remove(KEY_DATA);
    }
    
    
    /**
     * Replaces the whole body, dropping the device and platform ids as well as the messages and
     * local fields.
     */
    public void clearData(){
        requestBody = new JSONObject();
    }
    
    /**
     * These three put methods overwrite any earlier value of their key and pass JSON errors to the
     * caller, unlike the other setters here.
     */
    public void putNumberToJSONroot(int number)throws JSONException{
        requestBody.put (LOCAL_NUMBER, number);
    }
    
    
    public void putTimeToJSONroot(long time)throws JSONException{
        requestBody.put(LOCAL_TIME, time);
    }
    
    
    public void putCatogaryToJSONroot(String catogary)throws JSONException{
        requestBody.put(LOCAL_CATOGARY, catogary);
    }
}
