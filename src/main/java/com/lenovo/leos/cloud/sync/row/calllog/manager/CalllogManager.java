/*
 * Runs call-log backup and restore tasks, each on its own named thread that holds a wake lock
 * while the task runs. Subclasses supply the task objects. startBackup and startRestore fetch the
 * task, attach the listener, and launch it only if it has not started yet. The startedBackupTask
 * and startedRestoreTask slots are guarded by the manager's monitor. Each is set when a thread is
 * launched and cleared by that thread when its task ends. hasNewTask lets subclasses decide when a
 * cached task may be replaced.
 */
package com.lenovo.leos.cloud.sync.row.calllog.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.calllog.task.CalllogTaskAdapter;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.task.manager.OperateManager;
import com.lenovo.leos.cloud.sync.row.common.util.WakeLockUtil;

/**
 * 通话记录 任务管理器
 *
 */
public abstract class CalllogManager implements OperateManager {
	
	/**
	 * Cached by subclasses and reused until hasNewTask allows a replacement.
	 */
	protected CalllogTaskAdapter backupTask;
	protected CalllogTaskAdapter restoreTask;
	/**
	 * Task currently launched; read and written only while holding this manager's lock.
	 */
	private CalllogTaskAdapter startedBackupTask;
	private CalllogTaskAdapter startedRestoreTask;
	
	@Override
	public synchronized ProgressableTask startBackup(final Context context,ProgressListener progressListener) {
		
		final CalllogTaskAdapter task=getCalllogBackupTask(context);
		task.setProgressListener(progressListener);
		// Only a task with status 0 that is not already launched gets a thread. A repeat call
		// while it runs returns the same task and starts no second thread, though the new listener
		// is still attached.
		if(task.getProgressStatus()==0 && task!=startedBackupTask){
			startedBackupTask=task;
			Thread thread=new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 获取唤醒锁
						WakeLockUtil.acquireWakeLock(context);
						
						// start() runs on this worker thread; the finally block releases the wake
						// lock even if it throws.
						task.start();
					} finally {
						// 释放唤醒锁
						WakeLockUtil.releaseWakeLock();
						// Clears the slot only if it still holds this task, so a newer launched
						// task is not forgotten.
						synchronized (CalllogManager.this) {
							if (startedBackupTask == task) {
								startedBackupTask = null;
							}
						}
					}
				}
			},"CallLog#Backup");
			// The task is given its thread before the thread starts.
			task.setTaskThread(thread);
			thread.start();
		}
		return task;
	}

	@Override
	public synchronized ProgressableTask startRestore(final Context context,ProgressListener progressListener) {
		final CalllogTaskAdapter task=getCalllogRestoreTask(context);
		task.setProgressListener(progressListener);
		// Same guard as backup but with its own slot, so one backup and one restore can run at
		// once.
		if(task.getProgressStatus()==0 && task!=startedRestoreTask){
			startedRestoreTask=task;
			Thread thread=new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 获取唤醒锁
						WakeLockUtil.acquireWakeLock(context);
						
						task.start();
					} finally {
						// 释放唤醒锁
						WakeLockUtil.releaseWakeLock();
						synchronized (CalllogManager.this) {
							if (startedRestoreTask == task) {
								startedRestoreTask = null;
							}
						}
					}
				}
			},"CallLog#Restore");
			task.setTaskThread(thread);
			thread.start();
		}
		return task;
	}
	/**
	 * 当前backupTask/restoreTask已经停止，并且可以开始一个新的任务
	 * @return
	 */
	protected boolean hasNewTask(CalllogTaskAdapter taskAdapter){
		// Status 10000 counts as finished. Example: a cancelled task or one at 10000 is replaced,
		// while one at status 5000 is reused.
		return taskAdapter == null || taskAdapter.isCancelled() || taskAdapter.getProgressStatus() == 10000;
	}
	public abstract CalllogTaskAdapter getCalllogBackupTask(Context context);
	public abstract CalllogTaskAdapter getCalllogRestoreTask(Context context);
}
