/*
 * Wraps a server reply body in a JSON object and reads its fields through getters that fall back
 * to defaults. An empty or unparsable body leaves an empty object, so each getter returns its
 * default value. getAllSms reads the "data" array into Sms objects and appends them to the list
 * the constructor creates, which getSmsList also returns. Each call to getAllSms appends again, so
 * repeated calls add the same entries again.
 */
package com.lenovo.leos.cloud.sync.row.sms.protocol.v2;

import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestoreResponse implements SmsProtocol {
    
    private List<Sms> smsList;
    
    JSONObject root;
    
    public SmsRestoreResponse(String bodyString){
        
        // root starts as an empty object so that a null, empty or malformed body still yields a
        // usable root; the parse replaces it only on success.
        root = new JSONObject();
        
        if (!TextUtils.isEmpty(bodyString)) {
            try {
                root = new JSONObject(bodyString);
            } catch (JSONException e) {
                ReaperUtil.traceThrowableLog(bodyString, e);
                Log.d("SmsRestoreResponse", "Unexcepted JSONException occured", e);
            }
        }
        
        // smsList is still null at this point, so instanceSMS creates the empty list that
        // getAllSms later fills.
        smsList = instanceSMS();
    }

    public boolean isContinue() {
        if (root == null || !root.has("continue")) {
            return false;
        }
        
        // A missing "continue" key or a non-boolean value reads as false.
        return root.optBoolean("continue", false);
    }

    public List<Sms> getSmsList() {
        return smsList;
    }
    
    private List<Sms> instanceSMS() {
        if (smsList == null) {
            smsList = new ArrayList<Sms>();
        }
        
        return smsList;
    }

    public int getResult() {
        // -1 marks a reply with no "result" key, so it can be told apart from a server-sent 0.
        if (root == null || !root.has("result")) {
            return -1;
        }
        
        return root.optInt("result");
    }

    public String getError() {
        // optString yields an empty string, not null, when "error" is absent.
        return root == null ? null : root.optString("error");
    }
    
    public int getAddNum() {
        return root.optInt("add_num");
    }
    
    public int getUpdateNum() {
        return root.optInt("update_num");
    }
    
    public int getLocalNumber() {
        return root.optInt("local_number");
    }

    public List<Sms> getAllSms() {
        if(root != null) {
            try {
            JSONArray data = getDataArray();
            int n = data.length();
            
            for (int i = 0; i < n; i++) {
                JSONObject item = data.getJSONObject(i);
                
                    Sms sms = new Sms();
                    sms.id = item.optInt("sid");
                    
                    sms.address = item.optString("address");
                    sms.date = item.optLong("date");
                    
                    sms.status = item.optInt("status");
                    sms.type = item.optInt("type");
                    sms.subject = item.optString("subject");
                    sms.body = item.optString("body");
                    sms.serviceCenter = item.optString("service_center");
                    sms.locked = item.optInt("locked");
                    // A missing "read" value counts as read (1).
                    sms.read = item.optInt("read",1);
                    smsList.add(sms);
            }
            } catch (JSONException e) {
                // A data entry that is not an object makes getJSONObject throw and ends the loop;
                // messages parsed before it stay in the list.
                e.printStackTrace();
            }
        }
        
        return smsList;
    }
    
    public int getAllCount() {
        return root == null ? 0 : root.optInt("count");
    }

    private JSONArray getDataArray() throws JSONException {
        JSONArray array = root.optJSONArray("data");
        // A missing or non-array "data" becomes an empty array, so getAllSms adds nothing.
        return array == null ? new JSONArray() : array;
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    @Override
    public String toString() {
        return "result=" + getResult() + " error=" + getError();
    }

}
