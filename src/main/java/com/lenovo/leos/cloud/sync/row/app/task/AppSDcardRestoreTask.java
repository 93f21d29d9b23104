/*
 * Reinstalls apps from a local backup folder. For each selected app it looks for a file named
 * package name plus version code with an .apk suffix under the backup's app directory. It installs
 * that file only when its signing key matches the installed app. start always sends the finish
 * notice and the analytics event, and returns 1 when cancelled, 110 when the device reports no
 * local apps and 2 when any step throws.
 */
package com.lenovo.leos.cloud.sync.row.app.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.row.common.sdcard.io.AppPackageFileWriterV2;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.SignatureUtil;

import java.io.File;
import java.util.List;

public class AppSDcardRestoreTask extends AppTaskAdapter {
    
    private AppInstallerProxy installer = new AppInstallerProxy();
    /**
     * Root of the backup folder; APP_DIR is appended beneath it.
     */
    private final String mStrPath;
    
    public AppSDcardRestoreTask(Context context, String mStrPath, List<AppInfo> resultlist) {
        super(context, resultlist);
        this.mStrPath = mStrPath;
    }
    
    @Override
    public int start() {
        try {
            startTime = System.currentTimeMillis();
            Log.d("butnet", "AppSDcardRestoreTask start "+startTime);
            setProgressStatus(1);
            startAppSDCardRestore();
        } finally {
            Log.d("butnet", "AppSDcardRestoreTask finish "+(isCancelled() ? 1 : result));
            notifyFinish();
            reaperRecord("SAPR");
        }
        if (isCancelled()) {
            result = 1;
        }
        return result;
    }
    
    private void startAppSDCardRestore() { 
        setProgressStatus(AppTaskAdapter.STATUS_ONGOING_BACKUP_DOING);
        if (Devices.localAppList(context, false).size() < 1) { // no app installed
            result = 110;
            return;
        } else {
            try {
                for(AppInfo info : appInfos) {
                    // Returning early leaves result untouched; start then replaces it with 1.
                    if (isCancelled())
                        return;

                    // For example, package a.b with version code 7 gives a.b7.apk. A missing file
                    // is skipped without changing result.
                    File apk = new File(new File(mStrPath, AppPackageFileWriterV2.APP_DIR), getPackageKey(info) + ".apk");
                    if (apk.exists()) {                       
                        String publicKey = SignatureUtil.getAPKPublicKey(context, info.getPackageName());               
                        String backupSigatureURI = SignatureUtil.getAPKPublicKey(context, apk);
                        // install only when the backup apk's signature matches the installed app's
                        if (SignatureUtil.checkSignature(publicKey, backupSigatureURI)){
                            installer.normalInstallApk(context, apk);
                        }
                    }
                }
            }catch (Exception e) {
                // A single exception ends the loop, so apps later in the list are not attempted.
                e.printStackTrace();
                result = 2;
            }
        }
    }
    
    private String getPackageKey(AppInfo item) {
        return item.getPackageName() + item.getVersionCode();
    }
}
