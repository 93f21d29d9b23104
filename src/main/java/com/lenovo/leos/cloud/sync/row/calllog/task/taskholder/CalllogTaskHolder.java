/*
 * Plugs call logs into the shared task holder. It names the module and starts backup or restore
 * through the network call-log manager singleton, passing the holder's own progressListener. It
 * records a user-action event right after each start, picks the cancel and finish event names from
 * taskStatus.taskType, and refreshes the call-log statistics in reloadModuleData.
 */
package com.lenovo.leos.cloud.sync.row.calllog.task.taskholder;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.calllog.manager.impl.NetCalllogManagerImpl;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;

public class CalllogTaskHolder extends SimpleTaskHolder{
	
	@Override
	protected String getTaskModule() {
		return "calllog";
	}
	
	@Override
	public int getTaskModuleId() {
		return 2;
	}

	@Override
	protected ProgressableTask onStartBackupTask(Context context,Object... params) {
		// The task is created before the event is recorded, so if startBackup throws, no backup
		// click is tracked.
		ProgressableTask task = NetCalllogManagerImpl.getInstance().startBackup(context, this.progressListener);
		ReaperUtil.trackUserAction("calllogBackupBtn", "calllogMain");
		return task;
	}

	@Override
	protected ProgressableTask onStartRestoreTask(Context context,Object... params) {
		ProgressableTask task = NetCalllogManagerImpl.getInstance().startRestore(context, this.progressListener);
		ReaperUtil.trackUserAction("calllogRestoreBtn", "calllogMain");
		return task;
	}

	@Override
	protected ProgressListener getActivtiyListener(Object... params) {
		// Callers must pass the activity's ProgressListener first; an empty params array throws,
		// and so does another type in that slot.
		return (ProgressListener) params[0];
	}

	@Override
	protected void trackTaskCancelAction() {
		// 1 = 备份任务
		if(this.taskStatus.taskType==1){
			ReaperUtil.trackUserAction("calllogBackupCancel", "calllogMain");
		}else{
			// Every taskType other than 1 lands here, not only restore.
			ReaperUtil.trackUserAction("calllogRestoreCancel", "calllogMain");
		}
	}

	@Override
	protected void trackTaskFinishAction() {
		if(this.taskStatus.taskType==1){
			ReaperUtil.trackUserAction("calllogBackupFinish", "calllogMain");
		}else{
			ReaperUtil.trackUserAction("calllogRestoreFinish", "calllogMain");
		}
	}

	@Override
	protected void reloadModuleData() {
		// context is not a parameter here; it is inherited from SimpleTaskHolder.
		StatisticsInfoDataSource.getInstance(context).reloadCalllogData();
	}

}
