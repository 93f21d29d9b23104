/*
 * Base for contact managers that run a backup or restore task on its own background thread.
 * Subclasses supply the task objects. startBackup and startRestore are synchronized on the manager
 * and rebind the caller's progress listener. They launch a thread only for a task whose progress
 * status is 0 and that is not already recorded as started. Each thread holds a wake lock while the
 * task runs and clears the started marker when done.
 */
package com.lenovo.leos.cloud.sync.row.contact.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.task.manager.OperateManager;
import com.lenovo.leos.cloud.sync.row.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.row.contact.task.ContactTaskAdapter;

public abstract class ContactManager implements OperateManager {
	
	protected ContactTaskAdapter restoreTask;
	protected ContactTaskAdapter backupTask;
	/**
	 * The task currently launched in each direction, guarded by the manager's monitor, so repeated
	 * start calls spawn no second thread for it.
	 */
	private ContactTaskAdapter startedBackupTask;
	private ContactTaskAdapter startedRestoreTask;
	
	@Override
	public synchronized ProgressableTask startBackup(final Context context, ProgressListener progressListener) {
		final ContactTaskAdapter task = getContactBackupTask(context);
		// Replaced even when the task is already running, so a later caller takes over progress
		// reporting.
		task.setProgressListener(progressListener);
		if (task.getProgressStatus() == 0 && task != startedBackupTask) {//表明任务完全没有启动过
			startedBackupTask = task;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						WakeLockUtil.acquireWakeLock(context);
						task.start();
					} finally {
						// Released in finally so the lock is dropped even if start throws.
						WakeLockUtil.releaseWakeLock();
						synchronized (ContactManager.this) {
							// Cleared only if still the same task, so a newer task recorded
							// meanwhile keeps its marker.
							if (startedBackupTask == task) {
								startedBackupTask = null;
							}
						}
					}
				}}, "Contact#Backup");
			// The task receives its thread before the thread starts.
			task.setTaskThread(thread);
			thread.start();
		}
		return task;
	}
	
	@Override
	public synchronized ProgressableTask startRestore(final Context context, ProgressListener progressListener) {
		final ContactTaskAdapter task = getContactRestoreTask(context);
		task.setProgressListener(progressListener);
		if (task.getProgressStatus() == 0 && task != startedRestoreTask) {//表明任务完全没有启动过
			startedRestoreTask = task;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						WakeLockUtil.acquireWakeLock(context);
						task.start();
					} finally {
						WakeLockUtil.releaseWakeLock();
						synchronized (ContactManager.this) {
							if (startedRestoreTask == task) {
								startedRestoreTask = null;
							}
						}
					}
				}}, "Contact#Restore");
			task.setTaskThread(thread);
			thread.start();
		}
		return task;
	}
	
	public abstract ProgressableTask checkPrepareBackupData(final Context context, final ProgressListener progressListener);
	
	public abstract ProgressableTask checkPrepareRestoreData(final Context context, final ProgressListener progressListener);
	
	protected boolean hasNewTask(ContactTaskAdapter task) {
		// True when no task exists, the current one is cancelled, or its progress status equals
		// 10000.
		return task == null || task.isCancelled() || task.getProgressStatus() == 10000;
	}
	
	public abstract ContactTaskAdapter getContactRestoreTask(Context context);
	
	public abstract ContactTaskAdapter getContactBackupTask(Context context);
	
	public abstract ProgressableTask checkBackupData(Context context, final ProgressListener progressListener);
	
}
