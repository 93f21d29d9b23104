/*
 * Holds process-wide static state: the app context, screen size and density, and a password-passed
 * flag. It also offers helpers for package info and metadata, dp/px conversion, float comparison
 * and date formatting. initScreenParams, or setAppContext, must run before the date formatters,
 * because they read appContext.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.text.DateFormat;
import java.util.Date;

public final class ApplicationUtil {
    public final static String LENOVO_CHANNEL = "lenovo:channel";

    /**
     * API level numbers for the Android releases named.
     */
    public static final int OS_1_5 = 3;
    public static final int OS_1_6 = 4;
    public static final int OS_2 = 5;
    public static final int OS_2_0_1 = 6;
    public static final int OS_2_1 = 7;
    public static final int OS_2_2 = 8;
    public static final int OS_2_3 = 9;
    public static final int OS_3 = 11;
    public static final int OS_4_0 = 14;
    public static final int OS_4_0_3 = 15;
    public static final int OS_4_1 = 16;
    public static final int OS_4_2 = 17;

    /**
     * Set by initScreenParams or setAppContext. It stays null until one of them runs.
     */
    private static Context appContext = null;

    private static int sdkVersion = -1;

    /**
     * Held in memory only, so it resets whenever the process restarts.
     */
    private static boolean isPasswordPassed = false;

    public static boolean isPasswordPassed() {
        return isPasswordPassed;
    }

    public static void setPasswordPassed(boolean isPasswordPassed) {
        ApplicationUtil.isPasswordPassed = isPasswordPassed;
    }

    /** 屏幕宽；初始值取一个中间值480 */
    public static int screenWidth = 480;
    /** 屏幕高；初始值取一个中间值800 */
    public static int screenHight = 800;
    /** 屏幕密度；初始值取一个中间值1.5 */
    public static float density = 1.5f;

    /**
     * 禁止该类实例化
     */
    private ApplicationUtil() {}

    /**
     * 初始化屏幕参数
     */
    public static void initScreenParams(Context context) {
        setAppContext(context);
        // Width, height and density overwrite the mid-range defaults below with the real display
        // values.
        WindowManager wm = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHight = wm.getDefaultDisplay().getHeight();
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        density = metric.density;
    }

    /**
     * 获取当前Android版本号
     */
    public static int getSDKVersion() {
        // The value is computed once, with -1 as the unset sentinel. The Build.VERSION.SDK string
        // is then parsed into an int.
        if (sdkVersion < 0) {
            sdkVersion = new Integer(Build.VERSION.SDK);
        }
        return sdkVersion;
    }

    /**
     * 获取当前应用的版本包信息<br>
     * 
     * @throws PackageManager.NameNotFoundException
     */
    public static PackageInfo getCurPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        return pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    }

    /**
     * 获取应用中某个metaData中的指定name数据；
     * 
     * @return name对应的value，或者""" ；
     */
    public static String getMetaData(Context context, String name) {
        String metaDataValue = "";
        try {
            PackageInfo pi = getCurPackageInfo(context);
            ApplicationInfo info = pi.applicationInfo;
            Bundle meta = info.metaData;
            // If the app has no metadata, meta is null and the resulting NullPointerException is
            // caught, leaving "". If the name is absent, getString returns null instead.
            metaDataValue = meta.getString(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return metaDataValue;
    }

    /**
     * 获取应用程序的上下文参数<br>
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        ApplicationUtil.appContext = context;
    }

    public static int dip2px(Context context, float dpValue) {
        // Density is recomputed only if it is 0, which does not happen while the 1.5 default or an
        // initialized value is in place.
        if (density == 0) {
            density = context.getResources().getDisplayMetrics().density;
        }
        // Adding 0.5 rounds positive results to nearest: at 1.5 density, 3 dp gives 4.5+0.5=5.0,
        // which is 5.
        return (int) (density * dpValue + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        if (density == 0) {
            density = context.getResources().getDisplayMetrics().density;
        }
        // 100 px at 1.5 density gives 66.67+0.5=67.17, which truncates to 67.
        return (int) (pxValue / density + 0.5f);
    }

    public static boolean equals(float x, float y) {
        float valume = 0.000001f;
        // This is strict on both sides, so values exactly 0.000001 apart count as unequal.
        return ((x < (y + valume)) && (x > (y - valume)));
    }

    public static String getFormatDateTime(Date time) {
        DateFormat dataFormat = android.text.format.DateFormat.getMediumDateFormat(appContext);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(appContext);
        // The medium date and the time are formatted per the device settings and joined by a
        // space.
        return dataFormat.format(time) + " " + timeFormat.format(time);
    }

    public static String getFormatTime(Date time) {
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(appContext);
        return timeFormat.format(time);
    }

    public static PackageInfo getApplicationPackageInfo(Context context, String applicationName) throws PackageManager.NameNotFoundException {
        // applicationName is used as a package name. An uninstalled package throws
        // NameNotFoundException.
        return context.getPackageManager().getPackageInfo(applicationName, PackageManager.GET_META_DATA);
    }
}
