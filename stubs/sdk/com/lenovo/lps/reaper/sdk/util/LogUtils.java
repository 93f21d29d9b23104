/*
 * Stand-in for the analytics SDK's log helper (com.lenovo.lps.reaper.sdk.util.LogUtils).
 */
package com.lenovo.lps.reaper.sdk.util;

import android.util.Log;

public class LogUtils {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logException(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
