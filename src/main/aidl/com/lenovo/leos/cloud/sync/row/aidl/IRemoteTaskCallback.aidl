package com.lenovo.leos.cloud.sync.row.aidl;

/**
 * Callback of a contact task started through IRemoteTaskService: the progress (percent) while it
 * runs, then the result message when it ends.
 */
oneway interface IRemoteTaskCallback {
    void onProgress(int progress);
    void onFinish(String message);
}
