/*
 * Converts raw Weibo replies and exceptions into HttpResult objects, and HttpResult error codes
 * into localized messages. builder decides success or failure by the presence of "error_code".
 * buildErrorJson writes exactly the keys buildError reads, so an exception can be routed through
 * builder as if it were a server reply. The two message builders share the same code mapping and
 * differ only in their default text.
 */
package com.lenovo.leos.cloud.sync.row.common.weibo;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.DialogError;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpResultBuilder {
	public static HttpResult builder(String json) {
		// A null input, such as a failed buildErrorJson, gives a null result.
		if (json == null) {
			return null;
		}
		
		HttpResult result = null;
		try {
			JSONObject jsonResp = new JSONObject(json);
			// Any reply with an "error_code" key is a failure; otherwise the whole text is kept as
			// jsonData.
			if (jsonResp.has("error_code")) {
				result = buildError(json);
			} else {
				result = buildSuccess(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Unparsable JSON, or an error reply missing "error", leaves result null, which
			// callers treat like no response.
			Log.e("ResultBuilder", "解析result错误");
		}
		return result;
	}
	
	private static HttpResult buildSuccess(String json) {
		HttpResult result = new HttpResult();
		result.result = HttpResult.SUCCESS;
	    result.jsonData = json;
	    
		return result;
	}
	
	private static HttpResult buildError(String json) throws JSONException {
	    JSONObject jsonResp = new JSONObject(json);
	    HttpResult result = new HttpResult();
	    result.result = HttpResult.FAIL;
	    result.errorCode = jsonResp.getInt("error_code");
	    result.errorMessage = jsonResp.getString("error");
	    
	    return result;
	}
	
	public static String buildErrorJson(WeiboException e) {
		JSONObject json = new JSONObject();
		try {
			// Example round trip: an exception with status 21327 becomes {"error_code":21327,...},
			// and builder then yields FAIL with errorCode 21327.
			json.put("error_code", e.getStatusCode());
			json.put("error", e.getMessage());
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		
		return json.toString();
	}
	
	public static HttpResult buildErrorResult(WeiboException e) {
		HttpResult result = new HttpResult();
		result.result = HttpResult.FAIL;
		result.errorCode = e.getStatusCode();
		result.errorMessage = e.getMessage();
		return result;
	}
	
	public static HttpResult buildErrorResult(DialogError e) {
		HttpResult result = new HttpResult();
		result.result = HttpResult.FAIL;
		// The fixed code matches none of the WeiboConstants cases, so both message builders fall
		// to their default text.
		result.errorCode = 100000000;
		result.errorMessage = e.getMessage();
		return result;
	}
	
	public static String buildPublishErrorMessage(Context context, HttpResult result) {
		String errorMsg;
		
		// A null result, from a missing or unparsable reply, always gets the generic message.
		if (result == null) {
			errorMsg = context.getString(R.string.weibo_error_default);
		} else {
			switch(result.errorCode) {
			    case WeiboConstants.ErrorCode.ALREADY_FOLLOWED://已经关注了
			    	errorMsg = context.getString(R.string.weibo_attension_error_already_followed);
			    	break;
			    case WeiboConstants.ErrorCode.AUTH_FAILD:
			    	errorMsg = context.getString(R.string.weibo_error_auth_faild);
				    break;
			    case WeiboConstants.ErrorCode.ACCORDING_ERROR:
				    errorMsg = context.getString(R.string.weibo_error_account_error);
				    break;
			    case WeiboConstants.ErrorCode.EXPIRED_TOKEN:
			    	errorMsg = context.getString(R.string.weibo_error_expired_token);
				    break;
			    // SAME_CONTENT and REPEAT_CONTENT have no case here, so they get the publish
			    // default text.
			    default:
			    	errorMsg = context.getString(R.string.weibo_publish_error_default);
			}
		}

		return errorMsg;
	}
	
	/**
	 * Uses the same mapping as buildPublishErrorMessage, except that the default is the generic
	 * error text.
	 */
	public static String buildAttensionErrorMessage(Context context, HttpResult result) {
		String errorMsg;
		
		if (result == null) {
			errorMsg = context.getString(R.string.weibo_error_default);
		} else {
			switch(result.errorCode) {
			    case WeiboConstants.ErrorCode.ALREADY_FOLLOWED://已经关注了
			    	errorMsg = context.getString(R.string.weibo_attension_error_already_followed);
			    	break;
			    case WeiboConstants.ErrorCode.AUTH_FAILD:
			    	errorMsg = context.getString(R.string.weibo_error_auth_faild);
				    break;
			    case WeiboConstants.ErrorCode.ACCORDING_ERROR:
				    errorMsg = context.getString(R.string.weibo_error_account_error);
				    break;
			    case WeiboConstants.ErrorCode.EXPIRED_TOKEN:
			    	errorMsg = context.getString(R.string.weibo_error_expired_token);
				    break;
			    default:
			    	errorMsg = context.getString(R.string.weibo_error_default);
			}
		}

		return errorMsg;
	}
}
