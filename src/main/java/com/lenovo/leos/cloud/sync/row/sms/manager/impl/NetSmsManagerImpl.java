/*
 * Singleton SmsManager whose tasks are SmsBackupTask and SmsRestoreTask. Its getters cache one
 * backup and one restore task and build a new one only when hasNewTask allows, so repeated calls
 * during a run return the running task. The selection overloads pass the conversation flags and
 * conversations to the task constructors only when a task is built; if a reusable task is cached,
 * the new selection is ignored. Their start methods repeat the base launch logic, but the thread
 * gets no name and is not handed to the task through setTaskThread.
 */
package com.lenovo.leos.cloud.sync.row.sms.manager.impl;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.manager.SmsManager;
import com.lenovo.leos.cloud.sync.row.sms.task.SmsBackupTask;
import com.lenovo.leos.cloud.sync.row.sms.task.SmsRestoreTask;
import com.lenovo.leos.cloud.sync.row.sms.task.SmsTaskAdapter;

import java.util.List;

public final class NetSmsManagerImpl extends SmsManager {
	
    /**
     * Built eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final SmsManager SMS_MANAGER = new NetSmsManagerImpl();

    private NetSmsManagerImpl() {
    }

    public static SmsManager getInstance() {
        return SMS_MANAGER;
    }

    @Override
    public synchronized SmsTaskAdapter getSmsBackupTask(Context context) {
        if (hasNewTask(backupTask)) {
            backupTask = new SmsBackupTask(context);
        }
        return backupTask;
    }

    @Override
    public synchronized SmsTaskAdapter getSmsRestoreTask(Context context) {
        Log.d(TAG, "NetSmsManagerImpl getSmsRestoreTask start");
    	if (hasNewTask(restoreTask)) {
    		Log.d(TAG, "NetSmsManagerImpl getSmsRestoreTask build");
            restoreTask = new SmsRestoreTask(context);
        }
        return restoreTask;
    }

    @Override
	public synchronized ProgressableTask startBackup(final Context context, final ProgressListener progressListener,
			final List<Boolean> selectedConversations, List<SmsConversation> conversations) {
		// Calls the private selection overload, not the inherited one-argument getter, so a task
		// built here carries the selection.
		final SmsTaskAdapter task = getSmsBackupTask(context, selectedConversations, conversations);
		task.setProgressListener(progressListener);
		// Uses the same guard as the base class: launch only for a task with status 0 that is not
		// already running.
		if (task.getProgressStatus() == 0 && task != startedBackupTask) {
			startedBackupTask = task;
			Thread taskThread=new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						WakeLockUtil.acquireWakeLock(context);
						task.start();
					} finally {
						WakeLockUtil.releaseWakeLock();
						// Locks this instance, the monitor the synchronized methods hold, so the
						// field is cleared without racing a new start.
						synchronized (NetSmsManagerImpl.this) {
							if (startedBackupTask == task) {
								startedBackupTask = null;
							}
						}
					}
				}
			});
			taskThread.start();
		}
		return task;
	}
    
    /**
     * Callers already hold this monitor; Java locks are reentrant, so the nested synchronized call
     * does not block.
     */
    private synchronized SmsTaskAdapter getSmsBackupTask(Context context, List<Boolean> selectedConversation, List<SmsConversation> conversations) {
        if (hasNewTask(backupTask)) {
            // The selection is used only here, when the constructor runs; it cannot change a
            // cached task.
            backupTask = new SmsBackupTask(context, selectedConversation, conversations );
        }
        return backupTask;
    }
    
    private synchronized SmsTaskAdapter getSmsResoreTask(Context context, List<Boolean> selectedConversation, List<SmsConversation> conversations) {
        if (hasNewTask(restoreTask)) {
            // As with backup, a cached restore task keeps the selection it was built with.
            restoreTask = new SmsRestoreTask(context, selectedConversation, conversations);
        }
        return restoreTask;
    }
    
    @Override
	public synchronized ProgressableTask startRestore(final Context context, final ProgressListener progressListener,
			final List<Boolean> selectedConversations, List<SmsConversation> conversations) {
		final SmsTaskAdapter task = getSmsResoreTask(context, selectedConversations, conversations);
		task.setProgressListener(progressListener);
		if (task.getProgressStatus() == 0 && task != startedRestoreTask) {
			startedRestoreTask = task;
			Thread taskThread=new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						WakeLockUtil.acquireWakeLock(context);
						task.start();
					} finally {
						WakeLockUtil.releaseWakeLock();
						synchronized (NetSmsManagerImpl.this) {
							if (startedRestoreTask == task) {
								startedRestoreTask = null;
							}
						}
					}
				}
			});
			taskThread.start();
		}
		return task;
	}
    
}
