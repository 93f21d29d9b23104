/*
 * Keeps the state of one backup or restore task for a SingleTaskActivity: the operation and task
 * type, a step value from TaskRunningKeeper, and a TaskInfo that holds the task, its progress, its
 * message and its checked flag. taskStart copies taskType and operationType into TaskInfo, so both
 * should be set before it is called. Progress reports pass through setTaskProgress and are posted
 * to the activity's UI thread. cancel stops the task on a worker thread. The dialog init methods
 * read the same TaskInfo to fill the progress and result dialogs, and reset returns everything to
 * its initial values.
 */
package com.lenovo.leos.cloud.sync.row.common.activity.taskrel;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.view.LeProgressDialog;
import com.lenovo.leos.cloud.sync.row.common.view.ResultDialog;

public class SingleTaskRunningKeeper implements TaskRunningKeeper {
	
	/**
	 * Only the value 1 is treated as backup; every other value takes the restore branch in
	 * tracking and in title lookup.
	 */
	public int operationType;
	/**
	 * reset sets this to -1, which matches no case, so tracking does nothing and the progress
	 * title is empty until a real type is set.
	 */
	public int taskType;
	public int step = TaskRunningKeeper.STEP_INIT;
	public TaskInfo taskInfo = new TaskInfo();
	/**
	 * Stays null until setActivity is called. setTaskProgress checks for null, but title lookup
	 * and the result dialog use it directly.
	 */
	private SingleTaskActivity activity = null;
	
	public SingleTaskRunningKeeper() {
		// The single task starts out checked, and reset sets the flag again after clearing
		// TaskInfo.
		taskInfo.checked = true;
	}
	
	public void setActivity(SingleTaskActivity activity) {
		this.activity = activity;
	}

	/**
	 * Progress and message are stored in TaskInfo so that a dialog created later can restore them
	 * through initProgressDialog. The activity receives msg as given, which may be null, while
	 * TaskInfo stores "" in its place.
	 */
	public void setTaskProgress(final int progress, final String msg) {
		Log.d("single-task", "progress: "+progress);
		taskInfo.progress = progress;
		taskInfo.message = (msg == null ? "" : msg);
		if (activity != null) {
			// The caller may be a task thread, so the UI change is posted to the activity's UI
			// thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.changeProgress(progress, msg);
				}
			});
		}
	}

	// task types: 0 contacts, 1 sms, 2 call logs, 6 mms; operation type 1 is backup
	private void trackTaskStartAction() {
		switch (taskType) {
			case 0:
				if(operationType == 1)
					ReaperUtil.trackUserAction("contactBackupStart", "contactMain");
				else
					ReaperUtil.trackUserAction("contactRestoreStart", "contactMain");
				break;
			case 1:
				if(operationType == 1)
					ReaperUtil.trackUserAction("smsBackupStart", "smsBackupSelect");
				else
					ReaperUtil.trackUserAction("smsRestoreStart", "smsRestoreSelect");
				break;
			case 2:
				if(operationType == 1)
					ReaperUtil.trackUserAction("calllogBackupBtn", "materialMain");
				else
					ReaperUtil.trackUserAction("calllogRestoreBtn", "materialMain");
				break;
			case 6:
				if(operationType == 1)
					ReaperUtil.trackUserAction("mmsBackupStart", "mmsBackupSelect");
				else
					ReaperUtil.trackUserAction("mmsRestoreStart", "mmsRestoreSelect");
				break;
		}
	}
	
	/**
	 * Sends the cancel event that matches the start event for the same type pair. A taskType
	 * outside 0, 1, 2 and 6 sends nothing.
	 */
	private void trackTaskCancelAction() {
		switch (taskType) {
			case 0:
				if(operationType == 1)
					ReaperUtil.trackUserAction("contactBackupCancel", "contactMain");
				else
					ReaperUtil.trackUserAction("contactRestoreCancel", "contactMain");
				break;
			case 1:
				if(operationType == 1)
					ReaperUtil.trackUserAction("smsBackupCancel", "smsBackupSelect");
				else
					ReaperUtil.trackUserAction("smsRestoreCancel", "smsRestoreSelect");
				break;
			case 2:
				if(operationType == 1)
					ReaperUtil.trackUserAction("calllogBackupCancel", "materialMain");
				else
					ReaperUtil.trackUserAction("calllogRestoreCancel", "materialMain");
				break;
			case 6:
				if(operationType == 1)
					ReaperUtil.trackUserAction("mmsBackupCancel", "mmsBackupSelect");
				else
					ReaperUtil.trackUserAction("mmsRestoreCancel", "mmsRestoreSelect");
				break;
		}
	}
	
	public void taskFinish(Bundle rs) {
	}

	/**
	 * The parameter hides the field. Only contacts, sms and call logs have cached statistics to
	 * reload; type 6 and any other value reload nothing.
	 */
	private void reloadStatisticData(int taskType){
		StatisticsInfoDataSource dataSource = StatisticsInfoDataSource
				.getInstance(activity);
		switch (taskType) {
		case 0:
			dataSource.reloadContactData();
			break;
		case 1:
			dataSource.reloadSmsData();
			break;
		case 2:
			dataSource.reloadCalllogData();
			break;
		}

	}

	public void startTask(SingleTaskActivity singleTaskActivity) {
		
	}

	public void taskStart(ProgressableTask task) {
		// The start event is tracked even when task is null.
		trackTaskStartAction();
		taskInfo.task = task;
		// A null task leaves isRuning false and step unchanged. For example, taskStart(null) right
		// after reset keeps step at STEP_INIT.
		taskInfo.isRuning = task != null;
		taskInfo.taskType = taskType;
		taskInfo.operationType = operationType;
		if (taskInfo.isRuning) 
			step = STEP_RUNNING;
	}

	public void reset() {
		taskInfo.clear();
		taskInfo.checked = true;
		this.operationType = 0;
		this.taskType = -1;
		this.step = STEP_INIT;
	}

	/**
	 * isRuning is set only in taskStart; this class never sets it back to false, except through
	 * reset clearing TaskInfo.
	 */
	public boolean hasRuningTask() {
		return taskInfo.isRuning;
	}
	
	/**
	 * Means no task has been assigned, whether or not one ever ran.
	 */
	public boolean isInitStatus () {
		return taskInfo.task == null;
	}

	public int cancel() {
		// Only a running task moves to STEP_CANCELLING; any other step is returned unchanged, but
		// the cancel event is still tracked.
		if (step == STEP_RUNNING) {
			step = STEP_CANCELLING;
		} 
		trackTaskCancelAction();
		// task.cancel() runs on its own thread so the caller does not block. The returned step
		// therefore reflects the state before the task has actually stopped.
		new Thread("OnekeyTaskRunningKeeper.cancel") {
			public void run() {
				if (taskInfo.task != null) {
					taskInfo.task.cancel();
				}
			};
		}.start();
		
		return step;
	}

	@Override
	public int getStep() {
		return step;
	}

	/**
	 * The dialog is made non-cancelable and is filled from stored TaskInfo values, so a recreated
	 * dialog shows the latest progress, message and title.
	 */
	public void initProgressDialog(LeProgressDialog dlg) {
		dlg.setCancelable(false);
		dlg.changeProgress(taskInfo.progress, true);
		dlg.setMessage(getProgressDialogMessage());
		dlg.setTitle(getProgressDialogTitile());
	}

	private String getProgressDialogMessage() {
		if (TextUtils.isEmpty(taskInfo.message)) return "";
		return taskInfo.message;
	}

	/**
	 * Example: taskType 6 with operationType 2 gives R.string.regain_mms. An unknown type returns
	 * "" without touching the activity.
	 */
	private String getProgressDialogTitile() {
		boolean isBackup = (operationType == 1);
		int id;
		switch (taskType) {
			case 0:
				id = isBackup ? R.string.backup_contact : R.string.regain_contact;
				break;
			case 1:
				id = isBackup ? R.string.backup_sms : R.string.regain_sms;
				break;
			case 2:
				id = isBackup ? R.string.backup_calllog : R.string.regain_calllog;
				break;
			case 6:
				id = isBackup ? R.string.backup_mms : R.string.regain_mms;
				break;
			default:
				return "";
		}
		return activity.getString(id);
	}
	
	public void initResultDialog(ResultDialog dlg) {
		// With no task assigned there is nothing to report, so the message is blanked and the
		// title is left as it is.
		if (isInitStatus()) {
			dlg.setMessage("");
			return;
		}
		Messagebuilder builder = Messagebuilder
				.newMessageBuilder(activity);
		String strMsg = builder.buildResultMessage(taskInfo);
		String strTitle = builder.buildResultTitle(taskInfo);
		// A built title or message replaces the dialog's text only when it is non-empty; otherwise
		// the dialog keeps what it already shows.
		if (!TextUtils.isEmpty(strTitle)) {
			dlg.setTitle(strTitle);
		}
		if (!TextUtils.isEmpty(strMsg)) {
			dlg.setMessage(strMsg);
		}
	}

	@Override
	public boolean isTaskChecked(int taskType) {
		return taskInfo.checked;
	}

}
