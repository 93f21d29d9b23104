/*
 * Stand-in for the sign-in SDK's logger (com.lenovo.lsf.lenovoid.utility.AppLogger).
 */
package com.lenovo.lsf.lenovoid.utility;

import android.util.Log;

public class AppLogger {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
