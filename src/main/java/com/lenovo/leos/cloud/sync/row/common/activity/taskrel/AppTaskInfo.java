/*
 * Subclass of TaskInfo for the app module; it adds a public list of local apps and passes the
 * constructor arguments straight to TaskInfo.
 */
package com.lenovo.leos.cloud.sync.row.common.activity.taskrel;

import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;

import java.util.List;

public class AppTaskInfo extends TaskInfo {

	public List<LocalAppInfo> appList;

	public AppTaskInfo(int taskTypeApp) {
		super(taskTypeApp);
	}

	public AppTaskInfo(int taskType, int titleRes) {
		super(taskType, titleRes);
	}
}
