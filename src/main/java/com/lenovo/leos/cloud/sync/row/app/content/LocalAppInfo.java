package com.lenovo.leos.cloud.sync.row.app.content;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.lenovo.leos.cloud.sync.row.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.SignatureUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An app installed on the device, or an APK file of an SD-card backup. Size, checksum and key are
 * read from its APK file.
 */
public class LocalAppInfo extends SelectableAppInfo {

    /**
     * The file is not an APK the package manager can read.
     */
    public static class ParsedAppInfoException extends Exception {
        private static final long serialVersionUID = 1L;

        public ParsedAppInfoException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final ApplicationInfo appInfo;
    private final String name;
    private final int versionCode;
    private final String versionName;
    private Resources resources;
    private String checksum;
    private String pkmd5;
    private String dataBackupTime;
    private Long appDataSize;

    private LocalAppInfo(Context context, PackageInfo packageInfo) {
        this.context = context.getApplicationContext();
        this.appInfo = packageInfo.applicationInfo;
        this.versionCode = packageInfo.versionCode;
        this.versionName = packageInfo.versionName;
        this.name = String.valueOf(appInfo.loadLabel(context.getPackageManager()));
    }

    /**
     * Reads an APK file, such as one kept in an SD-card backup.
     */
    public LocalAppInfo(Context context, File apk) throws ParsedAppInfoException {
        this(context, parse(context, apk));
    }

    public LocalAppInfo(LocalAppInfo other) {
        this.context = other.context;
        this.appInfo = other.appInfo;
        this.name = other.name;
        this.versionCode = other.versionCode;
        this.versionName = other.versionName;
        this.resources = other.resources;
        this.checksum = other.checksum;
        this.pkmd5 = other.pkmd5;
        this.dataBackupTime = other.dataBackupTime;
        this.appDataSize = other.appDataSize;
        this.icon = other.icon;
        this.id = other.id;
        setStatus(other.getStatus());
    }

    /**
     * Returns null when the package is no longer installed.
     */
    public static LocalAppInfo newAppInfo(Context context, ApplicationInfo info) {
        try {
            return new LocalAppInfo(context, context.getPackageManager().getPackageInfo(info.packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static PackageInfo parse(Context context, File apk) throws ParsedAppInfoException {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        if (info == null || info.applicationInfo == null) {
            throw new ParsedAppInfoException("Not a readable APK: " + apk);
        }
        // Label and icon are then loaded from the file itself.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        return info;
    }

    /**
     * The APK file of the app.
     */
    public File asFile() {
        return new File(appInfo.sourceDir);
    }

    public ApplicationInfo getAppInfo() {
        return appInfo;
    }

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    @Override
    public String getPackageName() {
        return appInfo.packageName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public String getVersionName() {
        return versionName;
    }

    /**
     * Current length of the APK file; 0 once the file is gone (app moved or removed).
     */
    @Override
    public long getSize() {
        return asFile().length();
    }

    public double getMBSize() {
        return Devices.getMBSize(getSize());
    }

    @Override
    public Drawable getIcon() {
        if (icon == null) {
            icon = appInfo.loadIcon(context.getPackageManager());
        }
        return icon;
    }

    /**
     * MD5 of the APK file, computed once; null when the file cannot be read.
     */
    @Override
    public String getChecksum() {
        if (checksum == null) {
            InputStream in = null;
            try {
                in = new FileInputStream(asFile());
                checksum = md5(in);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.cleanup(in);
            }
        }
        return checksum;
    }

    /**
     * MD5 of the app's signing public key.
     */
    public String getPKMD5() {
        if (pkmd5 == null) {
            pkmd5 = keyMd5(context, asFile());
        }
        return pkmd5;
    }

    /**
     * Time of the last data backup in the cloud, or null when there is none.
     */
    public String getDataBackupTime() {
        return dataBackupTime;
    }

    public void setDataBackupTime(String dataBackupTime) {
        this.dataBackupTime = dataBackupTime;
    }

    /**
     * 0 when the data size was not measured.
     */
    @Override
    public Long getAppDataSize() {
        return appDataSize == null ? 0L : appDataSize;
    }

    public void setAppDataSize(Long appDataSize) {
        this.appDataSize = appDataSize;
    }

    /**
     * MD5 of the signing public key of an APK file; a file without a readable key counts as the
     * empty key.
     */
    private static String keyMd5(Context context, File apk) {
        String key;
        try {
            key = SignatureUtil.getAPKPublicKey(context, apk);
        } catch (Exception e) {
            key = "";
        }
        try {
            return md5(new ByteArrayInputStream(key.getBytes("UTF-8")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(InputStream in) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            digest.update(buffer, 0, len);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
