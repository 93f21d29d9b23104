/*
 * Builds a paged query for recent messages. buildNearSmsListReq replaces the stored body with a
 * new one and returns its text, and toBytes encodes whichever body was built last.
 */
package com.lenovo.leos.cloud.sync.row.sms.protocol.v2;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestoreNearRequest implements SmsProtocol {

    JSONObject requestBody = new JSONObject();

    @Override
    public byte[] toBytes() {
        // Before any build the body is empty and encodes as "{}".
        String val = requestBody.toString();
        byte[] result = null;
        try {
            result = val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // not happen
            result = val.getBytes();
        }
        return result;
    }
    
    //{'sortby_important':'false',"limit":MAX,"offset":n*MAX, \
//    "keyword":key, "stime": stime, "etime": etime }
    public String buildNearSmsListReq(int maxCount, int offset, String keyword, Long timeSize) {
        
        JSONObject currRequestBody = new JSONObject();
        try {
            
            // A non-empty keyword takes the place of the sort flag; the flag is sent only when
            // there is no keyword and the time span is non-null.
            if (!TextUtils.isEmpty(keyword)) {
                currRequestBody.put(KEY_KEYWORD, keyword);
            } else if(timeSize!=null){
                currRequestBody.put(KEY_SORTBY_IMPORTANT, "false");
            }
            
            currRequestBody.put(KEY_LIMIT, maxCount);
            currRequestBody.put(KEY_OFFSET, offset);
            
            // A span of 0 or null sends no time window. For a span of one day in milliseconds,
            // stime is now minus one day and etime is now. A span longer than the current time is
            // clamped so that stime is 1.
            if(timeSize!=null&&timeSize!=0){
                long currentTimeMillis = System.currentTimeMillis();
                long stime= currentTimeMillis - timeSize;
                if(stime < 1){
                    stime = 1;
                }
                currRequestBody.put(KEY_STIME, stime);
                currRequestBody.put(KEY_ETIME, currentTimeMillis);
            }

        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
        
        // Only a fully built body replaces the stored one.
        requestBody= currRequestBody;
        return currRequestBody.toString();
    }

    
}
