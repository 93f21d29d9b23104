/*
 * Reads a JSON object from the intent extra "params", URL-decodes its download fields, passes them
 * to VersionUpdateUtil.downloadUpdateApk and then finishes at once, so the activity only relays
 * the request. Empty values become "" or a size of 0.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.common.util.VersionUpdateUtil;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据传入的参数下载更新apk
 *
 */
public class AutoDownloadUpdate extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parsing stops at the first key getString cannot find, because it throws JSONException;
        // the fields after that key keep their initial null or 0.
        String params = getIntent().getStringExtra("params");
        String DownloadURL = null;
        long Size = 0L;
        String FileName = null;
        String PackageId = null;
        String ChannelKey = null;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(params);
            String jsonObjectStr = jsonObject.getString("DownloadURL");
            if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                DownloadURL = URLDecoder.decode(jsonObjectStr);
            } else {
                DownloadURL = "";
            }
            jsonObjectStr = jsonObject.getString("Size");
            if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                // Size is sent as a string, such as "1048576", and is decoded before being parsed
                // to a long.
                Size = Long.parseLong(URLDecoder.decode(jsonObjectStr));
            } else {
                Size = 0l;
            }
            jsonObjectStr = jsonObject.getString("FileName");
            if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                FileName = URLDecoder.decode(jsonObjectStr);
            } else {
                FileName = "";
            }
            jsonObjectStr = jsonObject.getString("PackageId");
            if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                PackageId = URLDecoder.decode(jsonObjectStr);
            } else {
                PackageId = "";
            }
            jsonObjectStr = jsonObject.getString("ChannelKey");
            if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                ChannelKey = URLDecoder.decode(jsonObjectStr);
            } else {
                ChannelKey = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A Size of 0, whether from an empty value or from parsing that stopped early, means no
        // download is started.
        if (DownloadURL != null && FileName != null && Size != 0) {
            VersionUpdateUtil.downloadUpdateApk(getApplicationContext(), DownloadURL, FileName, Size, getApplicationContext().getPackageName(), ChannelKey, PackageId);
        }
        // Runs on every path, so the activity never stays open.
        finish();
    }
}
