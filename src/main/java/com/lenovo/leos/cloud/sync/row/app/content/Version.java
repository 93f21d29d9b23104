package com.lenovo.leos.cloud.sync.row.app.content;

/**
 * One version of a backed-up app as the cloud keeps it. match tells whether it suits this device:
 * 0 or 2 installable, any other value not.
 */
public class Version {
    private int versionCode;
    private String versionName;
    private long size;
    private String md5;
    String url;
    private int match;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Absolute address of this version's APK.
     */
    public String getUrl() {
        return url;
    }

    public int getMatch() {
        return match;
    }

    public void setMatch(int match) {
        this.match = match;
    }
}
