package com.lenovo.leos.cloud.sync.row.app.installer;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.app.utils.Installer;

import java.io.File;

/**
 * Hands the APK to the system installer, which asks the user; the outcome is not known here.
 */
public class LeSyncNormalAppInstaller implements AppInstaller {
    private final Context context;

    public LeSyncNormalAppInstaller(Context context) {
        this.context = context;
    }

    @Override
    public int installApp(String filepath, String packageName, String versionCode) {
        Installer.installOther(context, new File(filepath));
        return INSTALL_RESULT_NONE;
    }
}
