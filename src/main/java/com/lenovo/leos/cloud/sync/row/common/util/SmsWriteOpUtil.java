package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * The SMS modules' name for the SMS write app-op of {@link LeAppOpsManager}.
 */
public abstract class SmsWriteOpUtil extends LeAppOpsManager {

    /**
     * True below API 19, else whether the app-op allows this app to write SMS.
     */
    public static boolean isWriteEnabled(Context context) {
        if (Build.VERSION.SDK_INT < 19) {
            return true;
        }
        try {
            Object appops = context.getSystemService(APP_OPS_SERVICE);
            Method checkMethod = appops.getClass().getMethod("checkOp", int.class, int.class,
                    String.class);
            Object mode = checkMethod.invoke(appops, OP_WRITE_SMS,
                    context.getApplicationInfo().uid, context.getPackageName());
            return mode instanceof Integer && ((Integer) mode).intValue() == MODE_ALLOWED;
        } catch (Exception e) {
            Log.e("SmsWriteOpUtil", "checkOp failed", e);
            return false;
        }
    }

    /**
     * Asks for SMS writes through {@link #enableSmsWriteOperation()}; the app cannot give the
     * right up, so false leaves it as it is.
     */
    public static void setWriteEnabled(Context context, boolean enabled) {
        if (enabled) {
            enableSmsWriteOperation();
        }
    }
}
