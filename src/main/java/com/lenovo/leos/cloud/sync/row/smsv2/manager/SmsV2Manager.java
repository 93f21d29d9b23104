/*
 * Base for SMS backup and restore managers: subclasses decide which task object to hand out, and
 * the two-argument start methods attach the caller's listener and launch the task on a new thread.
 * Asking again while a task is running returns that same task with the new listener and does not
 * start it a second time.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.row.common.task.manager.OperateManager;
import com.lenovo.leos.cloud.sync.row.smsv2.task.SmsTaskAbs;

public abstract class SmsV2Manager implements OperateManager {

	protected SmsTaskAbs backupTask;
	protected SmsTaskAbs restoreTask;

	public abstract SmsTaskAbs getSmsBackupTask(Context context);

	public abstract SmsTaskAbs getSmsRestoreTask(Context context);

	public abstract ProgressableTask startBackup(Context context,
			ProgressListener progressListener, Object[] params);

	public abstract ProgressableTask startRestore(Context context,
			ProgressListener progressListener, Object[] params);

	@Override
	public ProgressableTask startBackup(final Context context,
			final ProgressListener progressListener) {
		final SmsTaskAbs task = getSmsBackupTask(context);
		task.setProgressListener(progressListener);
		if (task.getProgressStatus() == 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					task.start();
				}
			}).start();
		}
		return task;
	}

	@Override
	public ProgressableTask startRestore(final Context context,
			final ProgressListener progressListener) {
		final SmsTaskAbs task = getSmsRestoreTask(context);
		task.setProgressListener(progressListener);
		if (task.getProgressStatus() == 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					task.start();
				}
			}).start();
		}
		return task;
	}

	/**
	 * True when there is no task, it was cancelled, or its progress status is exactly 10000;
	 * subclasses then build a fresh task and otherwise reuse the current one.
	 */
	protected boolean hasNewTask(TaskAdapter task) {
		return (task == null || task.isCancelled() || task.getProgressStatus() == 10000);
	}
}
