/*
 * Parses a reply listing message conversations and turns its "data" array into SmsConversation
 * objects with address, count and body text. The list is created in the constructor and refilled
 * in place by getAllSms, so getSmsList returns the same list with its latest contents.
 */
package com.lenovo.leos.cloud.sync.row.sms.protocol.v2;

import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestorePhoneListResponse implements SmsProtocol {

    JSONObject root = new JSONObject();
    private List<SmsConversation> smsList;
    public SmsRestorePhoneListResponse(String body){
        // On bad JSON the error is logged and root stays the empty object from its field, so
        // getResult gives -1 and getAllSms an empty list.
        try {
            root = new JSONObject(body);
        } catch (JSONException e) {
            ReaperUtil.traceThrowableLog(body, e);
            Log.d("SmsRestoreResponse", "Unexcepted JSONException occured", e);
        }
        smsList = instanceSMS();

    }
    
    
    public List<SmsConversation> getSmsList() {
        return smsList;
    }
    
    private List<SmsConversation> instanceSMS() {
        if (smsList == null) {
            smsList = new ArrayList<SmsConversation>();
        }
        return smsList;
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
    
    public int getAddNum() {
        return root.optInt(KEY_ADD_NUM);
    }
    
    public int getUpdateNum() {
        return root.optInt(KEY_UPDATE_NUM);
    }
    
    /**
     * 获取data字段数组解析后的会话对象列表
     */
    public List<SmsConversation> getAllSms() {
        // Clearing first means each call rebuilds the list from the reply rather than adding to
        // earlier results.
        smsList.clear();
        try {
            JSONArray data = getDataArray();
            int n = data.length();
            for (int i = 0; i < n; i++) {
                JSONObject item = data.getJSONObject(i);
                SmsConversation sms = new SmsConversation();
                sms.address = item.optString(KEY_ADDRESS);
                sms.count = item.optInt(KEY_COUNT);
                // Unlike the other fields, this read throws when "body" is missing. The catch
                // below then stops the loop, keeping the items already added and dropping the
                // rest.
                sms.content =item.getString("body");
                smsList.add(sms);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return smsList;
    }

  

    /**
     * A missing array yields a new empty one that is not stored in root.
     */
    private JSONArray getDataArray() throws JSONException {
        JSONArray array = root.optJSONArray(KEY_DATA);
        if (array == null) {
            array = new JSONArray();
        }
        return array;
    }
    
    @Override
    public byte[] toBytes() {
        return null;
    }

}
