/*
 * Process-wide singleton that supplies network app backup and restore tasks to AppManager's start
 * methods. Each getter is synchronized and reuses the stored task unless it is null, cancelled or
 * at progress status 10000. In that case a fresh task is built with the given context.
 */
package com.lenovo.leos.cloud.sync.row.app.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.app.manager.AppManager;
import com.lenovo.leos.cloud.sync.row.app.task.AppNetBackupTask;
import com.lenovo.leos.cloud.sync.row.app.task.AppNetRestoreTask;
import com.lenovo.leos.cloud.sync.row.app.task.AppTaskAdapter;

public class NetAppManagerImpl extends AppManager {
	private static final NetAppManagerImpl appManager = new NetAppManagerImpl();

	private NetAppManagerImpl() {
		
	}

	public static NetAppManagerImpl getInstance() {
		return appManager;
	}

	@Override
	public synchronized AppTaskAdapter getAppBackupTask(Context context) {
		// A reused task keeps the context it was first built with, not the one passed now.
		if(backupTask == null || backupTask.isCancelled() || backupTask.getProgressStatus() == 10000){
			backupTask = new AppNetBackupTask(context);
		}
		return backupTask;
	}

	@Override
	public synchronized AppTaskAdapter getAppRestoreTask(Context context) {
		if(restoreTask == null || restoreTask.isCancelled() || restoreTask.getProgressStatus() == 10000){
			restoreTask = new AppNetRestoreTask(context);
		}
		return restoreTask;
	}

}
