/*
 * Connects the SMS module to the generic SimpleTaskHolder by reporting the module name "sms" and
 * module id 1. It starts backup and restore through the NetV2SmsManagerImpl singleton, passing on
 * the holder's progressListener and all of the caller's params. It takes the activity's listener
 * from the first parameter. It records analytics events for start, cancel and finish, choosing
 * backup or restore event names from taskStatus.taskType. It refreshes the SMS statistics through
 * reloadModuleData.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.task.taskholder;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.smsv2.manager.impl.NetV2SmsManagerImpl;

public class SmsV2TaskHolder extends SimpleTaskHolder {

    public static final int SMSV2_CONVERSION_TASK = 1;

    public static final int SMSV2_SELECT_TIME_TASK = 2;

    public static final int SMSV2_SEARCH_KEYWORD_TASK = 3;

    @Override
    protected String getTaskModule() {
        return "sms";
    }

    @Override
    public int getTaskModuleId() {
        return 1;
    }

    @Override
    protected ProgressableTask onStartBackupTask(Context context, Object... params) {
        ProgressableTask task = null;
        // With fewer than three params no task is started and null is returned, yet the start
        // event below is still recorded.
        if (params.length >= 3) {
            task = NetV2SmsManagerImpl.getInstance().startBackup(context, progressListener,
                    params);
        }
        ReaperUtil.trackUserAction("smsBackupStart", "smsBackupSelect");
        return task;
    }

    @Override
    protected ProgressableTask onStartRestoreTask(Context context, Object... params) {
        ProgressableTask task = null;
        if (params.length >= 3) {
            task = NetV2SmsManagerImpl.getInstance().startRestore(context, progressListener,
                    params);
        }
        ReaperUtil.trackUserAction("smsRestoreStart", "smsRestoreSelect");
        return task;
    }

    @Override
    protected ProgressListener getActivtiyListener(Object... params) {
        // The first parameter must be a ProgressListener. A wrong type throws ClassCastException,
        // and an empty array throws ArrayIndexOutOfBoundsException.
        return (ProgressListener) params[0];
    }

    @Override
    protected void trackTaskCancelAction() {
        // task type 1 is a backup, anything else a restore
        if (taskStatus.taskType == 1) {
            ReaperUtil.trackUserAction("smsBackupCancel", "smsBackupSelect");
        } else {
            ReaperUtil.trackUserAction("smsRestoreCancel", "smsRestoreSelect");
        }
    }

    @Override
    protected void trackTaskFinishAction() {
        // Same type test as the cancel path: 1 records backup names, and every other value records
        // restore names.
        if (taskStatus.taskType == 1) {
            ReaperUtil.trackUserAction("smsBackupFinish", "smsBackupSelect");
        } else {
            ReaperUtil.trackUserAction("smsRestoreFinish", "smsRestoreSelect");
        }
    }

    @Override
    protected void reloadModuleData() {
        // context here is the holder's inherited field, so the statistics are reloaded for
        // whatever context the base class holds.
        StatisticsInfoDataSource.getInstance(context).reloadSmsData();
    }

}
