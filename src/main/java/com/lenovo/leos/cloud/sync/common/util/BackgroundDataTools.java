/*
 * Decides whether background data use is allowed, checking three sources in order. It first reads
 * the global user-experience setting. If that is absent (-1), it reads persist.sys.backgrounddata.
 * If that is also null, it reads persist.backgrounddata.enable. Whichever source is consulted, the
 * result is true only for 1 or for the string "true" in any case.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.lenovo.leos.cloud.sync.proxy.SystemPropertiesProxy;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;

public abstract class BackgroundDataTools {
    private static final String USER_EXPERIENCE_SWITCH = "privacy_help_improve_products";

    private static final int PRIVACY_HELP_IMPROVE_PRODUCTS_ON = 1;
    private static final int PRIVACY_HELP_IMPROVE_PRODUCTS_OFF = 0;
    private static final int PRIVACY_HELP_IMPROVE_PRODUCTS_NON = -1;

    public static boolean isEnable(Context context) {
        ContentResolver cr = context.getContentResolver();
        int privacy_help_improve_products_on = isLenovoUxSwitchOn(cr);
        // This default never survives, since every branch assigns enable.
        boolean enable = true;

        Log.d("BackgroundDataTools", "setting.global.PRIVACY_HELP_IMPROVE_PRODUCTS:" + privacy_help_improve_products_on);
        if (PRIVACY_HELP_IMPROVE_PRODUCTS_NON != privacy_help_improve_products_on) {
            // Only 1 enables. A value of 0, or any other value that is not -1, disables.
            enable = (privacy_help_improve_products_on == PRIVACY_HELP_IMPROVE_PRODUCTS_ON);
            Log.d("BackgroundDataTools", "setting.global.PRIVACY_HELP_IMPROVE_PRODUCTS:" + privacy_help_improve_products_on + ",able=" + enable);
        } else {
            String backgroundData = SystemPropertiesProxy.get(context, "persist.sys.backgrounddata");
            if (backgroundData != null) {
                // Once this property returns non-null, it alone decides the result, and any value
                // other than "true" disables.
                enable = "true".equalsIgnoreCase(backgroundData);
                Log.d("BackgroundDataTools", "persist.sys.backgrounddata:" + backgroundData + ",able=" + enable);
            } else {
                backgroundData = SystemPropertiesProxy.get(context, "persist.backgrounddata.enable");
                Log.d("BackgroundDataTools", "ALLOW_SYNCit_BACKGROUND_DATA:" + backgroundData);

                // Null or any other value here gives false.
                enable = "true".equalsIgnoreCase(backgroundData);
                ReaperUtil.traceLog("persist.backgrounddata.enable" + ": " + enable);
            }
        }
        return enable;
    }

    /**
     * 读取用户体验计划开关的状态
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int isLenovoUxSwitchOn(ContentResolver cr) {
        // An absent setting returns -1, the fallback signal. Settings.Global exists only from API
        // 17, which the annotation marks.
        return Settings.Global.getInt(cr, USER_EXPERIENCE_SWITCH, PRIVACY_HELP_IMPROVE_PRODUCTS_NON);
    }
}
