/*
 * Single shared manager whose tasks are built from a time and a file name passed to getInstance.
 * The backup task gets the time and the restore task gets the file name. Cached tasks are reused
 * until hasNewTask allows new ones.
 */
package com.lenovo.leos.cloud.sync.row.calllog.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.calllog.manager.CalllogManager;
import com.lenovo.leos.cloud.sync.row.calllog.task.CalllogTaskAdapter;
import com.lenovo.leos.cloud.sync.row.calllog.task.CallogSDcardBackupTask;
import com.lenovo.leos.cloud.sync.row.calllog.task.CallogSDcardRetoreTask;

/**
 * 通话记录 任务管理器
 *
 */
public class SDCardCalllogManagerImpl extends CalllogManager {
	private static final CalllogManager calllogManager = new SDCardCalllogManagerImpl();
	/**
	 * Static values shared by every caller, read only when a new task is built.
	 */
	private static long curTime;
	private static String fileName=null;

	private SDCardCalllogManagerImpl() {
	}

	/**
	 * Each call overwrites both values, so it must carry the wanted ones before a task is created.
	 * A task already cached keeps the values it was built with.
	 */
	public static CalllogManager getInstance(long time,String fileName2) {
		curTime=time;
		fileName=fileName2;
		return calllogManager;
	}

	@Override
	public synchronized CalllogTaskAdapter getCalllogBackupTask(Context context) {
		if (hasNewTask(backupTask)) {
			backupTask = new CallogSDcardBackupTask(context, curTime);
		}
		return backupTask;
	}

	@Override
	public synchronized CalllogTaskAdapter getCalllogRestoreTask(Context context) {
		if (hasNewTask(restoreTask)) {
			restoreTask = new CallogSDcardRetoreTask(context, fileName);
		}
		
		return restoreTask;
	}
}
