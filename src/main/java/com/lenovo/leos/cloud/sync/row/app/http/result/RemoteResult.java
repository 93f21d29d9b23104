/*
 * Holds a numeric result code, an error message and every top-level field of a JSON response.
 * setResult(String) fills all three, and setResult(long, String) replaces only the code and the
 * error. toJsonResult writes the stored fields first and then the code and the error, so values
 * set later win. For example, after parsing {"result":0,"x":1} and then calling setResult(6, "e"),
 * the output has x 1, result 6 and error "e".
 */
package com.lenovo.leos.cloud.sync.row.app.http.result;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class RemoteResult {
	
	public static final long RESULT_ERROR_SERVICE = -1;
	public static final long RESULT_OK = 0;
	public static final long RESULT_OK_LIMIT = 1; //已达到上限
	public static final long RESULT_OK_PAUSE = 2; //已经暂停；
	public static final long RESULT_ERROR_AUTHORIZATION = 3; //用户授权错误
	public static final long RESULT_ERROR_NETWORK = 4;	//网络异常
	public static final long RESULT_ERROR = 6; //通用错误
	public static final long RESULT_NON_ENOUGH_SPACE = 7;	//空间不足
	
	
	public static final String KEY_RESULT = "result";
	public static final String KEY_ERROR = "error";
	
	private Long result;
	private String error;

	private Map<String, Object> data = new HashMap<String, Object>();
	
	/**
	 * A null string changes nothing. Repeated calls merge fields into the map, and a repeated key
	 * keeps the newest value.
	 */
	public void setResult(String data) throws Exception {
		if (data != null) {
			JSONObject json = new JSONObject(data);
			if (json.has(KEY_RESULT)) {
				result = json.getLong(KEY_RESULT);
			}
			if (json.has(KEY_ERROR)) {
				error = json.getString(KEY_ERROR);
			}
			
			for (Iterator<String> iterator = json.keys();
					iterator.hasNext(); ) {
				String key = iterator.next();
				Object value = json.get(key);
				this.data.put(key, value);
			}
		}
	}
	
	public String toJsonResult() throws Exception {
		JSONObject json = new JSONObject();
		for (String key : this.data.keySet()) {
			Object value = this.data.get(key);
			json.put(key, value);
		}
		if (result != null) {
			json.put(KEY_RESULT, result);
		}
		if (error != null) {
			json.put(KEY_ERROR, error);
		}
		
		return json.toString();
	}
	
	public void setResult(long result, String error) {
		this.result = result;
		this.error = error;
	}
	
	public Long getResult() {
		return result;
	}
	
	public String getError() {
		return error;
	}

	/**
	 * Returns the raw field stored under the given key, or null if no parsed response had that
	 * key.
	 */
	public Object getResult(String pn) {
		return data.get(pn);
	}
}
