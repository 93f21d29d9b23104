/*
 * Reports this device's hardware, SIM, screen and package details to a report server once, and
 * keeps the outcome in a stored flag. checkAndRun is the entry point. Under the class lock it
 * reads the flag, and if it is unset and no run is in progress it sets the static doing guard,
 * counts a background task and starts a thread on this Runnable. run waits three minutes on boot
 * starts, then posts through doInBackground and runActivate, which builds its body with
 * getSystemInfo. It stores whether the status was 200, clears the guard and releases the
 * background-task count. Any outcome other than 200 leaves the flag false, so the next checkAndRun
 * tries again.
 */
package com.lenovo.leos.cloud.sync.row.common.auto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.lang.reflect.Field;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class Activation implements Runnable {

    /**
     * Log tag
     */
    private static final String TAG = "Activation";

    /**
     * Activation intent action
     */
    public static final String ACTION_ACTIVATION = "com.lenovo.leos.cloud.sync.row.ACTION_ACTIVATION";

    /**
     * Store id
     */
    public static final String KEY_STORE_ID = "lenovo:channel";

    /**
     * Activation state key
     */
    public static final String KEY_ACTIVATION = "_activation_";

    /**
     * Sid of report
     */
    private static final String REPORT_SID = "rrpt001";

    /**
     * The default report url
     */
    private static final String DEFAULT_SERVER_URL = "https://pim.sync.example/report";

    /**
     * Whether an activation thread is running
     */
    private static boolean doing = false;
    
    /**
     * Delay before retrying a failed activation
     */
    private static final long MIN_INTERVAL = 15 * 60 * 1000; // 15 mins

    /**
     * Is boot start
     */
    private boolean boot;

    /**
     * Context given by checkAndRun; run uses it for the connectivity check, the post and the
     * settings writes.
     */
    private Context ctx;
    
    public Activation(final Context context, final boolean isBoot) {
        this.ctx = context;
        this.boot = isBoot;
    }

    /**
     * Only the first argument is read. result starts at 0, so an unchecked throwable escaping
     * runActivate still leads to false being stored. Example: the first call returns 502, the
     * thread sleeps 15 minutes (900,000 ms), and the second call returns 200, so the flag becomes
     * true. A second 502 stores false and there is no third try.
     */
    protected void doInBackground(Context... params) {
        Context context = params[0];
        Integer result = 0;
        try {
            result = runActivate(context);
            // Retry once later on a gateway error
            if (result == 502) {
                try {
                    // An interrupt only cuts the wait short; the swallowed exception means the
                    // retry still runs.
                    Thread.sleep(MIN_INTERVAL);
                } catch (InterruptedException e) {}
                result = runActivate(context);
            }
        } finally {
            // Runs in finally, so the stored flag reflects this pass whatever runActivate did: -1,
            // 500, 502 and 0 all store false.
            setActivate(context, result == 200);
        }

    }

    @Override
    public void run() {
        Log.d(TAG, "Do activate...");
        if (boot) {
            try {
                // On boot starts the thread waits 180,000 ms before checking connectivity; an
                // interrupt ends the wait early.
                Thread.sleep(3 * 60 * 1000);
            } catch (InterruptedException e) {
            }
        }
        if (isConnected(ctx)) {
            doInBackground(ctx);
        } else {
            // When offline, this stores false, so the next check starts
            // again.
            setActivate(ctx, false);
        }
        // Reached after both branches, pairing with the guard set and the increaseBackgroundTask
        // call in checkAndRun.
        setDoing(false);
        ApplicationUtil.decreaseBackgroundTask(ctx);
    }

    /**
     * Locks on the class like checkAndRun, so clearing the guard cannot interleave with a check
     * that is reading it.
     */
    private synchronized static void setDoing(boolean b) {
        doing = b;
    }
    
    /**
     * Check activation and run if not
     *
     * @param context
     * @param isBootStart is boot start
     * @return whether an activation thread was started
     */

    public synchronized static boolean checkAndRun(Context context, boolean isBootStart) {
        // Synchronized, so the check and the thread start happen as one step for all callers. The
        // doing guard is set before the thread starts, so later checks skip while it runs. The
        // thread then writes the real outcome.
        boolean activated = isActivated(context);
        if (!activated) {
            if (!doing) {
                doing = true;
                ApplicationUtil.increaseBackgroundTask();
                Thread activation = new Thread(new Activation(context, isBootStart), "ActivationThread");
                activation.start();
                return true;
            }
        }
        // Returns false both when already activated and when a run is in progress.
        return false;
    }

    /**
     * The default of false means a store that was never written counts as not activated.
     */
    private static boolean isActivated(Context context) {
        boolean activated = SettingTools.readBoolean(context, KEY_ACTIVATION, false);
        return activated;
    }

    protected static void setActivate(Context context, boolean value) {
        SettingTools.saveBoolean(context, KEY_ACTIVATION, value);
    }

    /**
     * Posts the system info to the report server.
     *
     * @param context
     * @return the HTTP status code, -1 when offline, 500 on error
     */
    protected Integer runActivate(Context context) {
        // The value returned when no branch sets it; every normal and caught path below overwrites
        // it.
        Integer result = 0;
        AndroidHttpClient client = AndroidHttpClient.newInstance(Utility.getUserAgent(context));
        HttpPost post = null;
        try {
            String serverUrl = getServerUrl(context);
            // With no system property set, this is the default report URL with /activate.action
            // appended.
            String uri = serverUrl + "/activate.action";
            post = new HttpPost(uri);
            JSONObject json = getSystemInfo(context);
            String content = json.toString();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Request host: " + post.getURI());
                Log.d(TAG, "Request data: " + json);
            }
            StringEntity entity = new StringEntity(content, "UTF-8");
            post.setEntity(entity);
            // Connectivity is checked only after the body is built, so a failure in getSystemInfo
            // yields 500 even when offline.
            if (!isConnected(context)) {
                result = -1;
            } else {
                HttpResponse response = client.execute(post);
                StatusLine line = response.getStatusLine();
                result = line.getStatusCode();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            // Any exception maps to 500, including a missing permission or package lookup failure
            // from getSystemInfo; doInBackground retries only on 502, so these are not retried in
            // this pass.
            result = 500;
        } finally {
            // post is null if building the URL or the request threw. Aborting it and shutting the
            // manager down in finally releases the connection whether execute returned or threw.
            if (post != null) {
                post.abort();
            }
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Builds a flat object of device fields plus a nested "properties" object. Telephony and
     * package lookups may throw, and runActivate turns that into status 500.
     */
    public static JSONObject getSystemInfo(Context context) throws Exception {
       
        JSONObject json = new JSONObject();

        // System info
        TelephonyManager telephoneManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        json.put("device_id", telephoneManager.getDeviceId());
        json.put("device_model", android.os.Build.MODEL);
        json.put("brand", android.os.Build.BRAND);
        json.put("manufacturer", android.os.Build.MANUFACTURER);
        json.put("lang", getLanguage(context));
        json.put("android_version", android.os.Build.VERSION.SDK_INT);
        json.put("version_release", android.os.Build.VERSION.RELEASE);
        json.put("android_sdk", android.os.Build.VERSION.SDK);
        json.put("mac", getMacAddr(context));
        JSONObject properties = new JSONObject();
        // SIM fields are read only when the SIM is ready. If one getter throws, the fields after
        // it are skipped and those already put stay.
        if (telephoneManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            try {
                properties.put("phone_line_1", telephoneManager.getLine1Number());
                properties.put("network", telephoneManager.getNetworkOperator());
                properties.put("network_name", telephoneManager.getNetworkOperatorName());
                properties.put("sim_operator", telephoneManager.getSimOperator());
                properties.put("sim_serial_number", telephoneManager.getSimSerialNumber());
                properties.put("sim_subscriber_id", telephoneManager.getSubscriberId());
            } catch (Exception e) {
                // ignore
            }
        }
       
        try {
            // A failure reading the account user name is ignored and leaves the key absent.
            properties.put("lenovo_user_name", LenovoIDApi.getUserName(context));
        } catch (Exception e) {
        }

        // Screen info
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm != null) {
            json.put("dpi", dm.densityDpi);
            // Formatted as width*height, e.g. 1080*1920.
            json.put("screen", String.format("%d*%d", dm.widthPixels, dm.heightPixels));
        }

        // Package info
        ApplicationInfo ai = context.getApplicationInfo();
        json.put("package_name", ai.packageName);
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
        // True when the package carries the system-image flag.
        json.put("in_system", ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
        json.put("version_code", pi.versionCode);
        json.put("version_name", pi.versionName);

        try {
            // Reads firstInstallTime by reflection. When the field is missing or unreadable, the
            // current time is sent instead.
            Field field = pi.getClass().getField("firstInstallTime");
            if (field != null) {
                json.put("install_time", field.getLong(pi));
            }
        } catch (NoSuchFieldException e) {
            json.put("install_time", System.currentTimeMillis());
        } catch (IllegalAccessException e) {
            json.put("install_time", System.currentTimeMillis());
        } catch (IllegalArgumentException e) {
            json.put("install_time", System.currentTimeMillis());
        }

        ApplicationInfo info = pm.getApplicationInfo(ai.packageName,
                PackageManager.GET_META_DATA);
        Bundle bundle = info.metaData;
        if (bundle != null) {
            String storeId = bundle.getString(KEY_STORE_ID);
            // spread_channel_id is added only when non-empty. "channel" is put even when null, and
            // org.json removes a key put with null.
            if (!TextUtils.isEmpty(storeId)) {
                json.put("spread_channel_id", storeId);
            }
            String verType = bundle.getString("SUS_VERTYPE");
            json.put("channel", verType);
        }

        // Added last, after any SIM and user-name entries were collected.
        json.put("properties", properties);

        return json;
    }
    
   
    private static String getServerUrl(Context context) {
        String[] split = null;
        if (split != null && split.length > 0) {
            return split[0];
        }
        // The system property sync.cloud.root, when set, replaces the report server's host.
        return DEFAULT_SERVER_URL.replace("https://pim.sync.example/",
                System.getProperty("sync.cloud.root", "https://pim.sync.example/"));
    }

    /**
     * @return the locale as a language tag, e.g. zh-CN
     */
    private static String getLanguage(Context context) {
        // This default survives only when reading the configuration throws.
        String language = "zh-CN";
        try {
            Configuration m_config = context.getResources().getConfiguration();
            language = m_config.locale.toString();
            // Java locale strings use underscores, e.g. en_US, which becomes en-US here.
            language = language.replace('_', '-');
        } catch (Exception e) {
            e.printStackTrace();
        }
        return language;
    }

    /**
     * @param context
     * @return the upper-case MAC address without separators, or "unknown"
     */
    private static String getMacAddr(Context context) {
        WifiManager mWiFiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo mWiFiInfo = mWiFiManager.getConnectionInfo();
        String macAddr = mWiFiInfo.getMacAddress();
        // Upper-cases and drops colons, dots and spaces, e.g. 0a:1b:2c:3d:4e:5f becomes
        // 0A1B2C3D4E5F.
        macAddr = TextUtils.isEmpty(macAddr) ? "unknown" : macAddr.toUpperCase().replaceAll(
                "[:\\. ]+", "");
        return macAddr;
    }

    /**
     * @return whether any network is connected
     */
    public static boolean isConnected(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            // Returns true at the first network of any type in the CONNECTED state. A null
            // context, manager or array gives false.
            NetworkInfo[] infos = manager.getAllNetworkInfo();
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
