/*
 * Single shared manager that builds network backup and restore tasks from the given Context. Each
 * getter reuses the cached task while hasNewTask says it is still current.
 */
package com.lenovo.leos.cloud.sync.row.calllog.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.calllog.manager.CalllogManager;
import com.lenovo.leos.cloud.sync.row.calllog.task.CalllogBackupTask;
import com.lenovo.leos.cloud.sync.row.calllog.task.CalllogRestoreTask;
import com.lenovo.leos.cloud.sync.row.calllog.task.CalllogTaskAdapter;

/**
 * 通话记录 任务管理器
 *
 */
public class NetCalllogManagerImpl extends CalllogManager {
	/**
	 * Created eagerly; the private constructor leaves this as the only instance.
	 */
	private static final CalllogManager calllogManager = new NetCalllogManagerImpl();

	private NetCalllogManagerImpl() {
	}

	public static CalllogManager getInstance() {
		return calllogManager;
	}

	@Override
	public synchronized CalllogTaskAdapter getCalllogBackupTask(Context context) {
		// The context is used only when a new task is built; a reused task keeps the one it was
		// built with.
		if (hasNewTask(backupTask)) {
			backupTask = new CalllogBackupTask(context);
		}
		return backupTask;
	}

	@Override
	public synchronized CalllogTaskAdapter getCalllogRestoreTask(Context context) {
		if (hasNewTask(restoreTask)) {
			restoreTask = new CalllogRestoreTask(context);
		}
		
		return restoreTask;
	}
}
