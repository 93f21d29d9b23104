/*
 * Runs backup and restore tasks on background threads, with each task object running at most once
 * at a time. Subclasses supply the task through the two abstract getters. startBackup and
 * startRestore attach the listener, then try to claim the task in a shared set guarded by its own
 * lock. They start a new thread only when the task's progress status is 0 and it is not already
 * claimed. The thread releases the claim in a finally block, and the caller gets the task back
 * whether or not a new run began.
 */
package com.lenovo.leos.cloud.sync.row.app.data.manager;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import com.lenovo.leos.cloud.sync.row.app.data.task.AppdataTaskAdapter;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.task.manager.OperateManager;

public abstract class AppdataManager implements OperateManager {

    protected AppdataTaskAdapter backupTask;
    protected AppdataTaskAdapter restoreTask;

    /**
     * Tasks claimed for launch, matched by the task's equals and hashCode; touched only while
     * holding the set's own lock.
     */
    private final Set<AppdataTaskAdapter> launchingTasks = new HashSet<AppdataTaskAdapter>();

    /**
     * The status check and the add happen under one lock, so two callers racing with the same idle
     * task cannot both get true. A task with a nonzero status leaves the set unchanged.
     */
    private boolean claimIdleTask(AppdataTaskAdapter task) {
        synchronized (launchingTasks) {
            return 0 == task.getProgressStatus() && launchingTasks.add(task);
        }
    }

    private void releaseTask(AppdataTaskAdapter task) {
        synchronized (launchingTasks) {
            launchingTasks.remove(task);
        }
    }

    @Override
    public ProgressableTask startBackup(Context context, ProgressListener progressListener) {
        final AppdataTaskAdapter task = getAppdataBackupTask(context);
        // The listener is set even when the task is already running or claimed, so a second caller
        // replaces the running task's listener and receives the same object.
        task.setProgressListener(progressListener);
        if(claimIdleTask(task)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.start();
                    } finally {
                        // Releasing in finally lets a task whose start throws be claimed again,
                        // but only if its status is back to 0.
                        releaseTask(task);
                    }
                }
            }).start();
        }

        return task;
    }

    @Override
    public ProgressableTask startRestore(Context context, ProgressListener progressListener) {
        final AppdataTaskAdapter task = getAppdataRestoreTask(context);
        task.setProgressListener(progressListener);
        if(claimIdleTask(task)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.start();
                    } finally {
                        releaseTask(task);
                    }
                }
            }).start();
        }

        return task;
    }
    
    /**
     * Called on every startBackup and may hand back the same instance across calls.
     */
    protected abstract AppdataTaskAdapter getAppdataBackupTask(Context context);
    
    protected abstract AppdataTaskAdapter getAppdataRestoreTask(Context context);
}
