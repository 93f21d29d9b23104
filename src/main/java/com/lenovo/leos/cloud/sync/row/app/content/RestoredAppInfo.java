package com.lenovo.leos.cloud.sync.row.app.content;

import java.io.Serializable;

/**
 * An app put back by a cloud restore, kept in the serialised RegainAppDB for the restore report.
 */
public class RestoredAppInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String packageName;
    private int versionCode;
    private String apkPath;
    private String appName;
    private long restoredTime;

    public String getPackageName() {
        return packageName;
    }

    public void setPacageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public long getRestoredTime() {
        return restoredTime;
    }

    public void setRestoredTime(long restoredTime) {
        this.restoredTime = restoredTime;
    }
}
