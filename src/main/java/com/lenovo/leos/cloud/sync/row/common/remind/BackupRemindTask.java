package com.lenovo.leos.cloud.sync.row.common.remind;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.row.common.remind.service.BackupRemindManager;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;

/**
 * Holds a BackupRemindManager built from the same context at construction.
 */
public class BackupRemindTask {
	private Context context;
	private BackupRemindManager backupRemind = null;
	public BackupRemindTask(Context context) {
		this.context = context;
		backupRemind = new BackupRemindManager(context);
	}
	
	/**
	 * Increases the background task count only when background data is enabled; otherwise nothing
	 * happens.
	 */
	public void start() {
		boolean enable = BackgroundDataTools.isEnable(context);
		if (enable) {
			ApplicationUtil.increaseBackgroundTask();
		}
	}
}
