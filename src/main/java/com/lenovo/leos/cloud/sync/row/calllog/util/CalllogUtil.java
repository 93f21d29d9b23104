/*
 * Static helpers for call-log sync: service ticket, device id and account name from the account
 * library, date formatting, and entry counts on the server or on the device. The cloud count needs
 * a ticket before it sends a GET to the total endpoint and parses a JSON reply. The local count
 * queries the system call-log provider for incoming, outgoing and missed calls and can skip
 * blacklisted numbers. Both counts come back as strings, and each returns an empty string on any
 * failure.
 */
package com.lenovo.leos.cloud.sync.row.calllog.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.OnAuthenListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONObject;

public abstract class CalllogUtil {
	private static final String TAG = "CallogUtil";
	private static final String DEFAULT_IMEI = "-1";

	/**
	 * Asks once for a ticket. If none comes back, it starts a listener-based request whose
	 * callback does nothing, sleeps two seconds on the calling thread and asks again, so the
	 * result can still be null.
	 */
	public static String getServiceTicket(Context context, boolean isGetFromServer) {
		String lpsust = LenovoIDApi.getStData(context,
				"sms.cloud.lps.lenovo.com", isGetFromServer);
		if (lpsust == null) {
			LenovoIDApi.getStData(context, "sms.cloud.lps.lenovo.com",
					new OnAuthenListener() {

						@Override
						public void onFinished(boolean isSusscess, String st) {
						}
					}, false);
			// 等待认证完成后再取一次
			try {
				// An interrupt only ends the wait early; the exception is ignored and the second
				// lookup still runs.
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
			}
			lpsust = LenovoIDApi.getStData(context,
					"sms.cloud.lps.lenovo.com", isGetFromServer);
		}
		return lpsust;
	}
	
	public static String getDeviceId(Context context){
		String imei = LenovoIDApi.getDeviceId(context);
		// Callers never get null; a missing id becomes DEFAULT_IMEI.
		if(imei==null){
			imei = DEFAULT_IMEI;
		}
		return imei;
	}
	
	public static String getAccountName(Context context){
		return LenovoIDApi.getUserName(context);
	}
	
	/**
	 * 格式为 yyyy-MM-dd，ldate 不大于 0 时返回空串
	 */
	public static String getStringDate(long ldate) {
	    String returnDate = "";
	    if(ldate>0){
    		Date dt = new Date(ldate);
    		// A new formatter is built on each call with the default locale and time zone, so one
    		// instant can give different days on different devices.
    		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
    		returnDate = date.format(dt);
	    }
		return returnDate;
	}
	
	public static String doQueryCloudCalllogNumber(Context context) {// 查询云端通话记录数量
		String count = "";
		try {
			// The ticket only gates the request and is not used further here; a null ticket
			// returns the empty string with no network call.
			String lpsust = Utility.getServiceTicket(context, "sms.cloud.lps.lenovo.com", false); 
			if(lpsust!=null){
	            String api = "callhistory/api/total";
	            HttpURIMaker uriMaker = Utility.getCalllogURIMaker(context, api);
	            HttpResponse response = BaseNetWorker.doGetResponse(context, uriMaker);
	            StatusLine statusLine = response.getStatusLine();
	            int code = statusLine.getStatusCode();
	            // Any status other than 200 returns the empty string without logging.
	            if (code == HttpStatus.SC_OK) {
	                String content = StreamUtil.read(AndroidHttpClient
	                        .getUngzippedContent(response.getEntity()));
	                Log.d(TAG, "doQueryCloudCalllogNumber content:" + content);
	                JSONObject json = new JSONObject(content);
	                String result = json.getString("result");
	                // Only the string "1" counts as success, e.g. {"result":"1","data":"42"}
	                // returns "42"; a missing key makes getString throw, which is caught below.
	                if (result != null && result.equals("1")) {
	                    count = json.getString("data");
	                    return count;
	                } else {
	                    Log.e(TAG, "返回结果错误,result:" + result);
	                }
	            } 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	public static String doQueryLocalCalllogNumber(Context context) {// 查询本地通话记录数量
		return doQueryLocalCalllogNumber(context,null);
	}
	
	private static Cursor queryCalllogs(ContentResolver resolver) {
		String[] PROJECTION_QUERY = new String[] {
				CallLog.Calls._ID,
				CallLog.Calls.TYPE,
				CallLog.Calls.DATE,
				CallLog.Calls.DURATION,
				CallLog.Calls.NUMBER,
				CallLog.Calls.CACHED_NAME,
				CallLog.Calls.CACHED_NUMBER_LABEL,
				CallLog.Calls.CACHED_NUMBER_TYPE,
				CallLog.Calls.NEW // 已读未读状态。 1代表未读，0代表已读。
		};
		// 只取来电、去电和未接来电（type 在 1 到 3 之间）
		String selection = CallLog.Calls.TYPE + " < ? and " + CallLog.Calls.TYPE + " > ? ";
		// Arguments bind in order: the first ? gets MISSED_TYPE+1 as the strict upper bound and
		// the second gets INCOMING_TYPE-1 as the strict lower bound, so both end types are
		// included. The caller must close the returned cursor.
		String[] selectionArgs = new String[] {
				Integer.toString(CallLog.Calls.MISSED_TYPE + 1),
				Integer.toString(CallLog.Calls.INCOMING_TYPE-1)
		};
		Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, PROJECTION_QUERY, selection, selectionArgs, null);
		return cursor;
	}
	
	public static String doQueryLocalCalllogNumber(Context context,List<String> blackList) {// 查询本地通话记录数量，不计黑名单中的号码
		int count = 0;
		String localNumber = "";
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = queryCalllogs(resolver);
			if (cursor == null) {
				return localNumber;
			}
			// 没有黑名单时直接返回总数
			if(blackList==null||blackList.isEmpty()){
				// Without a blacklist, only the row count is used and no rows are read.
				count = cursor.getCount();
				localNumber = String.valueOf(count);
				return localNumber;
			}

			while (cursor.moveToNext()) {
				// Example: 5 rows, 2 of whose numbers are in the blacklist, give "3".
				String phoneNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
				if (!SmsUtil.isBlackListContainsPhone(blackList, phoneNumber)) {// 如果不在黑名单中，count+1
					count++;
				}
			}
			// If an exception is thrown mid-loop, this line is skipped and the empty string is
			// returned instead of a partial count; the finally block closes the cursor on every
			// path, including the early returns.
			localNumber = count + "";
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return localNumber;
	}

}
