package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Debug logging of the display metrics.
 */
public final class DeviceUtil {
    private static final String TAG = "DeviceUtil";

    private DeviceUtil() {
    }

    public static void logDensity(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Log.d(TAG, "density: " + dm.density + ", densityDpi: " + dm.densityDpi
                + ", scaledDensity: " + dm.scaledDensity);
    }

    public static void logScreen(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Log.d(TAG, "screen: " + dm.widthPixels + " x " + dm.heightPixels + " px");
    }

    public static void logScreenDip(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Log.d(TAG, "screen: " + Math.round(dm.widthPixels / dm.density) + " x "
                + Math.round(dm.heightPixels / dm.density) + " dip");
    }

    public static void logPx2dip(Context context, int px) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Log.d(TAG, px + " px = " + (px / dm.density) + " dip");
    }
}
