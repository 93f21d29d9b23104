/*
 * Picks at most one backup reminder and opens it as an activity, doing the work off the caller's
 * thread. start first checks whether background data is enabled, registers a background task, then
 * runs the BackupRemindManager checks in a fixed order on a new thread. The first check that
 * passes decides the reminder type, and only then is the notify flag set and the intent launched.
 * The task registration is always released at the end of the thread, whether or not a reminder was
 * shown or an exception was caught.
 */
package com.lenovo.leos.cloud.sync.row.common.remind;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.row.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.row.common.remind.service.BackupRemindManager;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;

public class BackupRemindTask {
	private Context context;
	private BackupRemindManager backupRemind = null;
	public BackupRemindTask(Context context) {
		this.context = context;
		// One manager is built per task and reused by the worker thread; its checkers come from
		// CheckFactory.
		backupRemind = new BackupRemindManager(context);
	}
	
	/**
	 * Only when background data is enabled: on its own thread, shows the first reminder that
	 * applies (never backed up, new version, contacts changed, SMS changed) in NotifyAcitvity.
	 */
	public void start() {
		boolean enable = BackgroundDataTools.isEnable(context);
		if (enable) {
			// Registered before the thread starts and balanced by decreaseBackgroundTask at the
			// end of run, so the count stays paired for each started thread.
			ApplicationUtil.increaseBackgroundTask();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// -1 means no check passed; because the checks are chained with else-if, a
						// later check runs only when every earlier one returned false.
						int type = -1;
						if (backupRemind.checkForNeverBackup()) {
							type = BackupRemindManager.NEVER_CHECK;
						} else if (backupRemind.checkForNewVersion()) {
							type = BackupRemindManager.NEW_VERSION_CHECK;
						} else if (backupRemind.checkForContactBackup()) {
							type = BackupRemindManager.CONTACT_CHECK;
						} else if (backupRemind.checkForSmsBackup()) {
							type = BackupRemindManager.SMS_CHECK;
						}
						if (type != -1) {
							// The notify flag is set just before launching, and only when a
							// reminder will actually be shown.
							AppInitWork.getInstance(context).setNotifyRuning(true);
							context.startActivity(backupRemind.buildIntent(type));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Outside the try block so the background task count is released even when a
					// check or startActivity throws and the exception is caught above.
					ApplicationUtil.decreaseBackgroundTask(context);
				}
			}).start();
		}
	}
}
