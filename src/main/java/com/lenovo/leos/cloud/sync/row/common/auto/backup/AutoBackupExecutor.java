/*
 * Starts background auto-backup tasks through AutoTaskHoldersManager and finishes them through two
 * listeners. Each start method does nothing while a manual or auto task is current. Otherwise it
 * raises the background task count, stores the context in a static field, initialises a task and
 * starts it. The plain listener builds the result message, clears the task and lowers the count
 * once. The contact listener chains a restore after the backup and finishes only when it holds
 * both results, or when the backup result is rejected.
 */
package com.lenovo.leos.cloud.sync.row.common.auto.backup;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;

public abstract class AutoBackupExecutor {

    private static Context context;

    private static ProgressListener normalPrgListener = new ProgressListener() {

        @Override
        public void onProgress(int taskResultKey, int[] result, Bundle bundle) {

        }

        @Override
        public void onTransferProgress(int taskResultKey, int[] result, Bundle bundle) {

        }

        @Override
        public void onFinish(Bundle prgBundle) {
            // This callback reads the static context, so each start method sets it before calling
            // start.
            AutoBackupMessageBuilder.buildNormalTaskMessage(getContext(), prgBundle);
            AutoTaskHoldersManager.clearCurrentTask();
            ApplicationUtil.decreaseBackgroundTask(context);
        }

    };
    private static ProgressListener contactPrgListener = new ProgressListener() {

        // These bundles carry state between the backup and restore callbacks of one contact run.
        // Both must be non-null before the message is built, and clearTask resets them for the
        // next run.
        private Bundle backupBundle = null;
        private Bundle restoreBundle = null;

        @Override
        public void onProgress(int taskResultKey, int[] result, Bundle bundle) {

        }

        @Override
        public void onTransferProgress(int taskResultKey, int[] result, Bundle bundle) {

        }

        @Override
        public void onFinish(Bundle prgBundle) {
            // A taskTypeKey of 1 is handled as the backup step, and any other value is stored as
            // the restore result. For example, backup result 110 starts the restore and the
            // message waits for it. Backup result 5 clears the task at once, and no message is
            // built.
            int taskTypeKey = prgBundle.getInt("taskTypeKey");
            int result = prgBundle.getInt("result");
            if (taskTypeKey == 1) {
                // the backup is followed by a restore when it succeeded or had nothing to do
                if (result == 0 || result == 110 || result == 100) {
                    backupBundle = prgBundle;
                    restoreContact(getContext());
                } else {
            		clearTask();
                }
                
            } else{
                restoreBundle = prgBundle;
            }
            if (backupBundle != null && restoreBundle != null) {
                AutoBackupMessageBuilder.buildContactTaskMessage(getContext(), backupBundle, restoreBundle);
                clearTask();
            }
        }

        // Lowers the background count once per contact run, matching the single increase in
        // backupContact, whether the run ended at the backup or after the restore.
        private void clearTask() {
            backupBundle = null;
            restoreBundle = null;
            AutoTaskHoldersManager.clearCurrentTask();
            ApplicationUtil.decreaseBackgroundTask(context);
        }
    };

    public static void backupSMS(Context context) {
        // If any task is already current, the call returns without raising the count or starting
        // anything.
        if (TaskHoldersManager.getCurrent() == null && AutoTaskHoldersManager.getCurrent() == null) {
        	ApplicationUtil.increaseBackgroundTask();
        	AutoBackupExecutor.setContext(context);
            AutoTaskHoldersManager.init(1, 1);
            AutoTaskHoldersManager.start(context, normalPrgListener);
        }
    }

    public static void backupMMS(Context context) {
        if (TaskHoldersManager.getCurrent() == null && AutoTaskHoldersManager.getCurrent() == null) {
        	ApplicationUtil.increaseBackgroundTask();
            AutoBackupExecutor.setContext(context);
            AutoTaskHoldersManager.init(1, 6);
            AutoTaskHoldersManager.start(context, normalPrgListener);
        }
    }

    public static void backupCalllog(Context context) {
        if (TaskHoldersManager.getCurrent() == null && AutoTaskHoldersManager.getCurrent() == null) {
        	ApplicationUtil.increaseBackgroundTask();
            AutoBackupExecutor.setContext(context);
            AutoTaskHoldersManager.init(1, 2);
            AutoTaskHoldersManager.start(context, normalPrgListener);
        }
    }

    public static void backupContact(Context context) {
        if (TaskHoldersManager.getCurrent() == null && AutoTaskHoldersManager.getCurrent() == null) {
        	ApplicationUtil.increaseBackgroundTask();
            AutoBackupExecutor.setContext(context);
            AutoTaskHoldersManager.init(1, 0);
            AutoTaskHoldersManager.start(context, contactPrgListener);
        }
    }

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context incontext) {
		context = incontext;
	}

    /**
     * Reuses contactPrgListener so the restore result meets the saved backup bundle. The
     * background count is not raised again for this second step.
     */
    private static void restoreContact(Context context) {
        AutoTaskHoldersManager.init(2, 0);
        AutoTaskHoldersManager.start(context, contactPrgListener);
    }
}
