/*
 * Process-wide singleton that supplies network backup and restore tasks to the base manager. It
 * reuses the current task of each kind until that task is cancelled or reaches status 10000, then
 * builds a fresh one with the given context. Both getters are synchronized on the singleton, so
 * concurrent callers see a single current task per kind.
 */
package com.lenovo.leos.cloud.sync.row.app.data.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.app.data.manager.AppdataManager;
import com.lenovo.leos.cloud.sync.row.app.data.task.AppdataNetBackupTask;
import com.lenovo.leos.cloud.sync.row.app.data.task.AppdataNetRestoreTask;
import com.lenovo.leos.cloud.sync.row.app.data.task.AppdataTaskAdapter;

public class NetAppdataManagerImpl extends AppdataManager {

	private static final NetAppdataManagerImpl appManager = new NetAppdataManagerImpl();

	private NetAppdataManagerImpl() {
	}

	public static NetAppdataManagerImpl getInstance() {
		return appManager;
	}

	@Override
	public synchronized AppdataTaskAdapter getAppdataBackupTask(Context context) {
		if (backupTask != null){ 
			// A task still in progress, or one stopped at any status other than 10000, is returned
			// unchanged and keeps the context it was built with.
			if(backupTask.isCancelled() || backupTask.getProgressStatus() == 10000){
				backupTask = new AppdataNetBackupTask(context);
			}
		}
		else {
			backupTask = new AppdataNetBackupTask(context);
		}

		return backupTask;
	}

	@Override
	public synchronized AppdataTaskAdapter getAppdataRestoreTask(Context context) {
		if (restoreTask != null) {
			// Same reuse rule as the backup getter: only a cancelled task or one at status 10000
			// is replaced.
			if (restoreTask.isCancelled() || restoreTask.getProgressStatus() == 10000 ){
				restoreTask = new AppdataNetRestoreTask(context);
			}
		}
		else {
			restoreTask = new AppdataNetRestoreTask(context);
		}

		return restoreTask;
	}
}
