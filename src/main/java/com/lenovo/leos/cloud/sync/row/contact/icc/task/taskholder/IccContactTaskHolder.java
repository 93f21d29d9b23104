/*
 * Runs the SIM contact import. Both the backup and restore entry points start the same import
 * through the IccContactManagerImpl singleton, passing the inherited progress listener. Callers
 * pass the activity's ProgressListener in args[0] and the List<IccContact> in args[1]. The other
 * overrides report the module as contactSim with id 9, track cancel and finish events, reload
 * contact statistics and build the operation log.
 */
package com.lenovo.leos.cloud.sync.row.contact.icc.task.taskholder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.row.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.row.contact.icc.manager.IccContactManagerImpl;

import java.util.List;

/**
 * SIM卡联系人导入TaskHolder
 * */
public class IccContactTaskHolder extends SimpleTaskHolder {

	@Override
	protected String getTaskModule() {
		return "contactSim";
	}

	@Override
	public int getTaskModuleId() {
		return 9;
	}

	@Override
	protected ProgressableTask onStartBackupTask(Context context, Object... args) {
		// args[1] must hold the contacts to import; fewer than two args throws
		// ArrayIndexOutOfBoundsException, and the generic cast is unchecked.
		List<IccContact> iccContacts = (List<IccContact>) args[1];
		ProgressableTask progressableTask = IccContactManagerImpl.getInstance().startImport(context, iccContacts, progressListener);
		ReaperUtil.trackUserAction("simCardImportBtn","contactSim");
		return progressableTask;
	}

	@Override
	protected ProgressableTask onStartRestoreTask(Context context, Object... args) {
		List<IccContact> iccContacts = (List<IccContact>) args[1];
		// Identical to the backup path, so both directions record the same simCardImportBtn
		// action.
		ProgressableTask progressableTask = IccContactManagerImpl.getInstance().startImport(context, iccContacts, progressListener);
		ReaperUtil.trackUserAction("simCardImportBtn","contactSim");
		return progressableTask;
	}

	@Override
	protected ProgressListener getActivtiyListener(Object... args) {
		// args[0] is cast directly, so it must be a ProgressListener.
		return (ProgressListener) args[0];
	}

	@Override
	protected void trackTaskCancelAction() {
		ReaperUtil.trackUserAction("simCardImportCancel","contactSim");
	}

	@Override
	protected void trackTaskFinishAction() {
		ReaperUtil.trackUserAction("simCardImportFinish","contactSim");
	}
	
	@Override
	protected void reloadModuleData() {
		StatisticsInfoDataSource.getInstance(context).reloadContactData();
	}

	@Override
	protected TaskInfo recordOperateLog(Bundle bundle) {
		// The log entry uses the module id and task type from the inherited taskStatus.
		TaskInfo taskInfo = TaskInfoBuilder.build(bundle, taskStatus.module_id, taskStatus.taskType);
		return taskInfo;
	}
	
}
