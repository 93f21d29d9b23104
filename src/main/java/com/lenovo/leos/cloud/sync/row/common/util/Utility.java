/*
 * Collects static helpers shared across the app: network and server checks, server base URLs,
 * service tickets and account ids from LenovoIDApi, a cached User-Agent string, crash feedback
 * posting, localized text assembly, throttled toasts and HttpURIMaker factories. Several helpers
 * fill static caches on their first call and reuse them for the rest of the process: the debug
 * flag, the user agent and the toast. Later changes to the run mode resource, the package info or
 * the locale are therefore not reflected. Feedback starts in errorFeedBack, which builds a JSON
 * body from the stack trace and Devices fields, and is sent by commitFeedback, which posts it
 * through BaseNetWorker.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.SYNCitApplication;
import com.lenovo.leos.cloud.sync.row.common.view.Dialogs;
import com.lenovo.lsf.lds.PsServerInfo;
import com.lenovo.lsf.lenovoid.AccountInfo;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONObject;

public final class Utility {

    private static final String APP_NAME = "EasySync ";
    
    /**
     * Feedback exception
     */
    private static final String _EXCEPTIONS = "System Exception";
    /**
     * Upper bound, in characters, on the stack trace text sent in a feedback report; longer traces
     * are cut to their first 2000 characters.
     */
    private static final int LOG_TOTAL = 2000;
    
    private Utility() {
    }

    /**
     * Always reports the network as connected.
     */
    public static boolean isNetworkConnected(Context context) {
        return true;
    }
    /**
     * Scans every network the ConnectivityManager reports and returns true at the first one that
     * is both connected and in the CONNECTED state; a null manager or a null array yields false.
     */
    @Deprecated
    public static boolean hasNetworkInConnected(Context context){
    	ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null){
        	NetworkInfo[] nis = cm.getAllNetworkInfo();
        	if (nis != null){
	        	for(int i =0 ; i < nis.length ; i++){
	        		if (nis[i].isConnected() && nis[i].getState() == NetworkInfo.State.CONNECTED){
	        			return true;
	        		}
	        	}
        	}
        }
        return false;
    }

    /**
     * Asks ActivityManager for the single most recent task and compares the package of its top
     * activity with this app's package; an empty task list gives false.
     */
    public static boolean isTopActivity(Context context) {
        String packageName = context.getPackageName();  
        ActivityManager ac = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = ac.getRunningTasks(1);
        if (list.size() > 0 && packageName.equals(list.get(0).topActivity.getPackageName())) {
            return true;
        }

        return false;
    }

    /**
     * Always reports the server as reachable.
     */
    public static boolean isServerReachable(Context context) throws Exception {
        return isServerReachable(context, null);
    }

    /**
     * Always reports the server as reachable.
     */
    public static boolean isServerReachable(Context context,
            BaseNetWorker.OnCancelListenner listener) throws Exception {
        return true;
    }
   
    /**
     * Runs r on an AsyncTask background thread and returns the started task so the caller can
     * later pass it to stopAsync; r runs off the main thread, so it must not touch views directly.
     */
    public static AsyncTask<Void, Void, Void> runAsync(final Runnable r) {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                r.run();
                return null;
            }
        }.execute();
    }

    /**
     * Cancels, with interruption, only a task still in the RUNNING state; null, pending or
     * finished tasks are left alone.
     */
    public static void stopAsync(AsyncTask<Void, Void, Void> task) {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    /**
     * Cached result of isDebug; null until the first call reads the run mode resource.
     */
    private static Boolean debug = null;

    /**
     * Resolves the contact API base URL: the address queried under "rpim001", replaced by the test
     * address when isDebug is true, then replaced by the fallback address if it is still empty;
     * since the debug step runs first, debug mode never reaches the fallback.
     */
    public static String getContactAPIServerPath(Context context) {
        String contactapi = PsServerInfo.queryServerUrl(context, "rpim001");
        if(Utility.isDebug(context)){
            contactapi = "http://test.surepush.cn/pimapi/";
        }
        if (TextUtils.isEmpty(contactapi)) {
        	contactapi = "http://cloud.lenovo.com/pimapi/";
        }
        return contactapi;
    }

    /**
     * Delegates to the three-argument overload with the contact service id.
     */
    public static String getServiceTicket(Context context, boolean isGetFromServer) {
        return getServiceTicket(context, "contact.cloud.lps.lenovo.com", false);
    }

    /**
     * Reads the service ticket through LenovoIDApi.getStData with the force flag set to false;
     * forceGetServiceTicket passes true instead.
     */
    public static String getServiceTicket(Context context, String rid, boolean isGetFromServer) {
        return LenovoIDApi.getStData(context, rid, false);
    }
    public static String forceGetServiceTicket(Context context , String rid){
    	return LenovoIDApi.getStData(context, rid,true);
    }
    
    /**
     * Formats a millisecond timestamp with the app-wide DateFormat; zero or negative input returns
     * an empty string instead of a date near the epoch.
     */
    public static String getStringDate(long ldate) {
		String returnDate = "";
		if (ldate > 0) {
			Date dt = new Date(ldate);
			DateFormat date = SYNCitApplication.getDateFormat();
			returnDate = date.format(dt);
		}
		return returnDate;
	}
    /**
     * Reads the app_runMode string resource once and caches whether it equals "debug", ignoring
     * case; later calls return the cached value without reading the resource.
     */
    public static boolean isDebug(Context mContext){
        if(debug!=null){
            return debug;
        }
        String runMode=mContext.getString(R.string.app_runMode);
        debug="debug".equalsIgnoreCase(runMode);
        return debug;
    }
    
    public static Dialog getNetDialog(Activity activity) {
        return Dialogs.createNetworkTipsDialog(activity);
    }
    
    /**
     * Cached User-Agent, built by the first getUserAgent call that has a context.
     */
    private static String ua;

    /**
     * Return UserAgent
     */
    public static String getUserAgent(Context mContext) {
        // The string is built only while ua is still empty and a context is given; after that,
        // every call returns the cached value, and a null context before the first build returns
        // null.
        if (TextUtils.isEmpty(ua) && mContext != null) {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = null;
            // If the package lookup fails, the version part is omitted and the platform section
            // follows the app name directly.
            try {
                pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            } catch (Exception e) { }

            Locale locale = Locale.getDefault();

            StringBuffer buff = new StringBuffer();
            buff.append(APP_NAME);
            if (pi != null) {
                buff.append(pi.versionName).append('/').append(pi.versionCode);
            }
            // Example: version 2.1 with code 35 on an English US device gives the app name, then
            // "2.1/35 (Linux; U; Android <release>; en-us; <model>; Build/<id>".
            buff.append(" (Linux; U; Android ").append(android.os.Build.VERSION.RELEASE).append("; ");
            buff.append((locale.getLanguage() == null ? "en" : locale.getLanguage().toLowerCase()));
            buff.append('-');
            buff.append((locale.getCountry() == null ? "" : locale.getCountry().toLowerCase())).append("; ");
            buff.append(android.os.Build.MODEL).append("; Build/").append(android.os.Build.ID);
            // The channel value from the manifest meta-data is appended only when it is present
            // and non-empty; any failure here is ignored.
            try {
                ApplicationInfo ai = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null) {
                    String storeId = ai.metaData.getString("lenovo:channel");
                    if (!TextUtils.isEmpty(storeId)) {
                        buff.append("; Channel/").append(storeId);
                    }
                }
            } catch (Exception e) { }

            buff.append(") ");
            // The device id is appended after the closing parenthesis; if the telephony lookup
            // throws, the string ends with the trailing space.
            try {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                buff.append(tm.getDeviceId());
            } catch (Exception e) {
            }
            ua = buff.toString();
        }
        
        return ua;
    }

    /**
     * Turns an exception into a feedback report and posts it. The stack trace is captured as a
     * string, cut to LOG_TOTAL characters and wrapped in JSON with the model tag, the content, an
     * optional submitMail and a title. Any failure, including a failed post, is only printed and
     * never reaches the caller.
     */
    public static void errorFeedBack(Context context, Exception ex, String model) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PrintWriter pout = new PrintWriter(bout);
            ex.printStackTrace(pout);
            // Closing the writer flushes the buffered trace into bout before bout is read as a
            // string.
            pout.close();
            String temp = bout.toString();

            // Example: a 3500-character trace keeps characters 0 to 1999.
            if (temp.length() >= LOG_TOTAL) {
                temp = temp.substring(0, LOG_TOTAL);
            }

            JSONObject parent = new JSONObject();
            parent.put("model", model);
            parent.put("content", temp);

            String userId = Devices.userId;
            // submitMail is the value getUserName or getUserId last stored in Devices.userId, and
            // it is added only when non-empty.
            if (!TextUtils.isEmpty(userId)) {
                parent.put("submitMail", userId);
            }

            // Example: versionName 1.2, versionCode 12 and model X give "1.2(12): X", a tab, then
            // the exception label.
            String title = String.format("%s(%d): %s\t%s",
                    Devices.versionName, Devices.versionCode, Devices.deviceModel, _EXCEPTIONS);
            parent.put("title", title);

            String jsonStr = parent.toString();
            commitFeedback(context, jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Posts the JSON to the feedback submit path on the server queried under "rpms001", with AJAX
     * and JSON content-type headers. Returns true only for an HTTP 200 response, and false for a
     * null response or any other status; errorFeedBack ignores the result.
     */
    private static boolean commitFeedback(Context context, String jsonText) throws Exception{
    	boolean success = false;
    	HttpURIMaker maker = new HttpURIMaker(context, "feedback/api/submit", "rpms001", "sms.cloud.lps.lenovo.com",false);
    	maker.addHeader("x-request-by", "ajax");
    	maker.addHeader("Content-Type", "application/json");
    	HttpResponse response = BaseNetWorker.doPostResponse(context, maker, jsonText);
    	if(response != null){
    		StatusLine statusLine = response.getStatusLine();
    		if(statusLine.getStatusCode() == 200){
    			success = true;
    			Log.d("Feedback", "Commit successful");
    		}else{
    			Log.w("Feedback", "Commit response: " + statusLine.toString());
    		}
    	}
    	return success;
    }
    /**
     * Builds the submit path on the queried server or on the test address in debug mode; unlike
     * the other URL helpers, it has no fallback for an empty server address.
     */
    @Deprecated
    public static String getFeedbackURL(Context context) {
        String server = PsServerInfo.queryServerUrl(context, "rpms001");
        if(Utility.isDebug(context)){
            server = "http://test.surepush.cn/smsapi/";
        }
        return server + "feedback/api/submit";
    }

    /**
     * Return the version name of current APK.
     */
    public static String getAppVersionName(Context context) {
        // Returns "0.1.0" when the package has a null or empty version name, and an empty string
        // when the package lookup throws.
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "0.1.0";
            }
        } catch (Exception e) { }

        return versionName;
    }

    /**
     * Return the application name.
     */
    public static String getAppName(Context context) {
        // Returns the label PackageManager reports for this app, or an empty string if the lookup
        // throws or the label is null.
        String appName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            CharSequence nameChar = pm.getApplicationLabel(pi.applicationInfo);
            appName = (nameChar == null) ? "" : nameChar.toString();
        } catch (Exception e) { }

        return appName;
    }
    
    /**
     * Joins string resources around lenovoBackup: all resources but the last come first, then
     * lenovoBackup, then the last resource. In English, each resource gets a trailing space and
     * the whole result is lower-cased; other languages concatenate without spaces. With a single
     * id, the result is that resource followed by lenovoBackup, unchanged in case. resId must hold
     * at least one id.
     */
    public static String getAllLog(Context context, String lenovoBackup, int... resId){
    	String result;
    	int length = resId.length;
    	Locale locale = context.getResources().getConfiguration().locale;
    	boolean isEnglish = "en".equals(locale.getLanguage());
		if (length > 1) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < length-1; i++) {
				String tmp = context.getString(resId[i]);
				if (isEnglish) {
					sb.append(tmp).append(" ");
				} else {
					sb.append(tmp);
				}
			}
			sb.append(lenovoBackup);
			
			String last = context.getString(resId[length-1]);
			if (isEnglish) {
				sb.append(last).append(" ");
			} else {
				sb.append(last);
 			}
			
			if (isEnglish) {
				result = sb.toString().toLowerCase(locale);
			} else {
				result = sb.toString();
			}
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append(context.getString(resId[0]));
			sb.append(lenovoBackup);
			result = sb.toString();
		}
    	
    	return result;
    }
    
    
    /***
     * Get user account
     * */
    public static String getUserName(Context context){
        String userId = null;
        try {
            userId = LenovoIDApi.getUserName(context);
            if (TextUtils.isEmpty(userId)) {
                userId = getServiceTicket(context, false);
                if (userId == null) userId = "";
            }
        } catch (Exception e) {
            return "";
        } finally {
            Devices.userId = userId;
        }
        return userId;
    }
    
    /**
     * Looks up the account id for the contact service id using its non-forced ticket, turning a
     * null id into an empty string; if the lookup throws, null is returned. In both cases the
     * value is also stored in Devices.userId.
     */
    public static String getUserId(Context context){
        String userId = null;
        try {
            AccountInfo info = LenovoIDApi.getUserId(context, getServiceTicket(context, "contact.cloud.lps.lenovo.com"), "contact.cloud.lps.lenovo.com");
            userId = info.getUserId();
            if (userId == null) userId = "";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Devices.userId = userId;
        }
        return userId;
    }
    
    public static String getServiceTicket(Context context, String rid){
    	return LenovoIDApi.getStData(context, rid,false);
    }

     /**
      * Returns the app client server address
      * */
    public static String getAppAPIServerPath(Context context) {
        String contactapi = null;
		try {
			contactapi = PsServerInfo.queryServerUrl(context, "rpca001");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(Utility.isDebug(context)){
			contactapi = "http://test.surepush.cn/appapi/";
		}
		if (TextUtils.isEmpty(contactapi)) {
			contactapi = "http://pimapi.lenovomm.com/appapi/";
		}
		return contactapi;
	}
    
    /**
     * Get META_DATA info.
     * @throws PackageManager.NameNotFoundException
     */
    public static Bundle getMetaData(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
        return info.metaData;
    }
    
    /**
     * Time in milliseconds of the last toast burst accepted by showToast; bursts are limited to
     * one every 3000 ms.
     */
    private static long timeToast = 0;
    /**
     * Single Toast reused for every message, created on the application context so it does not
     * hold an activity.
     */
    private static Toast toast;
    
    public static Toast getToastInstance(Context context) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), R.string.about_text, Toast.LENGTH_SHORT);
        }
        return toast;
    }
    /**
     * Shows the texts only if more than 3000 ms have passed since the last accepted call;
     * otherwise the whole call is dropped. All texts use the one shared Toast, so each setText
     * replaces the previous text. Example: an accepted call at 10000 ms blocks a call at 12500 ms,
     * and a call at 13001 ms shows again.
     */
    public static void showToast(Context context, String... objects) {
        Toast t = getToastInstance(context);
        long time = new Date().getTime();
        if (time - timeToast > 3000) {
            timeToast = time;
            for (String object : objects) {
                if (getAndroidSDKVersion() < 14) {
                    t.cancel();
                }
                t.setDuration(Toast.LENGTH_SHORT);
                t.setText(object);
                t.show();
            }
        }
    }

    /**
     * Resolves each resource id and passes it to the String overload one at a time, so the
     * throttle applies per id: a second id in the same call falls inside the 3000 ms window and is
     * dropped.
     */
    public static void showToast(Context context, int... resIds) {
        for (int resId : resIds) {
            showToast(context, new String[] { context.getString(resId) });
        }
    }
    
    /**
     * Parses Build.VERSION.SDK as an integer, returning 0 if the string is not numeric.
     */
    public static int getAndroidSDKVersion() {
        int version = 0;
        try {
          version = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return version;
    }
	public static String getPID(Context mContext) {
		return "-1";
	}
	
    public static String getDeviceId(Context context){
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		return deviceId;
	}
	
    /**
     * Reads a per-key counter from SettingTools, hides the view once the counter exceeds time,
     * then stores the counter plus one. Example with time 2: the first three calls see 0, 1 and 2
     * and leave the view visible; the fourth call sees 3 and hides it.
     */
    public static void newImageViewShow(View view, Context context, int time, String key) {
		int times = SettingTools.readInt(context, key, 0);
		if (times > time) {
			view.setVisibility(View.INVISIBLE);
		}
		times++;
		SettingTools.saveInt(context, key, times);
	}

    /**
     * Sleeps for time seconds; an interruption ends the sleep early and is swallowed.
     */
    public static void sleepForSeconds(int time) {
        try{
            Thread.sleep(time*1000);
        }catch(Exception e){
        }
    }

    public static void sleepForMilliseconds(int time) {
        try{
            Thread.sleep(time);
        }catch(Exception e){
        }
    }

    /**
     * The factories below pair a business path with a server id and the service id that
     * getServiceTicket also uses; the five-argument form passes false as an extra flag, and the
     * calendar maker also turns on SSL.
     */
    public static HttpURIMaker getActivityURIMaker(Context context, String bizUrl) {
        return new HttpURIMaker(context, bizUrl, "rpat001","contact.cloud.lps.lenovo.com");   
    }
    public static HttpURIMaker getAppURIMaker(Context context, String bizUrl) {
        return new HttpURIMaker(context, bizUrl, "rpca001","contact.cloud.lps.lenovo.com");   
    }
    public static HttpURIMaker getPhotoURIMaker(Context context, String bizUrl) {
        return new HttpURIMaker(context, bizUrl, "rpcp001","photo.cloud.lps.lenovo.com");   
    }
    public static HttpURIMaker getNetdiskURIMaker(Context context, String bizUrl) {
        return new HttpURIMaker(context, bizUrl, "rpng001","contact.cloud.lps.lenovo.com");   
    }
    public static HttpURIMaker getPhotoNoLpsustURIMaker(Context context, String bizUrl) {
        return new HttpURIMaker(context, bizUrl, "rpcp001","photo.cloud.lps.lenovo.com",false);   
    }
    public static HttpURIMaker getContactURIMaker(Context context, String bizUrl) {
        return new HttpURIMaker(context, bizUrl, "rpim001","contact.cloud.lps.lenovo.com");   
    }
    public static HttpURIMaker getCalendarURIMaker(Context context, String bizUrl) {
        HttpURIMaker uriMaker = new HttpURIMaker(context, bizUrl, "rpcd001", "contact.cloud.lps.lenovo.com");
        uriMaker.setSSL(true);
        return uriMaker;
    }
    public static HttpURIMaker getContactNoLpsustURIMaker(Context context, String bizUrl) {
        return new HttpURIMaker(context, bizUrl, "rpim001","contact.cloud.lps.lenovo.com",false);   
    }
    public static HttpURIMaker getSmsURIMaker(Context context, String bizUrl) {
        return new HttpURIMaker(context, bizUrl, "rpms001","sms.cloud.lps.lenovo.com");   
    }
    public static HttpURIMaker getDocURIMaker(Context context, String bizUrl) {
        return new HttpURIMaker(context, bizUrl, "rpdo001","contact.cloud.lps.lenovo.com");   
    }
    public static HttpURIMaker getCalllogURIMaker(Context context, String bizUrl) {
        return new HttpURIMaker(context, bizUrl, "rpms001","sms.cloud.lps.lenovo.com");   
    }
    public static HttpURIMaker getMmsURIMaker(Context context, String bizUrl) {
        return new HttpURIMaker(context, bizUrl, "rmms001","contact.cloud.lps.lenovo.com");   
    }

    public static HttpURIMaker getOssNoLpsustURIMaker1(Context context, String bizUrl) {
        return new HttpURIMaker(context, bizUrl,"rpnd001","photo.cloud.lps.lenovo.com",false);
    }

    public static HttpURIMaker getOssNoLpsustURIMaker2(Context context, String bizUrl) {
        return new HttpURIMaker(context, bizUrl,"rpnd002","photo.cloud.lps.lenovo.com",false);
    }
    /**
     * 当前系统语言是否为指定语言
     */
    public static boolean isLanguage(Resources resource, String language) {
        final Configuration conf = resource.getConfiguration();
        return TextUtils.equals(conf.locale.getLanguage(), language);
    }

    /**
     * 英文版本
     */
    public static boolean isEnglish(Resources resource) {
        return isLanguage(resource, "en");
    }


    /**
     * Formats with two decimals and a literal percent sign, using the default locale's decimal
     * separator; for example, 12.5f gives "12.50%".
     */
    public static String formatPercentage(float percent){
        return String.format("%.2f%%", percent);
    }

    /**
     * Formats through the percentage string resource read from the application context, so no
     * caller context is needed.
     */
    public static String formatPercentage(int percent){
        return String.format(com.lenovo.leos.cloud.sync.common.util.ApplicationUtil.getAppContext().getString(R.string.percentage), percent);
    }
    /**
     * Sets the text only when value parses as an int; null or non-numeric values leave the
     * TextView unchanged, and the digits follow the default locale.
     */
    public static void setInt(TextView textView, Object value) {
        if (value != null) {
            try {
                int i = Integer.parseInt(value.toString());
                textView.setText(String.format("%1$d", i));
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Reformats a numeric value with the default locale's digits; null gives an empty string, and
     * a non-numeric value is returned as its own toString.
     */
    public static String toLocalInt(Object value) {
        try {
            return value != null ? String.format("%1$d", Integer.parseInt(value.toString())) : "";
        } catch (Exception e) {
            return value.toString();
        }
    }
    
    public static String toLocalInt(int value) {
        return String.format("%1$d", value);
    }
}
