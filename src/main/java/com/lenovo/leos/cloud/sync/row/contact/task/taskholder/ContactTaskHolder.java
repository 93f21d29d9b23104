/*
 * Wires the contact module into the shared task holder. Backup and restore tasks are started
 * through the NetContactManagerImpl singleton with the inherited progressListener. Each start,
 * cancel and finish is reported through ReaperUtil.trackUserAction under "contactMain". When a
 * task ends, recordOperateLog turns its result Bundle into a TaskInfo and saves a user log entry
 * when one can be built. Cancel and finish labels depend on taskStatus.taskType: 1 means backup,
 * and any other value is treated as restore.
 */
package com.lenovo.leos.cloud.sync.row.contact.task.taskholder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.row.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.row.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.contact.manager.impl.NetContactManagerImpl;

public class ContactTaskHolder extends SimpleTaskHolder {

	@Override
	protected String getTaskModule() {
		return "contact";
	}

	@Override
	public int getTaskModuleId() {
		return 0;
	}

	@Override
	protected ProgressableTask onStartBackupTask(Context context,
			Object... params) {

		// The params are ignored here, and the start is tracked only after startBackup has
		// returned.
		ProgressableTask progressableTask = NetContactManagerImpl.getInstance()
				.startBackup(context, progressListener);

		ReaperUtil.trackUserAction("contactBackupStart", "contactMain");

		return progressableTask;
	}

	@Override
	protected ProgressableTask onStartRestoreTask(Context context,
			Object... params) {
		ProgressableTask progressableTask = NetContactManagerImpl.getInstance()
				.startRestore(context, progressListener);

		ReaperUtil.trackUserAction("contactRestoreStart", "contactMain");

		return progressableTask;
	}

	@Override
	protected ProgressListener getActivtiyListener(Object... params) {
		// Expects a ProgressListener as the first argument. An empty array throws
		// ArrayIndexOutOfBoundsException, and any other type throws ClassCastException.
		return (ProgressListener) params[0];
	}

	@Override
	protected void trackTaskCancelAction() {
		// task type 1 is a backup task
		if (taskStatus.taskType == 1) {

			ReaperUtil.trackUserAction("contactBackupCancel", "contactMain");

		} else {

			ReaperUtil.trackUserAction("contactRestoreCancel", "contactMain");

		}
	}
	
	@Override
	protected void trackTaskFinishAction() {
		// Same split as for cancel: taskType 1 is backup, and every other value counts as restore.
		if (taskStatus.taskType == 1) {

			ReaperUtil.trackUserAction("contactBackupFinish", "contactMain");

		} else {

			ReaperUtil.trackUserAction("contactRestoreFinish", "contactMain");

		}
	}

	@Override
	protected void reloadModuleData() {

	}

	@Override
	protected TaskInfo recordOperateLog(Bundle resultData) {
		// The TaskInfo is built from the result Bundle plus the current module id and task type.
		// It is returned even when no user log gets saved.
		TaskInfo taskinfo = TaskInfoBuilder.build(resultData,
				taskStatus.module_id, taskStatus.taskType);
		Messagebuilder messagebuilder = Messagebuilder
				.newMessageBuilder(context);
		UserLog userlog = messagebuilder.buildUserLog(taskinfo, resultData);
		// buildUserLog can yield null, and then nothing is written to the operate log.
		if (userlog != null) {
			OperateLogTools.save(context, userlog);
		}
		return taskinfo;
	}

}
