/*
 * Builds the JSON body of an app backup request and serializes it to bytes. Each added app becomes
 * an object with its package name and version code, appended to a "data" array that is created on
 * first use. Number, time and category values are written as separate fields at the root.
 * clearData replaces the whole body, so it drops both the array and every root field set before
 * it.
 */
package com.lenovo.leos.cloud.sync.row.app.protocol;

import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.common.task.Protocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBackupRequest implements Protocol {
    public static final String KEY_PACKAGE_NAME = "package_name";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_DATA = "data";
    public final static String LOCAL_NUMBER="local_number";
    public final static String LOCAL_TIME="local_time";
    public final static String LOCAL_CATOGARY="local_catogary";
    /**
     * Single mutable body shared by every method. toString and toBytes serialize whatever it holds
     * at call time.
     */
    JSONObject requestBody=new JSONObject();
    
    @Override
    public String toString() {
        return requestBody.toString();
    }
    
    @Override
    public byte[] toBytes() {
        String val = this.toString();
        try {
            // UTF-8 is normally present, so the catch only matters on a platform without it, where
            // the default charset is used instead.
            return val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return val.getBytes();
        }
    }
    
    public void addApp(AppInfo appInfo) {
        try {
            JSONArray data = getDataArray();
            JSONObject item = new JSONObject();
            item.put(KEY_PACKAGE_NAME, appInfo.getPackageName());
            item.put(KEY_VERSION_CODE, appInfo.getVersionCode());
            data.put(item);
        } catch (JSONException e) {
            // JSON errors are only logged, so a failed put leaves the app out of the array without
            // telling the caller.
            e.printStackTrace();
        }
    }

    private JSONArray getDataArray() throws JSONException {
        // optJSONArray returns null when "data" is absent or holds something other than an array,
        // and in both cases a new array is stored under that key.
        JSONArray data = requestBody.optJSONArray(KEY_DATA);
        if (data == null) {
            data = new JSONArray();
            requestBody.put(KEY_DATA, data);
        }
        return data;
    }
    
    public void clearData(){
        // Replaces the whole object rather than just the array, so the number, time and category
        // fields must be put again after a clear.
        requestBody=new JSONObject();
    }
    
    public void putNumberToJSONroot(int Number) throws JSONException {
        requestBody.put(LOCAL_NUMBER, Number);
    }
    
    public void putTimeToJSONroot(long times) throws JSONException {
        requestBody.put(LOCAL_TIME, times);
    }
    
    public void putCatogaryToJSONroot(String Catogary) throws JSONException {
        requestBody.put(LOCAL_CATOGARY, Catogary);
    }

}
