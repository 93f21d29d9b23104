/*
 * Single shared manager whose synchronized getters hand out the current backup or restore task and
 * replace it only when hasNewTask allows. The variants with params pick the task type from an
 * Integer mode in params[1] and its input from params[2]. They then run the task on a new thread
 * while holding a wake lock. Because the instance is shared, concurrent callers asking for the
 * same kind of task receive the same object.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.manager.impl;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.smsv2.helper.SmsChooseResult;
import com.lenovo.leos.cloud.sync.row.smsv2.manager.SmsV2Manager;
import com.lenovo.leos.cloud.sync.row.smsv2.task.SmsBackupContactTask;
import com.lenovo.leos.cloud.sync.row.smsv2.task.SmsBackupTimeKeywordTask;
import com.lenovo.leos.cloud.sync.row.smsv2.task.SmsRestoreTask;
import com.lenovo.leos.cloud.sync.row.smsv2.task.SmsRestoreTimeKeywordTask;
import com.lenovo.leos.cloud.sync.row.smsv2.task.SmsTaskAbs;

import java.util.List;

public final class NetV2SmsManagerImpl extends SmsV2Manager {
	/**
	 * Created eagerly at class load; the private constructor leaves getInstance as the only way to
	 * reach it.
	 */
	private static final SmsV2Manager SMS_MANAGER = new NetV2SmsManagerImpl();

	private NetV2SmsManagerImpl() {
	}

	public static SmsV2Manager getInstance() {
		return SMS_MANAGER;
	}

	@Override
	public synchronized SmsTaskAbs getSmsBackupTask(Context context) {
		// Without params, a backup task is built from the context alone, with no conversation
		// list.
		if (hasNewTask(backupTask)) {
			backupTask = new SmsBackupContactTask(context);
		}
		return backupTask;
	}

	@Override
	public synchronized SmsTaskAbs getSmsRestoreTask(Context context) {
		if (hasNewTask(restoreTask)) {
			restoreTask = new SmsRestoreTask(context);
		}
		return restoreTask;
	}

	@Override
	public ProgressableTask startBackup(final Context context,
			final ProgressListener progressListener, Object[] params) {
		final SmsTaskAbs task = getSmsBackupTask(context, params);
		task.setProgressListener(progressListener);
		if (task.getProgressStatus() == 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The wake lock is held only while start() runs and is released even if it
						// throws; exceptions are not caught here, unlike in the restore thread.
						WakeLockUtil.acquireWakeLock(context);
						task.start();
					}finally{
						WakeLockUtil.releaseWakeLock();
					}
				}
			}).start();
		}
		return task;
	}

	private synchronized SmsTaskAbs getSmsBackupTask(Context context, Object[] params) {
		if (hasNewTask(backupTask)) {
			// params[0] is not read. Mode 1 expects a List of SmsConversation in params[2], modes
			// 2 and 3 both expect an SmsChooseResult, and any other mode leaves backupTask as it
			// was.
			int mode = (Integer) params[1];
			switch (mode) {
			case 1:
				@SuppressWarnings("unchecked")
				List<SmsConversation> smsConversations = (List<SmsConversation>) params[2];
				backupTask = new SmsBackupContactTask(context,
						smsConversations);
				break;
			case 2:
			case 3:
				SmsChooseResult smsChooser = (SmsChooseResult) params[2];
				backupTask = new SmsBackupTimeKeywordTask(context,
						smsChooser);
				break;
			}
		}
		return backupTask;
	}

	@Override
	public ProgressableTask startRestore(final Context context,
			final ProgressListener progressListener, Object[] params) {
		final SmsTaskAbs task = getSmsResoreTask(context, params);
		task.setProgressListener(progressListener);
		if (task.getProgressStatus() == 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Elapsed time is logged on both paths; an exception from start() is logged
					// and swallowed, and the finally block still releases the wake lock.
					long starttime = System.currentTimeMillis();
					Log.d("butnet", "task " + task + " start " + starttime);
					try {
						WakeLockUtil.acquireWakeLock(context);
						task.start();
					}catch (Exception e) {
						Log.d("butnet", "task " + task + " finish use "+(System.currentTimeMillis()-starttime) + " exception",e);
					} finally{
						WakeLockUtil.releaseWakeLock();
						Log.d("butnet", "task " + task + " finish use "+(System.currentTimeMillis()-starttime));
					}
				}
			}).start();
		}
		return task;
	}

	private synchronized SmsTaskAbs getSmsResoreTask(Context context, Object[] params) {
		if (hasNewTask(restoreTask)) {
			// Same mode mapping as the backup getter, but it builds restore tasks; a running
			// restore is reused whatever the new params are.
			int mode = (Integer) params[1];
			switch (mode) {
			case 1:
				@SuppressWarnings("unchecked")
				List<SmsConversation> smsConversations = (List<SmsConversation>) params[2];
				restoreTask = new SmsRestoreTask(context, smsConversations);
				break;
			case 2:
			case 3:
				SmsChooseResult smsChooser = (SmsChooseResult) params[2];
				restoreTask = new SmsRestoreTimeKeywordTask(context, smsChooser);
				break;
			}
		}
		return restoreTask;
	}
}
