package com.lenovo.leos.cloud.sync.row.common.auto.configure;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.service.AutoTaskService;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.service.ConfigBaseService;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.service.ForceUpgradeService;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.service.SplashPhotoService;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Runnable that posts device details to the terminal config endpoint and hands the JSON reply to
 * the splash image, auto sync and force upgrade services.
 */
public class PosterDownloadRun implements Runnable {

    private static final String TAG = "PosterDownloadTask";
    public static final String KEY_STORE_ID = "lenovo:channel";

    private Context context;
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms; the long suffix keeps the product in long arithmetic.
     */
    public static final long mainPhotoIntervalTime = 12 *60*60*1000l;
    public static final String REQUEST_BEGIN_TIME = "request_begin_time";

    public PosterDownloadRun(Context context) {
        this.context = context;
    }


    //每隔12小时进行一次网络配置请求，判断后台网络配置信息是否完整
    public boolean start() {
        // Returns false when background data is off; true whenever a fetch is launched, since its
        // result is not known yet.
        boolean flag = true;
        if (!BackgroundDataTools.isEnable(context)) {
            flag=false;
            return flag;
        }
        long nowTime = System.currentTimeMillis();
        // -1 means no successful request has been recorded, so the first call always fetches.
        long beginTime = SettingTools.readLong(context, REQUEST_BEGIN_TIME, -1);
        if (beginTime != -1) {
            // Example: a request recorded 13 hours ago is past the 12 hour interval and triggers a
            // new fetch.
            if (nowTime - beginTime >= mainPhotoIntervalTime) {
                startDowload();
            } else {
                //如果之前的配置符合条件，之前的服务将会被重新启动
                flag = checkAndRestartTask();
            }
        } else {
            startDowload();
        }

        return flag;
    }

    //如果之前的配置符合条件，之前的服务将会被重新启动
    private boolean checkAndRestartTask(JSONObject json) {

        // All three services always run, because each flag is computed before they are combined.
        // True if any of them started work.
        boolean flag1;
        ConfigBaseService configBaseService=SplashPhotoService.getInstance(context);

        // With null, each service acts only on settings stored by an earlier reply.
        if(json!=null){
            configBaseService.resolveJson(json);
        }
        flag1=configBaseService.checkAndstart();

        boolean flag2;
        configBaseService=AutoTaskService.getInstance(context);

        if(json!=null){
            configBaseService.resolveJson(json);
        }
        flag2=configBaseService.checkAndstart();

        boolean flag3;
        configBaseService=ForceUpgradeService.getInstance(context);

        if(json!=null){
            configBaseService.resolveJson(json);
        }
        flag3=configBaseService.checkAndstart();


        return flag1 || flag2 || flag3;
    }

    private boolean checkAndRestartTask() {

        return checkAndRestartTask(null);

    }

    /**
     * Static, so across all instances only one fetch thread runs while it is alive.
     */
    private static Thread singleThread;

    private void startDowload() {
        if (singleThread == null || !singleThread.isAlive()) {
            // Raised before the thread starts and lowered at the end of run(), including after
            // caught exceptions.
            ApplicationUtil.increaseBackgroundTask();
            singleThread = new Thread(PosterDownloadRun.this);
            singleThread.start();
        }
    }

    @Override
    public void run() {

        try {

            if (Utility.isServerReachable(context)) {

                try {
                    JSONObject json = getConfigJson();
                    if (json != null) {
                        checkAndRestartTask(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Saved whenever the server was reachable, even if the reply failed to parse. An
                // unreachable server leaves the old time, so the next start() retries.
                SettingTools.saveLong(context, REQUEST_BEGIN_TIME, System.currentTimeMillis());

            }
        } catch (Exception e) {
            e.printStackTrace();//网络异常
        }
        ApplicationUtil.decreaseBackgroundTask(context);
    }

    //从服务器获得配置的Json对象
    private JSONObject getConfigJson() throws Exception {
        JSONObject jsonObject = getSystemInfo(context);
        // Relative path resolved by the URI maker.
        String url = "v1/terminalconfig";
        HttpURIMaker uriMaker = Utility.getActivityURIMaker(context, url);
        String respStr = BaseNetWorker.doPost(context, uriMaker, jsonObject.toString());
        // A reply that is not JSON throws here; run() catches it.
        JSONObject rsp = new JSONObject(respStr);
        return rsp;
    }

    private JSONObject getSystemInfo(Context context) throws Exception {
        JSONObject info = new JSONObject();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        info.put("device_id", tm.getDeviceId());
        info.put("device_model", android.os.Build.MODEL);
        info.put("brand", android.os.Build.BOARD);
        info.put("manufacturer", android.os.Build.MANUFACTURER);
        info.put("lang", getLanguage(context));
        info.put("android_version", Build.VERSION.SDK_INT);
        info.put("version_release", Build.VERSION.RELEASE);
        info.put("android_sdk", Build.VERSION.SDK);
        info.put("mac", (getMacAddr(context)));

        JSONObject props = new JSONObject();
        int simState = tm.getSimState();

        // SIM and network fields are sent only with a ready SIM. An exception partway through
        // keeps the fields already added and silently drops the rest.
        if (simState == TelephonyManager.SIM_STATE_READY) {
            try {
                String lineNumber = tm.getLine1Number();
                String network = tm.getNetworkOperator();
                String networkName = tm.getNetworkOperatorName();
                String simOperator = tm.getSimOperator();
                String simSerialNumber = tm.getSimSerialNumber();
                String simSubscriberId = tm.getSubscriberId();
                props.put("phone_line_1", lineNumber);
                props.put("network", network);
                props.put("network_name", networkName);
                props.put("sim_operator", simOperator);
                props.put("sim_serial_number", simSerialNumber);
                props.put("sim_subscriber_id", simSubscriberId);
                // The cast throws on a non-GSM location; the catch below absorbs it.
                GsmCellLocation gsmLocal = (GsmCellLocation) tm.getCellLocation();
                if (null != gsmLocal) {
                    int cid = gsmLocal.getCid();
                    int lac = gsmLocal.getLac();
                    props.put("gsm_location_cid", cid);
                    props.put("gsm_location_lac", lac);
                }
            } catch (Exception e) {
            }
        }

        try {
            // Failure to read the account name only leaves that property out.
            String lenovoUserName = LenovoIDApi.getUserName(context);
            props.put("lenovo_user_name", lenovoUserName);
        } catch (Exception e) {
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (null != metrics) {
            int dpi = metrics.densityDpi;
            info.put("dpi", dpi);
            // Example: "1080*1920".
            String screen = String.format("%d*%d", metrics.widthPixels, metrics.heightPixels);
            info.put("screen", screen);
        }

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        info.put("package_name", applicationInfo.packageName);

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);
        boolean isSystem = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        info.put("in_system", isSystem);
        info.put("version_code", packageInfo.versionCode);
        info.put("version_name", packageInfo.versionName);

        try {
            Class clazz = packageInfo.getClass();
            // Looked up by reflection; when it is absent or unreadable, the current time is sent
            // instead.
            Field field = clazz.getField("firstInstallTime");
            if (field != null) {
                long installTime = field.getLong(packageInfo);
                info.put("install_time", installTime);
            }
        } catch (NoSuchFieldException e) {
            info.put("install_time", System.currentTimeMillis());
        } catch (IllegalAccessException e) {
            info.put("install_time", System.currentTimeMillis());
        } catch (IllegalArgumentException e) {
            info.put("install_time", System.currentTimeMillis());
        }

        ApplicationInfo pinfo = packageManager.getApplicationInfo(applicationInfo.packageName, PackageManager.GET_META_DATA);
        if (null != pinfo) {
            Bundle metaData = pinfo.metaData;
            if (metaData != null) {
                String spID = metaData.getString(KEY_STORE_ID);
                // The channel id is sent only when the meta-data value is non-empty.
                if (!TextUtils.isEmpty(spID)) {
                    info.put("spread_channel_id", spID);
                }
                String channel = metaData.getString("SUS_VERTYPE");
                // With org.json, a null value removes the key, so missing meta-data sends no
                // "channel".
                info.put("channel", channel);
            }
        }

        // The nested properties object is attached last, after all of its fields are set.
        info.put("properties", props);

        return info;
    }

    private String getMacAddr(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String mac = wifiInfo.getMacAddress();
        if (TextUtils.isEmpty(mac)) {
            mac = "unknown";
        } else {
            // Example: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
            mac = mac.toUpperCase().replaceAll("[:\\. ]+", "");
        }

        return mac;
    }

    private String getLanguage(Context context) {
        String defaultLanguage = "zh-CN";
        try {
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            Locale locale = config.locale;
            String language = locale.toString();
            // Example: locale zh_CN is sent as "zh-CN".
            return language.replace('_', '-');
        } catch (Exception ex) {
            ex.printStackTrace();
            return defaultLanguage;
        }
    }

}
