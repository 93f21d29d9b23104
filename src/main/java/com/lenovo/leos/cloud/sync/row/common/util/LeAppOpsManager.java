/*
 * Grants this app the write-SMS app-op on API 19 and later by calling the AppOpsManager methods
 * checkOp and setMode through reflection. enableSmsWriteOperation returns true at once below API
 * 19. Otherwise it passes the application context and package name from Devices to
 * setModeOpsAllowed, which looks up the package uid, checks the op, and sets it to allowed when
 * the check reports anything else.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * API 19 及以上版本，做回复短信操作时调用此工具类
 */
public abstract class LeAppOpsManager {

    private static final String TAG = "LeAppOpsManager";
    private static final String METHOD_OPS_CHECK_OPERATION = "checkOp";
    private static final String METHOD_OPS_SET_MODE = "setMode";

    /**
     * Op codes and mode value passed to the reflected AppOpsManager calls; 0 is the allowed mode.
     */
    public static final int OP_READ_SMS = 14;
    public static final int OP_WRITE_SMS = 15;
    public static final String APP_OPS_SERVICE = "appops";
    public static final int MODE_ALLOWED = 0;

    /**
     * 制定对系统某一权限标记动作
     */
    private static boolean setModeOpsAllowed(Context context, String modePkgName, int modeOpsCode) {
        boolean result = false;
        try {
            //modePkgName本apk的包名
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(modePkgName, 0);

            // The app-op calls take the uid together with the package name, so the uid is looked
            // up first; an unknown package throws and ends in false.
            final int uid = ai.uid; //将包名对应的uid
            final Object appops = Devices.sApplicationContext.getSystemService(APP_OPS_SERVICE);
            //先检查此权限是否被允许
            Method checkMethod = appops.getClass().getDeclaredMethod(METHOD_OPS_CHECK_OPERATION, int.class,
                    int.class, String.class);
            final Object checkResult = checkMethod.invoke(appops, OP_WRITE_SMS, uid, modePkgName);
            // A result that is not an Integer counts as not allowed and leads to setMode.
            if (checkResult instanceof Integer && ((Integer) checkResult).intValue() == MODE_ALLOWED) {
                Log.d(TAG, "modePkgName" + modePkgName + ", modeOpsCode:" + modeOpsCode + ", check result return MODE_ALLOWED");
                result = true;
            } else {
                //进行权限允许操作
                Method method = appops.getClass().getDeclaredMethod(METHOD_OPS_SET_MODE, int.class,
                        int.class, String.class, int.class);
                method.invoke(appops, OP_WRITE_SMS, uid, modePkgName, MODE_ALLOWED);

                result = true;
            }
        } catch (Exception e) {
            // Any lookup or reflection failure, including a reflected call that throws, is logged
            // and reported as false.
            Log.e(TAG, "modePkgName" + modePkgName + ", modeOpsCode:" + modeOpsCode + ", setMode exception");
            Log.e(TAG, "" + e.getMessage(), e);
            result = false;
        }
        return result;
    }

    //API 19 及以上开启短信写操作权限
    public static boolean enableSmsWriteOperation() {
        final int sdk = Build.VERSION.SDK_INT;
        // testCheckWriteSms returns false, so on API 19 and later setModeOpsAllowed runs on every
        // call.
        if (sdk >= 19 && !testCheckWriteSms()) {
            return setModeOpsAllowed(Devices.sApplicationContext, Devices.packageName, LeAppOpsManager.OP_WRITE_SMS);
        }
        return true;
    }

    private static boolean testCheckWriteSms() {
        boolean isAllow = false;
        return isAllow;

    }

}
