/*
 * Process-wide static settings: the activity classes used as the main and splash screens, which
 * are public and can be reassigned, and feature flags for sms, call log, app and mms, which all
 * start true. The sms, call log and app flags have setters, while the mms flag is only read here.
 * Because every value is static, it is shared by the whole process.
 */
package com.lenovo.leos.cloud.sync.row.common;

import com.lenovo.leos.cloud.sync.row.common.activity.MainActivity2;
import com.lenovo.leos.cloud.sync.row.common.activity.SplashScreenActivity;

public abstract class Config {
    public static Class<?> mainActivity = MainActivity2.class;
    public static Class<?> splashActivity = SplashScreenActivity.class;

    private static boolean sSmsEnabled = true;
    private static boolean sCalllogEnabled = true;
    private static boolean sAppEnabled = true;
    private static boolean sMmsEnabled = true;

    public static boolean isAppEnabled() {
        return sAppEnabled;
    }

    public static void setAppEnabled(boolean appEnabled) {
        Config.sAppEnabled = appEnabled;
    }

    public static boolean isMmsEnabled() {
        return sMmsEnabled;
    }

    public static boolean isCalllogEnabled() {
        return sCalllogEnabled;
    }

    public static boolean isSmsEnabled() {
        return sSmsEnabled;
    }

    public static void setCalllogEnabled(boolean calllogEnabled) {
        Config.sCalllogEnabled = calllogEnabled;
    }

    public static void setSmsEnabled(boolean smsEnabled) {
        Config.sSmsEnabled = smsEnabled;
    }
}
