package com.lenovo.leos.cloud.sync.row.app.content;

import android.graphics.drawable.Drawable;

import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app as the app module handles it: installed on the device (LocalAppInfo) or kept in the
 * cloud (CloudAppInfo).
 */
public abstract class AppInfo extends ListItem {

    protected Drawable icon;
    private Status status;

    public abstract String getVersionName();

    /**
     * MD5 of the APK, in lower-case hex.
     */
    public abstract String getChecksum();

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * The app as the cloud requests name it: {package_name, version_code, checksum}.
     */
    public JSONObject asJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("package_name", getPackageName());
        json.put("version_code", getVersionCode());
        json.put("checksum", getChecksum());
        return json;
    }
}
