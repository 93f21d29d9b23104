package com.lenovo.leos.cloud.sync.row.common.task.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;

/**
 * OperateManager
 */
public interface OperateManager {
	
	/**
	 * startBackup(启动备份任务)
	 */
	public ProgressableTask startBackup(Context context, ProgressListener listener);
	
	/**
	 * startRestore(启动恢复任务)
	 */
	public ProgressableTask startRestore(Context context, ProgressListener listener);
}
