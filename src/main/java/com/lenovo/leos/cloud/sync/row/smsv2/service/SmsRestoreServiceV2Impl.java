/*
 * Reads SMS messages and the conversation list from a remote server over HTTPS, not from the
 * phone's own store. The time and keyword queries build a request body with SmsRestoreNearRequest,
 * POST it to the near-SMS-list endpoint and wrap the reply in SmsRestoreResponse. The conversation
 * query GETs the phone-list endpoint and sorts the parsed conversations through ContactNameCache.
 * Every request goes through requestNetWork, which overwrites the shared httpResult field, so
 * getResult describes only the most recent request and should be read right after the call it
 * concerns.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.service;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.task.HttpRequestTask;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsRestoreNearRequest;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsRestorePhoneListResponse;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsRestoreResponse;
import com.lenovo.leos.cloud.sync.row.smsv2.util.ContactNameCache;
import com.lenovo.leos.cloud.sync.row.smsv2.util.SmsVisitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 利用PCS网络直接读取短信信息。
 */
public class SmsRestoreServiceV2Impl implements SmsServiceV2 {
	private static final String TAG = "SmsRestoreServiceV2Impl";

	private Context context;
	/**
	 * Relative endpoint paths; Utility.getSmsURIMaker combines them with the context into the full
	 * request address.
	 */
	private String NEAR_SMS_LIST_URL = "pcs/v3/nearsmslist";
	private String PHONE_LIST_URL = "pcs/v3/phonelist";
	/**
	 * Status of the last requestNetWork call: 0 when the body was read and parsed as JSON,
	 * otherwise 2, 3 or 4 according to the failure branches below.
	 */
	private int httpResult;
	
	public SmsRestoreServiceV2Impl(Context context) {
		this.context = context;
	}

	@Override
	public List<Sms> querySmsByTime(long timeSize, int limit, int offset) {
		SmsRestoreNearRequest nearRequest = new SmsRestoreNearRequest();
		// Passing a null keyword leaves only the time filter in the request.
		String req = nearRequest.buildNearSmsListReq(limit, offset, null, timeSize);
		SmsRestoreResponse restoreResp = requestNearSmsList(req);
		return restoreResp.getAllSms();
	}

	@Override
	public String buildWhereByTime(long timeSize) {
		return null;
	}

	@Override
	public int querySmsCountByTime(long timeSize) {
		SmsRestoreNearRequest nearRequest = new SmsRestoreNearRequest();
		// The count queries send a limit and offset of 0 and use only the total count from the
		// reply, not its messages.
		String req = nearRequest.buildNearSmsListReq(0, 0, null, timeSize);
		SmsRestoreResponse restoreResp = requestNearSmsList(req);
		return restoreResp.getAllCount();
	}

	@Override
	public List<Sms> querySmsByKeyword(String keyword, int limit, int offset) {
		SmsRestoreNearRequest nearRequest = new SmsRestoreNearRequest();
		// Passing a null time span leaves only the keyword filter in the request.
		String req = nearRequest.buildNearSmsListReq(limit, offset, keyword, null);
		SmsRestoreResponse restoreResp = requestNearSmsList(req);
		return restoreResp.getAllSms();
	}

	@Override
	public String buildWhereByKeyword(String keyword) {
		return null;
	}

	@Override
	public int querySmsSizeByKeyword(String keyword) {
		SmsRestoreNearRequest nearRequest = new SmsRestoreNearRequest();
		String req = nearRequest.buildNearSmsListReq(0, 0, keyword, null);
		SmsRestoreResponse restoreResp = requestNearSmsList(req);
		return restoreResp.getAllCount();
	}

	@Override
	public List<SmsConversation> queryConversation(int limit, int offset) {
		// The limit and offset are not sent, so the whole phone list is fetched before sorting.
		SmsRestorePhoneListResponse restoreResp = requestConversation();
		List<SmsConversation> allSms = restoreResp.getAllSms();
		return ContactNameCache.getInstance(context).sortSmsConversation(allSms);
	}

	@Override
	public void batchQuerySmsForWhere(SmsVisitor visitor, String where, int total) {
	}

	@Override
	public String buildSmsConversWhere(List<SmsConversation> smsConversation) {
		return null;
	}
	
	@Override
	public String buildSmsAddressWhere(List<SmsConversation> smsConversation) {
		return null;
	}


	@Override
	public void traverseSmsSortDate(SmsVisitor smsVisitor, String where, int limit, int offset, String defaultSortOrder) {
		
	}
	
	@Override
	public int getSmsSize(String where) {
		return 0;
	}
	
	@Override
	public int queryThreadIdByPhoneNum(String phonenum) {
		return 0;
	}
	
	private SmsRestoreResponse requestNearSmsList(String requestBody) {
		// A POST carrying the JSON request body.
		String respStr = requestNetWork(requestBody, NEAR_SMS_LIST_URL, false);
		SmsRestoreResponse smsResp  = new SmsRestoreResponse(respStr);
		return smsResp;
	}
	
	private SmsRestorePhoneListResponse requestConversation() {
		// A GET with no body, so the null requestBody is never converted to bytes.
		String respStr = requestNetWork(null, PHONE_LIST_URL, true);
		Log.d(TAG, "requestConversation respStr:" + respStr);
		SmsRestorePhoneListResponse smsResp  = new SmsRestorePhoneListResponse(respStr);
		return smsResp;
	}
	
    private String requestNetWork(String requestBody, String url, boolean isGet) {
        HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, url);
        // Forces HTTPS for both endpoints.
        uriMaker.setSSL(true);
        String respStr = "";
        HttpRequestTask currentTask = null;
        if (isGet) {
        	currentTask = HttpRequestTask.newGetInstance(context, uriMaker, null);
        }else {
            // getBytes uses the platform default charset.
            byte[] requestBodyByte = requestBody.getBytes();
            currentTask = HttpRequestTask.newPostInstance(context, uriMaker, null, requestBodyByte);
        }
        // A non-zero result from start skips reading the response entirely and records 3.
        httpResult = currentTask.start();
        if (httpResult == 0) {
        	try {
				// Throws for any HTTP code other than 200, and each catch below turns the
				// exception into a status code.
				InputStream is = getResponseInputStream(currentTask);
				String bodyString = StreamUtil.read(is);
				// only validates that the body is JSON
				new JSONObject(bodyString);
				respStr = bodyString;
			} catch (STAuthorizationException e) {
				Log.d(TAG, "STAuthorizationException e" + e.getMessage());
				e.printStackTrace();
				// Reached only through the 401 branch of getResponseInputStream.
				httpResult = 4;
			} catch (IOException e) {
				Log.d(TAG, "IOException e" + e.getMessage());
				e.printStackTrace();
				// Read failures and malformed JSON both map to 3.
				httpResult = 3;
			} catch (JSONException e) {
				Log.d(TAG, "JSONException e" + e.getMessage());
				e.printStackTrace();
				httpResult = 3;
			} catch (Exception e) {
				Log.d(TAG, "STAuthorizationException e" + e.getMessage());
				e.printStackTrace();
				// Catches the generic service error thrown for non-200, non-401 codes, along with
				// any other unexpected exception.
				httpResult = 2;
			}
        }else {
        	httpResult = 3;
        }
        // The empty string on any failure; httpResult tells the caller which failure it was.
        return respStr;
    }
    
	private InputStream getResponseInputStream(HttpRequestTask currentTask) throws Exception {
		HttpURLConnection conn = currentTask.getHttpConnection();
		int responseCode = conn.getResponseCode();
		Log.d(TAG, "responseCode:" + responseCode);
		if (responseCode == 200) {
			return conn.getInputStream();
		} else {
			// The error body is read only so it can be logged and put into the exception message.
			String errMsg = readErrorStream(conn.getErrorStream());
			Log.d(TAG, "error message:" + errMsg);
			// 401 gets its own exception type so requestNetWork can report status 4 instead of 2.
			if(responseCode==401){
				throw new STAuthorizationException("Authorization Failed , ResponseCode= " + responseCode + ";ErrorMsg:" + errMsg);
			}else{
				throw new Exception("service error, ResponseCode="+responseCode + ";ErrorMsg:" + errMsg);
			}
		}
	}

	private String readErrorStream(InputStream inStream) throws IOException {
		// getErrorStream may return null when the server sent no error body, and in that case the
		// message is empty.
		if (inStream != null) {
			byte[] buffer = new byte[1024];
			int len = 0;
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// Copies the stream in chunks of up to 1024 bytes until read returns -1, then decodes
			// it with the default charset.
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			byte[] errBytes = outStream.toByteArray();
			outStream.close();
			inStream.close();
			return new String(errBytes);
		}
		return "";
	}

	@Override
	public int getResult() {
		return httpResult;
	}

	@Override
	public void updateSmsOpertion(Sms sms) {
		
	}

	@Override
	public int insertSmsOpertion(Sms sms) {
		return 0;
	}

	@Override
	public int commit() {
		return 0;
	}
}
