package com.lenovo.leos.cloud.sync.row.app.content;

/**
 * An app the user can pick for an operation, such as the apps installed on the device.
 */
public abstract class SelectableAppInfo extends AppInfo {
}
