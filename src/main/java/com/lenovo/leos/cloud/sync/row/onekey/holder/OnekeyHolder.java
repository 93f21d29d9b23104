/*
 * Runs a one-key backup or restore for a UI and keeps a snapshot of it that can be replayed. A
 * start call resets the snapshot and seeds a zero-progress bundle for each requested module key.
 * It then hands the keys to a new task manager together with the inner listener. That listener
 * stores forward-moving progress and the final bundle in the shared status object, and passes them
 * to whichever UI listener is registered at the time. A screen that registers later therefore gets
 * current progress or the final result replayed.
 */
package com.lenovo.leos.cloud.sync.row.onekey.holder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.row.onekey.manager.TaskManager;
import com.lenovo.leos.cloud.sync.row.onekey.manager.impl.TaskManagerImpl;

import java.util.HashMap;

public class OnekeyHolder implements TaskHolder {

    public static final String TAG = "OnekeyHolder";

    /**
     * Starts idle; clearTask replaces this object rather than changing it, so earlier
     * getCurrentStatus results keep the old object.
     */
    protected OnekeyTaskStatus taskStatus = initTaskStatus();

    private TaskManager taskManager;

    protected ProgressListener activityListener;

    @Override
    public void startBackupTask(Context context, Object... params) {
        // Resets before the state check, so even a refused start wipes the previous snapshot.
        clearTask();
        taskManager = new TaskManagerImpl(context);
        // Starts only when the new manager reports FINISH or NONE; otherwise nothing runs and the
        // caller gets no callback.
        if (taskManager.getTaskStatus() == TaskManager.TASK_STATUS_FINISH
                || TaskManager.TASK_STATUS_NONE == taskManager
                        .getTaskStatus()) {
            if (params != null) {
                // params must hold the module key array at index 0 and the UI listener at index 1;
                // a shorter array or other types throw.
                String[] operateKeys = (String[]) params[0];
                activityListener = (ProgressListener) params[1];
                taskStatus.module = TaskManager.TASK_MOD_ONEKEY;
                taskStatus.taskType = TaskManager.TASK_TYPE_BACKUP;
                if (operateKeys != null) {
                    // Seeding each key before start lets registerListener replay a zero-progress
                    // entry for modules that have not reported yet.
                    for (int i = 0; i < operateKeys.length; i++) {
                        initProgress(operateKeys[i], TaskManager.TASK_TYPE_BACKUP);
                    }
                    OneKeyProgressListener progressListener = new OneKeyProgressListener();
                    taskManager.start(operateKeys, TaskManager.TASK_TYPE_BACKUP, progressListener);
                }
            }
        }

    }

    @Override
    public void startRestoreTask(Context context, Object... params) {
        clearTask();
        taskManager = new TaskManagerImpl(context);
        if (taskManager.getTaskStatus() == TaskManager.TASK_STATUS_FINISH
                || TaskManager.TASK_STATUS_NONE == taskManager
                .getTaskStatus()) {
            if (params != null) {
                String[] operateKeys = (String[]) params[0];
                activityListener = (ProgressListener) params[1];
                taskStatus.module = TaskManager.TASK_MOD_ONEKEY;
                taskStatus.taskType = TaskManager.TASK_TYPE_RESTORE;
                if (operateKeys != null) {
                    for (int i = 0; i < operateKeys.length; i++) {
                        Log.d(TAG, "operateKeys element:" + operateKeys[i]);
                        initProgress(operateKeys[i], TaskManager.TASK_TYPE_RESTORE);
                    }
                    OneKeyProgressListener progressListener = new OneKeyProgressListener();
                    taskManager.start(operateKeys, TaskManager.TASK_TYPE_RESTORE, progressListener);

                }
            }
        }
    }

    /**
     * Placeholder a module shows before its first report; a repeated identifier overwrites the
     * earlier placeholder.
     */
    private void initProgress(String identifier, int taskType) {
        Bundle initBundle = new Bundle();
        initBundle.putString(TaskManager.TASK_VALUE_MODULE_KEY, identifier);
        initBundle.putInt(TaskManager.TASK_VALUE_PROGRESS, 0);
        initBundle.putInt(TaskManager.TASK_VALUE_OPERATOR_TYPE, taskType);
        initBundle.putBoolean(TaskManager.TASK_VALUE_IS_CANCELED, false);
        taskStatus.taskIdentifiersProgress.put(identifier, initBundle);
    }

    @Override
    public void cancelTask() {
        clearTask();
        if(taskManager != null)
            taskManager.cancel();
    }

    @Override
    public void clearTask() {
        taskStatus = initTaskStatus();
    }

    private OnekeyTaskStatus initTaskStatus() {
        OnekeyTaskStatus ts = new OnekeyTaskStatus();
        // Idle is reported as FINISH, not NONE, so registerListener replays nothing for a fresh
        // holder.
        ts.taskStatus = TaskManager.TASK_STATUS_FINISH;
        ts.status = 0;
        ts.progressFactor = null;
        ts.bundle = null;
        ts.taskIdentifiersProgress = new HashMap<String, Bundle>();
        return ts;
    }

    @Override
    public void registerListener(ProgressListener listener) {
        activityListener = listener;
        // DOING resends each stored module bundle with status 0 and its progress as a one-element
        // array. CANCEL, set when the all-finish bundle arrived uncanceled, resends that final
        // bundle. FINISH replays nothing.
        if (taskStatus.taskStatus == TaskManager.TASK_STATUS_DOING) {
            for (Bundle oneBundle : taskStatus.taskIdentifiersProgress
                    .values()) {
                activityListener.onProgress(0,
                        new int[] { oneBundle
                                .getInt(TaskManager.TASK_VALUE_PROGRESS) },
                        oneBundle);
            }
        } else if (taskStatus.taskStatus == TaskManager.TASK_STATUS_CANCEL) {
            activityListener.onFinish(taskStatus.bundle);
        }
    }

    @Override
    public void unRegisterListener() {
        if (activityListener != null) {
            activityListener = null;
        }
    }

    @Override
    public TaskStatus getCurrentStatus() {
        // Returns the live object, so its fields change as callbacks arrive.
        return taskStatus;
    }

    /**
     * Works through the outer instance's fields, so after clearTask it updates the new status
     * object.
     */
    private class OneKeyProgressListener implements ProgressListener {

        @Override
        public void onTransferProgress(int status, int[] progressFactor,
                Bundle bundle) {
            // Transfer progress is only forwarded, never stored, so it is not replayed.
            if (activityListener != null) {
                activityListener.onTransferProgress(status, progressFactor,
                        bundle);
            }
        }

        @Override
        public void onProgress(int status, int[] progressFactor, Bundle bundle) {
            // After the all-finish bundle sets CANCEL, later progress is ignored; a missing result
            // entry reads as 0 and passes the check below.
            if (taskStatus.taskStatus != TaskManager.TASK_STATUS_CANCEL) {
                int resultKey = bundle
                        .getInt("result");
                if (resultKey != 1) {
                    Boolean isCanceled = bundle
                            .getBoolean(TaskManager.TASK_VALUE_IS_CANCELED);
                    // Any accepted report marks the run DOING, except a canceled one, which drops
                    // it back to FINISH without storing anything.
                    taskStatus.taskStatus = TaskManager.TASK_STATUS_DOING;
                    if (isCanceled != null && isCanceled) {
                        taskStatus.taskStatus = TaskManager.TASK_STATUS_FINISH;
                    } else {
                        String identifier = bundle
                                .getString(TaskManager.TASK_VALUE_MODULE_KEY);
                        if (!TextUtils.isEmpty(identifier)) {
                            int progress = 0;
                            Bundle oldBundle = taskStatus.taskIdentifiersProgress
                                    .get(identifier);
                            if (oldBundle != null) {
                                progress = oldBundle
                                        .getInt(TaskManager.TASK_VALUE_PROGRESS);
                            }
                            // Progress per module never goes back: with 40 stored, a report of 35
                            // is dropped, while 40 or 60 is written into the incoming bundle,
                            // which then replaces the stored one.
                            if (progressFactor[0] >= progress) {
                                bundle.putInt(TaskManager.TASK_VALUE_PROGRESS,
                                        progressFactor[0]);
                                taskStatus.taskIdentifiersProgress.put(
                                        identifier, bundle);
                                if (activityListener != null) {
                                    if (isCanceled == null
                                            || isCanceled == false) {
                                        activityListener.onProgress(status,
                                                progressFactor, bundle);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

        @Override
        public void onFinish(Bundle bundle) {
            // Stored for registerListener to replay; the canceled path below discards it again
            // through clearTask.
            taskStatus.bundle = bundle;
            if (activityListener != null) {
                // Forwarded before the status update, so the UI gets the final bundle even when
                // the snapshot is then cleared.
                activityListener.onFinish(bundle);
            }
            Boolean isAllFinish = bundle
                    .getBoolean(TaskManager.TASK_VALUE_IS_FINISH);
            // An all-finish bundle ends the run: canceled resets to idle, otherwise CANCEL freezes
            // the snapshot; without the finish flag the run stays DOING.
            if (isAllFinish != null && isAllFinish) {
                Boolean isCanceled = bundle
                        .getBoolean(TaskManager.TASK_VALUE_IS_CANCELED);
                if (isCanceled != null && isCanceled) {
                    clearTask();
                } else {
                    taskStatus.taskStatus = TaskManager.TASK_STATUS_CANCEL;
                }
            } else {
                taskStatus.taskStatus = TaskManager.TASK_STATUS_DOING;
            }
        }
    }
}
