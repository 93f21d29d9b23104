package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

public final class APKUtil {
    private static final String TAG = "APKUtil";

    private APKUtil() {
    }

    /**
     * Resources (icon, label) of an APK file that is not installed; null if it cannot be read.
     */
    public static Resources getResources(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        try {
            return pm.getResourcesForApplication(info.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "cannot load resources of " + apkPath, e);
            return null;
        }
    }
}
