/*
 * Holds one process-wide TaskHolder in static fields and starts or cancels it. init picks a new
 * holder by task type and stores the operation type. start then calls the holder's backup task
 * when the stored operation type is 1, or its restore task otherwise. Each init creates a fresh
 * holder and replaces the previous reference without cancelling it. If init has not run, or was
 * given an unsupported type, start and cancelCurrentTask do nothing.
 */
package com.lenovo.leos.cloud.sync.row.common.activity.taskrel;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.calllog.task.taskholder.CalllogTaskHolder;
import com.lenovo.leos.cloud.sync.row.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.row.contact.task.taskholder.ContactTaskHolder;
import com.lenovo.leos.cloud.sync.row.onekey.holder.OnekeyHolder;
import com.lenovo.leos.cloud.sync.row.smsv2.task.taskholder.SmsV2TaskHolder;

public abstract class TaskHoldersManager {

    private static TaskHolder currentTaskHolder;
    /**
     * Despite its name, this holds the operation type passed to init, not the task type.
     */
    private static int currentTaskType;

    // task types: 0 contacts, 1 sms, 2 call logs, 5 one key
    public static void init(int operationType, int taskType) {
        switch (taskType) {
            case 0:
                currentTaskHolder = getContactTaskHolder();
                break;
            case 1:
                currentTaskHolder = getSMSTaskHolder();
                break;
            case 2:
                currentTaskHolder = getCalllogTaskHolder();
                break;
            case 5:
                currentTaskHolder = getOneKeyTaskHolder();
                break;
            default:
                // Any other type, including 6, clears the holder, so a later start is a no-op.
                currentTaskHolder = null;
                break;
        }
        currentTaskType = operationType;
    }

    /**
     * params are handed unchanged to the holder's start method.
     */
    public static void start(Context context, Object... params) {
        if (currentTaskHolder != null) {
            // operation type 1 is backup
            if (currentTaskType == 1) {
                currentTaskHolder.startBackupTask(context, params);
            } else {
                currentTaskHolder.startRestoreTask(context, params);
            }

        }
    }

    public static TaskHolder getCurrent() {
        return currentTaskHolder;
    }

    public static void clearCurrentTask() {
        // Only drops the reference; a running task is not cancelled here, so call
        // cancelCurrentTask first if it must stop.
        if (currentTaskHolder != null) {
            currentTaskHolder = null;
        }
    }

    public static void cancelCurrentTask() {
        if (currentTaskHolder != null) {
            currentTaskHolder.cancelTask();
        }
    }

    private static TaskHolder getContactTaskHolder() {
        return new ContactTaskHolder();
    }

    private static TaskHolder getOneKeyTaskHolder() {
        return new OnekeyHolder();
    }

    private static TaskHolder getSMSTaskHolder() {
        return new SmsV2TaskHolder();
    }

    private static TaskHolder getCalllogTaskHolder() {
        return new CalllogTaskHolder();
    }

}
