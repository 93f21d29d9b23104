/*
 * Holds one static task holder chosen by module id, plus an operation type that picks backup or
 * restore. init must run before start; start, cancelCurrentTask and getCurrent act on whatever
 * init last chose, and clearCurrentTask drops it.
 */
package com.lenovo.leos.cloud.sync.row.common.auto.backup;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.calllog.task.taskholder.CalllogTaskHolder;
import com.lenovo.leos.cloud.sync.row.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.row.contact.task.taskholder.ContactTaskHolder;
import com.lenovo.leos.cloud.sync.row.onekey.holder.OnekeyHolder;
import com.lenovo.leos.cloud.sync.row.sms.task.taskholder.SmsTaskHolder;

public abstract class AutoTaskHoldersManager {
    /**
     * Shared by all callers; each init call replaces it with a new holder.
     */
    private static TaskHolder currentTaskHolder = null;
    private static int currentTaskType;

    /**
     * Module ids 0, 1, 2 and 5 map to contact, SMS, call log and one-key holders; any other id
     * leaves no holder, so start and cancel do nothing.
     */
    public static void init(int operateType, int operateModuleId) {
        switch (operateModuleId) {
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
                currentTaskHolder = null;
        }
        currentTaskType = operateType;
    }

    /**
     * The params are passed unchanged to the holder; nothing runs when init chose no holder.
     */
    public static void start(Context context, Object... params) {
        if (currentTaskHolder != null) {
            // type 1 is backup, anything else restores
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

    /**
     * Only drops the reference; unlike cancelCurrentTask it does not stop a running task.
     */
    public static void clearCurrentTask() {
        if (currentTaskHolder != null) {
            currentTaskHolder = null;
        }
    }

    /**
     * The holder stays current after cancelling until clearCurrentTask or the next init.
     */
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
        return new SmsTaskHolder();
    }

    private static TaskHolder getCalllogTaskHolder() {
        return new CalllogTaskHolder();
    }
}
