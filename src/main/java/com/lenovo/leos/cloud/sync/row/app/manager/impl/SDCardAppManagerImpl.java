/*
 * Singleton that supplies SD-card app backup and restore tasks, configured through static fields
 * that getInstance overwrites on every call. The stored values reach a task only when a new one is
 * built. That happens when the previous task is null, cancelled or at status 10000. Otherwise the
 * reused task keeps its earlier time, file name and list.
 */
package com.lenovo.leos.cloud.sync.row.app.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.manager.AppManager;
import com.lenovo.leos.cloud.sync.row.app.task.AppSDcardBackupTask;
import com.lenovo.leos.cloud.sync.row.app.task.AppSDcardRestoreTask;
import com.lenovo.leos.cloud.sync.row.app.task.AppTaskAdapter;

import java.util.List;

public class SDCardAppManagerImpl extends AppManager {
	private static final SDCardAppManagerImpl appManager = new SDCardAppManagerImpl();
	private static long curTime;
	private static String fileName = null;
	private static List<AppInfo> appInfos;

	private SDCardAppManagerImpl() {

	}

	/**
	 * All three statics are set before returning, so the last caller's values apply to every
	 * holder of the shared instance.
	 */
	public static SDCardAppManagerImpl getInstance(long curTime, String fileName, List<AppInfo> appInfos) {
		SDCardAppManagerImpl.curTime = curTime;
		SDCardAppManagerImpl.fileName = fileName;
		SDCardAppManagerImpl.appInfos = appInfos;
		return appManager;
	}

	@Override
	public synchronized AppTaskAdapter getAppBackupTask(Context context) {
		if (backupTask == null || backupTask.isCancelled() || backupTask.getProgressStatus() == 10000) {
			// Backup takes curTime and the list but not fileName.
			backupTask = new AppSDcardBackupTask(context, curTime, appInfos);
		}
		return backupTask;

	}

	@Override
	public synchronized AppTaskAdapter getAppRestoreTask(Context context) {
		if (restoreTask == null || restoreTask.isCancelled() || restoreTask.getProgressStatus() == 10000) {
			// Restore takes fileName and the list but not curTime.
			restoreTask = new AppSDcardRestoreTask(context, fileName, appInfos);
		}
		return restoreTask;
	}
}
