package com.lenovo.leos.cloud.sync.row.aidl;

import com.lenovo.leos.cloud.sync.row.aidl.IRemoteTaskCallback;

/**
 * Lets another app run a contact backup (operationType 1) or restore (any other value) and follow
 * it through registered callbacks.
 */
interface IRemoteTaskService {
    boolean isTaskRunning();
    void stopRunningTask();
    void startTask(int operationType);
    void registerCallback(IRemoteTaskCallback cb);
    void unregisterCallback(IRemoteTaskCallback cb);
}
