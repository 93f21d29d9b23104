/*
 * Adds a time cost to the base remote result. setResult stores it along with the code and error,
 * and toJsonResult writes it under "timecost" on top of the base JSON.
 */
package com.lenovo.leos.cloud.sync.row.app.http.result;

import org.json.JSONObject;

public class RecommendAppResult extends RemoteResult {
	public static final String KEY_APPLIST = "applist";
	public static final String KEY_TIMECOST= "timecost";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_DESC = "desc";
	public static final String KEY_DOWNLOAD_URL = "url";
	public static final String KEY_IMAGE = "img";
	
	private long timeCost;
	
   @Override
   public String toJsonResult() throws Exception {
		// The base JSON is parsed back into an object so "timecost" can be added beside the
		// existing fields, replacing any "timecost" taken from the response.
		String data = super.toJsonResult();
		JSONObject jsonObject = new JSONObject(data);
		jsonObject.put(KEY_TIMECOST, timeCost);
		return jsonObject.toString();
	}
	
	public void setResult(long result, String error,long timeCost) {
		super.setResult(result, error);
		this.timeCost = timeCost;
	}
}
