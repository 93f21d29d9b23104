package com.lenovo.leos.cloud.sync.row.app.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app backed up in the cloud, as v3/appquery lists it. Version, size and checksum are those of
 * the target version, which starts as the newest one the cloud keeps.
 */
public class CloudAppInfo extends AppInfo {

    private String packageName;
    private String name;
    private String iconUrl;
    private String pkmd5;
    private String dataurl;
    private Long appDataSize;
    private List<Version> versions;
    private Version version;

    /**
     * Reads one entry: {package_name, name, icon_url, public_key (MD5 of the signing key),
     * data_url, data_size, versions: [{version_code, version_name, size, md5, url, match}]}.
     */
    public static CloudAppInfo fromJson(JSONObject json) throws Exception {
        CloudAppInfo app = new CloudAppInfo();
        app.packageName = json.getString("package_name");
        app.name = json.optString("name", app.packageName);
        app.iconUrl = json.optString("icon_url", null);
        app.pkmd5 = json.optString("public_key", null);
        app.dataurl = json.optString("data_url", null);
        app.appDataSize = json.optLong("data_size");
        app.versions = new ArrayList<Version>();
        JSONArray array = json.getJSONArray("versions");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            Version version = new Version();
            version.setVersionCode(item.getInt("version_code"));
            version.setVersionName(item.optString("version_name", null));
            version.setSize(item.getLong("size"));
            version.setMd5(item.optString("md5", null));
            version.url = item.getString("url");
            version.setMatch(item.optInt("match"));
            app.versions.add(version);
            if (app.version == null || version.getVersionCode() > app.version.getVersionCode()) {
                app.version = version;
            }
        }
        if (app.version == null) {
            throw new JSONException("No version of " + app.packageName);
        }
        return app;
    }

    public List<Version> getVersions() {
        return versions;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getVersionCode() {
        return version.getVersionCode();
    }

    @Override
    public String getVersionName() {
        return version.getVersionName();
    }

    @Override
    public long getSize() {
        return version.getSize();
    }

    @Override
    public String getChecksum() {
        return version.getMd5();
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Address of the app's data archive.
     */
    public String getDataurl() {
        return dataurl;
    }

    @Override
    public Long getAppDataSize() {
        return appDataSize;
    }

    public int getIndex() {
        return id;
    }

    /**
     * MD5 of the app's signing key as the cloud reports it.
     */
    public String getPKMD5(Context context) {
        return pkmd5;
    }
}
