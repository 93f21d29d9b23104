/*
 * Static SMS helpers: local and cloud message counts, blacklist matching, a write-access probe
 * that inserts and then deletes a throwaway message, and switching the default SMS app on API 19
 * and above. The switching methods share static state. checkDefaultSmsApplication records the
 * previous non-self default in sDefaultSmsPackage before asking to become default.
 * restoreDefaultSmsApplication later picks a target through getSmsPackageName, which walks
 * DEFAULT_SMS with the smsIndex cursor and falls back to that recorded package. The probe result
 * is cached in lastCheckValue and lastCheckTime for the caching overload.
 */
package com.lenovo.leos.cloud.sync.row.sms.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.row.sms.dao.SmsDaoImpl;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.serivce.BlackListService;
import com.lenovo.leos.cloud.sync.row.sms.serivce.BlackListSmsService;
import com.lenovo.leos.cloud.sync.row.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.sync.row.smsv2.dao.SmsDaoV2Impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONObject;

public class SmsUtil {

    public static final String TAG = "SmsUtil";

    private SmsUtil() {}
    
    /**
     * Candidate packages are tried in array order when choosing where to hand the default back,
     * and the first installed one wins.
     */
    public static final String DEFAULT_SMS[] = {"com.lenovo.ideafriend","com.lenovo.magicplus","com.android.mms", "com.android.sms", "com.google.android.apps.messaging","com.android.messaging"};

    /**
     * Cursor into DEFAULT_SMS; getSmsPackageName resets and advances it, and
     * validDefaultSmsPackage reads it.
     */
    private static int smsIndex = 0;

    public static String doQueryLocalSmsNumber(Context ctx) {
        return doQueryLocalSmsNumber(ctx, null);
    }

    /**
     * Returns the cloud count as the raw "data" string only when a ticket exists, the GET of
     * pcs/v3/total answers 200 and "result" equals "1". Every other outcome, including a missing
     * JSON key or a network exception, yields an empty string.
     */
    public static String doQueryCloudSmsNumber(Context ctx) {
        try {
            String usrAT = getSmsUserTicket(ctx);
            if (usrAT != null) {
                String path = "pcs/v3/total";
                HttpURIMaker uriMaker = Utility.getSmsURIMaker(ctx, path);
                HttpResponse response = BaseNetWorker.doGetResponse(ctx, uriMaker);
                StatusLine status = response.getStatusLine();
                if (status.getStatusCode() == HttpStatus.SC_OK) {
                    String reponseEntity = StreamUtil.read(AndroidHttpClient
                            .getUngzippedContent(response.getEntity()));
                    JSONObject root = new JSONObject(reponseEntity);
                    String result = root.getString("result");
                    if (result != null && result.equals("1")) {
                        return root.getString("data");
                    } else {
                        Log.d("ContactUtil", "返回结果错误,result:" + result);
                        return "";
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "返回结果错误", e);
        }
        return "";
    }

    public static String getSmsUserTicket(Context context){
        String usrAT = Utility.getServiceTicket(context,
                "sms.cloud.lps.lenovo.com", false);
        return usrAT;
    }

    public static String doQueryLocalSmsNumber(Context ctx, List<String> blackList) {
        SmsDao dao = new SmsDaoImpl();
        return dao.doQueryLocalSmsNumber(ctx, blackList);
    }

    public static List<String> queryBlackList(Context ctx) {
        BlackListService slbService = new BlackListSmsService(ctx);
        // Stays null when the query throws; isBlackListContainsPhone treats null like an empty
        // list.
        List<String> blackList = null;
        try {
            blackList = slbService.query().getAllData();
        } catch (Exception e) {
            Log.d(TAG, "查询黑名单出错", e);
        }
        return blackList;
    }

    public static String formatPhone(String basePhone) {
        if (!TextUtils.isEmpty(basePhone)) {
            String tempAddress = basePhone;
            // Example: "+86 12-34" loses the prefix, leaving " 12-34", then every non-digit is
            // removed, giving "1234". A number starting with "-" cannot start with "+86" either,
            // so it comes back unchanged; null and empty input are returned as given.
            if (basePhone.startsWith("+86")) {
            	tempAddress = basePhone.substring(3);
            }
            if (!basePhone.startsWith("-")) {
            	tempAddress = tempAddress.replaceAll("[^\\d]", "");
            }
            return tempAddress;
        }
        return basePhone;
    }

    public static boolean isBlackListContainsPhone(List<String> blackList,
            String phone) {
        Boolean hasLocalCopy = false;
        if (blackList != null && !blackList.isEmpty()) {
            // Only the phone is normalized; entries are compared as stored, so they must already
            // be in formatPhone's form to match.
            if (blackList.contains(SmsUtil.formatPhone(phone))) {
                hasLocalCopy = true;
            }
        }
        return hasLocalCopy;
    }
    
    /**
     * Applies the batch to the authority of SmsDaoV2.SMS_URI through the application context.
     * Failures are logged and give null, and a non-null list is cleared in every case, so the
     * caller's list is empty after the call.
     */
    private static ContentProviderResult[] commit(List<ContentProviderOperation> ops) {
    	ContentProviderResult[] results = null;
        if (ops == null) {
            Log.d(TAG, "ops is null");
        } else {
            try {
                Log.d(TAG, "ContentProviderOperation ops size:" + ops.size());
                if (ops.size() > 0) {
                    Log.d(TAG, "ContentProviderOperation ops first element toString():" + ops.get(0).toString());
                }
                Log.d(TAG, "run sms apply batch");
                results = ApplicationUtil
                        .getAppContext()
                        .getContentResolver()
                        .applyBatch(SmsDaoV2.SMS_URI.getAuthority(),
                                (ArrayList<ContentProviderOperation>) ops);
                Log.d(TAG, "result length:" + (results == null ? "null" : results.length));
            } catch (Exception e) {
                Log.d(TAG, "sms apply batch exception:" + e.getMessage());
                Log.e(TAG, "SmsBatch->applyBatch" + e.getMessage());
            } finally {
                ops.clear();
            }
        }
        return results;
    }

    /**
     * 检查短信写入权限
     */
    private static boolean lastCheckValue = false;
    /**
     * -1 means never checked; the subtraction then yields more than five minutes, so the first
     * cached call still probes.
     */
    private static long lastCheckTime = -1;
    public static boolean checkWriteSmsPermission( boolean useCache ) {
        // 5 * 60 * 1000 = 300000 ms, so a cached answer is reused for five minutes after the last
        // probe.
        if ( useCache && ( System.currentTimeMillis() - lastCheckTime < 5 * 60 * 1000 ) )
            return lastCheckValue;

        Sms s = initSms();
        SmsDaoV2 smsDaoV2 = new SmsDaoV2Impl(ApplicationUtil.getAppContext());
        List<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
        smsDaoV2.buildInsertSms2Opertions(list, s);
        ContentProviderResult[] results = commit( list );
        Log.d("butnet", "commit sms: " + ( results != null ? results.length + "" : "null"));
        boolean result = false;
        // Success needs at least one batch result and every inserted row deleted again. A
        // SecurityException on a delete records false right away, and results with a null uri are
        // skipped.
        if (results != null && results.length > 0) {
            for (ContentProviderResult c : results) {
                if (c != null && c.uri != null)
                    try {
                        ApplicationUtil.getAppContext().getContentResolver()
                                .delete(c.uri, null, null);
                    } catch (SecurityException e) {
                        Log.d("butnet", "delete sms exception", e);
                        lastCheckValue = false;
                        lastCheckTime = System.currentTimeMillis();
                        return lastCheckValue;
                    }
            }
            result = true;
        }
        // Both overloads refresh the cache, so an uncached probe also feeds later cached calls.
        lastCheckValue = result;
        lastCheckTime = System.currentTimeMillis();
        return lastCheckValue;
    }
    
    /**
     * 检查短信写入权限
     * @return
     */
    public static boolean checkWriteSmsPermission () {
    	// Always probes, ignoring any cached answer.
    	return checkWriteSmsPermission(false);
    }
    
    /**
     * Builds the throwaway message the probe inserts and removes again.
     */
    private static Sms initSms () {
    	Sms s = new Sms();
    	s.address = "1234567890";
    	s.body = "test";
    	s.date = 0;
    	s.status = 1;
    	s.type = 2;
		return s;
	}
    
    /**
     * API19以上检查默认短信应用，直接弹窗，返回原默认短信应用
     *
     * @param activity
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String checkCanWriteAndPrompt(Activity activity) {
        String defaultApplication = null;
        // The prompt starts only when SDK_INT is 19 or greater. Otherwise null is returned and
        // nothing is started. On success the returned value is the default app before the prompt.
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            defaultApplication = Telephony.Sms.getDefaultSmsPackage(activity);
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
            activity.startActivity(intent);
        }
        return defaultApplication;
    }

    /**
     * 切换短信的默认应用
     *
     * @param context
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void requestDefaultSmsApplication(Context context) {
        // An already recorded default is kept, so a value stored by checkDefaultSmsApplication is
        // not overwritten; the current default is read only when the field is empty.
        if (TextUtils.isEmpty(sDefaultSmsApplication)) {
            sDefaultSmsApplication = Telephony.Sms.getDefaultSmsPackage(context);
        }
        Log.d("SmsUtil", "sms default:" + sDefaultSmsApplication);
        // The intent names this package, asking the system to make this app the default.
        Intent intent = buildDefaultSmsApplicationIntent(context, context.getPackageName());
        context.startActivity(intent);
        Log.d("SmsUtil", "change intent already start");
    }

    /**
     * 检查默认短信应用，不是默认应用时请求切换
     *
     * @param context
     */
    @TargetApi(19)
    public static void checkDefaultSmsApplication(Context context) {
        sDefaultSmsApplication = Telephony.Sms.getDefaultSmsPackage(context);
        Log.d("SmsUtil", "now default sms application:" + sDefaultSmsApplication);
        // Only when another app, or none, is the default is that value remembered in
        // sDefaultSmsPackage, the fallback getSmsPackageName uses when no candidate is installed.
        if (!context.getPackageName().equals(sDefaultSmsApplication)) {
            sDefaultSmsPackage = sDefaultSmsApplication;
            requestDefaultSmsApplication(context);
        }
    }

    /**
     * 获取默认短信应用包名(com.android.mms)
     *
     * @param context
     * @return
     */
    public static String getSmsPackageName(Context context) {
            // Restarts the scan on each call. Example: if only the third candidate is installed,
            // the loop checks indices 0, 1 and 2 and returns it with smsIndex left at 3. With no
            // candidate installed, it falls back to sDefaultSmsPackage, then to this app's own
            // package, so it never returns null.
            smsIndex = 0;
            String packageName = null;
            while (packageName == null && smsIndex < DEFAULT_SMS.length) {
            	packageName = validDefaultSmsPackage(context);
            	smsIndex++;
            }
            if (packageName == null && !TextUtils.isEmpty(sDefaultSmsPackage)) {
                Log.d("SmsUtil", "sDefaultSmsPackage isn't null:" + sDefaultSmsPackage);
                packageName = sDefaultSmsPackage;
            }
            if (packageName == null) {
            	packageName = context.getPackageName();
            }
            return packageName;
    }
    
    /**
     * 创建intent，切换默认短信应用
     *
     * @param context
     * @param packageName 短信package
     * @return
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static Intent buildDefaultSmsApplicationIntent(Context context, String packageName) {
        // An empty name falls back to this package, so the intent then asks to make this app the
        // default.
        if (TextUtils.isEmpty(packageName)) {
            Log.d("SmsUtil", "build sms intent package name is null");
            packageName = context.getPackageName();
        }
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                packageName);
        return intent;
    }
    
    private static String validDefaultSmsPackage(Context context) {
        try {
        	// Returns null once the cursor is past the array, and also when the package is not
        	// installed or the lookup throws; the caller advances the cursor.
        	if(smsIndex < DEFAULT_SMS.length) {
        		String strPackageName = DEFAULT_SMS[smsIndex];
        		PackageInfo packageInfo = ApplicationUtil.getApplicationPackageInfo(context, strPackageName);
                Log.d("SmsUtil", "com.android.mms packageInfo:" + packageInfo);
                return (packageInfo != null ? packageInfo.packageName : null);
        	}

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.d("SmsUtil", "com.android.mms NameNotFoundException" + e.getMessage());
        } catch (Exception e) {
        }
       return null;
    }

    /**
     * Last default read by the switching methods, or the target restoreDefaultSmsApplication
     * chose.
     */
    public static String sDefaultSmsApplication;
    /**
     * Non-self default captured by checkDefaultSmsApplication before requesting the switch.
     */
    public static String sDefaultSmsPackage;

    /**
     * 恢复短信的默认应用
     *
     * @param context
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void restoreDefaultSmsApplication(Context context) {
        sDefaultSmsApplication = Telephony.Sms.getDefaultSmsPackage(context);
        Log.d("SmsUtil", "app default sms application:" + sDefaultSmsApplication);
        // Nothing happens unless this app is currently the default. The target comes from
        // getSmsPackageName, so an installed DEFAULT_SMS candidate takes priority over the
        // recorded sDefaultSmsPackage.
        if (context.getPackageName().equals(sDefaultSmsApplication)) {
        	sDefaultSmsApplication = getSmsPackageName(context);
            Log.d("SmsUtil", "restore default sms application:" + sDefaultSmsApplication);
            Intent intent = buildDefaultSmsApplicationIntent(context, sDefaultSmsApplication);
            context.startActivity(intent);
        }
    }

}
