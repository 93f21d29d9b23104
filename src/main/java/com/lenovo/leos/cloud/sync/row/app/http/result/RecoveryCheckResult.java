/*
 * Reads the recovery-check response into two lists built by CloudAppInfo.fromJson: "applist" into
 * baklist and "datalist" into dataBaklist. An entry that throws while parsing is logged and
 * skipped, so the other entries still load. When a key is absent, that list keeps its previous
 * value, which is null on a fresh object.
 */
package com.lenovo.leos.cloud.sync.row.app.http.result;

import android.util.Log;

import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.CloudAppInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecoveryCheckResult extends HttpResult {
	
	private List<AppInfo> baklist;
	private List<AppInfo> dataBaklist;

	public List<AppInfo> getBaklist() {
		return baklist;
	}

	public void setBaklist(List<AppInfo> baklist) {
		this.baklist = baklist;
	}

	public List<AppInfo> getDataBaklist() {
		return dataBaklist;
	}

	public void setDataBaklist(List<AppInfo> dataBaklist) {
		this.dataBaklist = dataBaklist;
	}

	@Override
	public HttpResult parse(JSONObject json) throws Exception {
		super.parse(json);
		
		if (json.has("applist")) {
			// getJSONArray throws when "applist" is not an array, and that exception leaves parse.
			// "datalist" below uses optJSONArray instead, so a non-array there just leaves
			// dataBaklist unset.
			JSONArray apparray = json.getJSONArray("applist");
			if (apparray != null) {
				baklist = new ArrayList<AppInfo>();
				for (int i = 0; i < apparray.length(); i++) {
					try {
						JSONObject appbean = apparray.getJSONObject(i);
						baklist.add(CloudAppInfo.fromJson(appbean));
					} catch (Exception e) {
						String where = "Json";
						String message = e.getMessage();
						Log.e(where, message, e);
					}
				}
			}
		}
		
		//设置数据应用app list
		if (json.has("datalist")){
			JSONArray dataArray = json.optJSONArray("datalist");
			if(dataArray != null){
				dataBaklist = new ArrayList<AppInfo>();
				for (int i = 0; i < dataArray.length(); i++) {
					try {
						JSONObject dataBean = dataArray.getJSONObject(i);
						dataBaklist.add(CloudAppInfo.fromJson(dataBean));
					} catch (Exception e) {
						String where = "Json";
						String message = e.getMessage();
						Log.e(where, message, e);
					}
				}
			}
		}
		return this;
	}
}
