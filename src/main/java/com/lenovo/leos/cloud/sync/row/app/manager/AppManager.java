/*
 * Shared start logic for app backup and restore. A subclass supplies the task object, and this
 * class attaches the progress listener to it. Only when the task's progress status is 0 does it
 * run task.start() on a new named thread, which it registers with the task. Otherwise the existing
 * task is returned as is, so a caller joining a task already under way just swaps in its listener.
 */
package com.lenovo.leos.cloud.sync.row.app.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.app.task.AppTaskAdapter;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.task.manager.OperateManager;

public abstract class AppManager implements OperateManager {
	protected AppTaskAdapter backupTask;
	protected AppTaskAdapter restoreTask;
	
	@Override
	public ProgressableTask startBackup(Context context, ProgressListener listener) {
		final AppTaskAdapter task = this.getAppBackupTask(context);
		task.setProgressListener(listener);
		if (task.getProgressStatus() == 0) {
			Thread pthread = new Thread(new Runnable() {

				@Override
				public void run() {
					task.start();
				}
			}, "App#Backup");
			// The thread is handed to the task before it starts, so the task holds it from its
			// first moment of running.
			task.setTaskThread(pthread);
			pthread.start();
		}
		return task;
	}

	@Override
	public ProgressableTask startRestore(Context context, ProgressListener listener) {
		final AppTaskAdapter task = this.getAppRestoreTask(context);
		task.setProgressListener(listener);
		if (task.getProgressStatus() == 0) {
			Thread pthread = new Thread(new Runnable() {

				@Override
				public void run() {
					task.start();
				}
			}, "App#Restore");
			task.setTaskThread(pthread);
			pthread.start();
		}
		return task;
	}
	
	/**
	 * 实现子类获取与AppManager类型对应的BackupTask
	 */
	protected abstract AppTaskAdapter getAppBackupTask(Context context);
	/**
	 * 实现子类获取与AppManager类型对应的RestoreTask
	 */
	protected abstract AppTaskAdapter getAppRestoreTask(Context context);
}
