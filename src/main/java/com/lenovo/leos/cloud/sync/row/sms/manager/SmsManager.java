/*
 * Base for managers that run one SMS backup task and one SMS restore task, each on its own
 * background thread. Subclasses supply the tasks through getSmsBackupTask and getSmsRestoreTask,
 * and the shown ones cache a task until hasNewTask asks for a fresh one. The start methods attach
 * the listener, then launch a thread only when the task's progress status is 0 and it is not
 * already the started task. The thread holds a wake lock while task.start() runs, then clears the
 * started field under the manager's lock. Callers always get the task back, so a repeat call
 * during a run only hands its listener to the running task.
 */
package com.lenovo.leos.cloud.sync.row.sms.manager;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.task.manager.OperateManager;
import com.lenovo.leos.cloud.sync.row.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.task.SmsTaskAdapter;

import java.util.List;

public abstract class SmsManager implements OperateManager {
    public static final String TAG = "SmsManager";
    
    protected SmsTaskAdapter backupTask;
    protected SmsTaskAdapter restoreTask;
    /**
     * Holds the task whose thread has been launched and has not finished yet; read and written
     * only under this manager's monitor.
     */
    protected SmsTaskAdapter startedBackupTask;
    protected SmsTaskAdapter startedRestoreTask;

    @Override
    public synchronized ProgressableTask startBackup(final Context context, final ProgressListener progressListener) {
        final SmsTaskAdapter task = getSmsBackupTask(context);
        // Set before the status check, so even a caller whose call launches nothing passes its
        // listener to the task it gets back.
        task.setProgressListener(progressListener);
        // only a task that has not been started yet gets a thread
        if (task.getProgressStatus() == 0 && task != startedBackupTask) {
        	startedBackupTask = task;
        	Thread taskThread = new Thread(new Runnable() {
		        @Override
		        public void run() {
		            try {
		                // The wake lock is taken on the worker thread and released in finally, so
		                // an exception from task.start() still releases it.
		                WakeLockUtil.acquireWakeLock(context);
		                task.start();
		                
		            } finally {
		                WakeLockUtil.releaseWakeLock();
		                // Synchronizes on the same monitor the start methods use; the identity
		                // check clears the field only if no other task has taken it since this one
		                // started.
		                synchronized (SmsManager.this) {
		                    if (startedBackupTask == task) {
		                        startedBackupTask = null;
		                    }
		                }
		            }
		        }
		    }, "SMS#Backup");
        	// The task gets its thread before the thread starts, so the reference is in place by
        	// the time start() runs.
        	task.setTaskThread(taskThread);
		    taskThread.start();
        }
        return task;
    }

    @Override
    public synchronized ProgressableTask startRestore(final Context context, final ProgressListener progressListener) {
        final SmsTaskAdapter task = getSmsRestoreTask(context);
        task.setProgressListener(progressListener);
        
        Log.d(TAG, "sms start restore,task progress status:"+task.getProgressStatus());
        if (task.getProgressStatus() == 0 && task != startedRestoreTask) {
        	startedRestoreTask = task;
        	Thread taskThread = new Thread(new Runnable() {
		        @Override
		        public void run() {
		            try {
		                WakeLockUtil.acquireWakeLock(context);
		                task.start();
		            } finally {
		                WakeLockUtil.releaseWakeLock();
		                synchronized (SmsManager.this) {
		                    if (startedRestoreTask == task) {
		                        startedRestoreTask = null;
		                    }
		                }
		            }
		        }
		    }, "SMS#Restore");
        	task.setTaskThread(taskThread);
        	taskThread.start();
        }
        return task;
    }

    public abstract ProgressableTask startBackup(Context context, ProgressListener progressListener,
            List<Boolean> selectedConversation, List<SmsConversation> conversations);

    public abstract ProgressableTask startRestore(Context context, ProgressListener progressListener,
            List<Boolean> selectedConversation, List<SmsConversation> conversations);

    public abstract SmsTaskAdapter getSmsBackupTask(Context context);

    public abstract SmsTaskAdapter getSmsRestoreTask(Context context);

    // a new task is needed when there is none, it was cancelled or it has ended with status 10000
    protected boolean hasNewTask(SmsTaskAdapter task) {
        // Any other cached task is reused, including one that is still running or one whose status
        // is neither 0 nor 10000.
        return task == null || task.isCancelled() || task.getProgressStatus() == 10000;
    }
}
