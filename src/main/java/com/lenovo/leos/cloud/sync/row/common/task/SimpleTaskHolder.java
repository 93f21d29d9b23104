/*
 * Adds finish handling: builds a TaskInfo from the finish bundle with the current module id and
 * task type, and saves a user log when one is built. It then calls the cancel or finish tracking
 * hook and reloads module data.
 */
package com.lenovo.leos.cloud.sync.row.common.task;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.row.common.util.OperateLogTools;

public abstract class SimpleTaskHolder extends ParentTaskHolderAbs{
	
	@Override
	protected void trackFinishAction(Bundle bundle) {
		TaskInfo taskInfo = recordOperateLog(bundle);
		
		// A TaskInfo result of 1 counts as a cancel here.
		if (taskInfo.result == 1) {
			trackTaskCancelAction();
		} else {
			trackTaskFinishAction();
		}
		reloadModuleData();
	}

	protected abstract void reloadModuleData();

	protected TaskInfo recordOperateLog(Bundle bundle) {
		TaskInfo taskInfo = TaskInfoBuilder.build(bundle, taskStatus.module_id, taskStatus.taskType);
		UserLog userLog = Messagebuilder.
				newMessageBuilder(context).
				buildUserLog(taskInfo, bundle);
		
		if (userLog != null) {
			OperateLogTools.save(context, userLog); // 记录统计数据
		}
		return taskInfo;
	}
	protected abstract void trackTaskCancelAction();

	protected abstract void trackTaskFinishAction();
}
