/*
 * Runs a one-key backup or restore over four modules: contacts, SMS, call log and apps. Each
 * module has one TaskInfo in a fixed array whose index equals its task type, 0 to 3. A Builder
 * supplies either network or SD card managers. startTasks asks a manager for each checked module
 * and starts a backup when operationType is 1, otherwise a restore, passing a TaskProgressListener
 * bound to that index. The listeners store progress and forward events to activityListener. When
 * the last running task finishes, taskFinish writes operation logs and reports completion. step
 * records the phase: 0 after reset, 1 once a task starts, 2 on cancel and 3 when all are done.
 * setOperationType and setChecked must be called before startTasks.
 */
package com.lenovo.leos.cloud.sync.row.common.activity.taskrel;

import android.app.Activity;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.manager.AppManager;
import com.lenovo.leos.cloud.sync.row.app.manager.impl.SDCardAppManagerImpl;
import com.lenovo.leos.cloud.sync.row.calllog.manager.CalllogManager;
import com.lenovo.leos.cloud.sync.row.calllog.manager.impl.NetCalllogManagerImpl;
import com.lenovo.leos.cloud.sync.row.calllog.manager.impl.SDCardCalllogManagerImpl;
import com.lenovo.leos.cloud.sync.row.common.activity.OnekeyTaskActivity;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.row.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.row.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.row.common.view.OnekeyProgressDialog;
import com.lenovo.leos.cloud.sync.row.common.view.OnekeySelectorDialog;
import com.lenovo.leos.cloud.sync.row.contact.manager.ContactManager;
import com.lenovo.leos.cloud.sync.row.contact.manager.impl.NetContactManagerImpl;
import com.lenovo.leos.cloud.sync.row.contact.manager.impl.SDCardContactManagerImpl;
import com.lenovo.leos.cloud.sync.row.sms.manager.SmsManager;
import com.lenovo.leos.cloud.sync.row.sms.manager.impl.NetSmsManagerImpl;
import com.lenovo.leos.cloud.sync.row.sms.manager.impl.SDCardSmsManagerImpl;

import java.util.List;

public class OnekeyTaskManager implements TaskRunningKeeper {

	public interface Builder {
		public AppManager getAppManager(long verflag, String sdPath, List<AppInfo> appInfos);
		public ContactManager getContactManager(long verflag, String sdPath);
		public SmsManager getSmsManager(long verflag, String sdPath);
		public CalllogManager getCalllogManager(long verflag, String sdPath);
	}
	
	/**
	 * Returns the shared network manager instances for contacts, SMS and call log; the version
	 * flag and path arguments are ignored.
	 */
	public static class NetBuilder implements Builder {
		@Override
		public AppManager getAppManager(long verflag, String sdPath, List<AppInfo> appInfos) {
			return null;
		}
		@Override
		public ContactManager getContactManager(long verflag, String sdPath) {
			return NetContactManagerImpl.getInstance();
		}
		@Override
		public SmsManager getSmsManager(long verflag, String sdPath) {
			return NetSmsManagerImpl.getInstance();
		}
		@Override
		public CalllogManager getCalllogManager(long verflag, String sdPath) {
			return NetCalllogManagerImpl.getInstance();
		}
	}

	/**
	 * Creates SD card managers from the version flag and path, and for apps also from the given
	 * app list.
	 */
	public static class SDCardBuilder implements Builder {
		@Override
		public AppManager getAppManager(long verflag, String sdPath, List<AppInfo> appInfos) {
			return SDCardAppManagerImpl.getInstance(verflag, sdPath, appInfos);
		}
		@Override
		public ContactManager getContactManager(long verflag, String sdPath) {
			return SDCardContactManagerImpl.getInstance(verflag, sdPath);
		}
		@Override
		public SmsManager getSmsManager(long verflag, String sdPath) {
			return SDCardSmsManagerImpl.getInstance(verflag, sdPath);
		}
		@Override
		public CalllogManager getCalllogManager(long verflag, String sdPath) {
			return SDCardCalllogManagerImpl.getInstance(verflag, sdPath);
		}
	}
	
	
	public Builder builder;
	public static final int TASK_TITLE_CONTACT = R.string.contact_text;
	public static final int TASK_TITLE_SMS = R.string.sms_text;
	public static final int TASK_TITLE_CALLLOG = R.string.calllog_text;
	public static final int TASK_TITLE_APP = R.string.app_text;

	private int step = 0;
	/**
	 * Array position equals task type, which is the index used throughout by taskFinish, taskStart
	 * and the listeners.
	 */
	private TaskInfo[] taskInfos = {
			new TaskInfo(0, TASK_TITLE_CONTACT),
			new TaskInfo(1, TASK_TITLE_SMS),
			new TaskInfo(2, TASK_TITLE_CALLLOG),
			new AppTaskInfo(3, TASK_TITLE_APP), };

	protected ProgressListener activityListener;
	private Activity activity = null;
	public int operationType;

	public OnekeyTaskManager(Builder builder) {
		this.builder = builder;
	}

	public void clearTaskInfo() {
		for (TaskInfo clearTi : taskInfos) {
			clearTi.task = null;
			clearTi.isRuning = false;
		}
	}

	/**
	 * checked[i] goes to module i, so the array may have at most four entries; a longer one throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setChecked(boolean[] checked) {
		for (int i = 0; i < checked.length; i++) {
			taskInfos[i].checked = checked[i];
		}
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setTaskProgress(int taskId, int progress) {
		taskInfos[taskId].progress = progress;
	}

	public TaskInfo getTaskInfo(int taskId) {
		if (taskId < 0 || taskId >= taskInfos.length) {
			return null;
		}
		return taskInfos[taskId];
	}

	public TaskInfo[] getTaskList(){
		return taskInfos;
	}
	
	@Override
	public boolean isTaskChecked(int taskId) {
		if (taskId < 0 || taskId >= taskInfos.length) {
			return false;
		}
		return taskInfos[taskId].checked;
	}

	/**
	 * A result of 1 is what taskFinish later reports as cancelled.
	 */
	public boolean hasCancelledTask() {
		for (TaskInfo taskInfo : taskInfos) {
			if(taskInfo != null && taskInfo.result == 1){
				return true;
			}
		}
		return false;
	}

	/**
	 * Synchronized on the manager, as is the forwarding block in onProgress, so finish and
	 * progress events from different task threads reach activityListener one at a time.
	 */
	public synchronized void taskFinish(int taskId, Bundle bundle) {
		TaskInfo taskInfo = taskInfos[taskId];
		taskInfo.isRuning = false;
		// Bundle.getInt and getLong return 0 for missing keys, so absent counters are stored as
		// zero.
		taskInfo.result = bundle.getInt("result");
		taskInfo.flow = bundle.getLong("flow");
		taskInfo.realFlow = bundle.getLong("realFlow");
		taskInfo.countOfAdd = bundle.getInt("countOfAdd");
		taskInfo.countOfUpdate = bundle.getInt("countOfUpdate");
		taskInfo.countOfDel = bundle.getInt("countOfDel");
		taskInfo.countOfLocalMerge = bundle.getInt("countOfLocalMerge");
		taskInfo.countOfCloudMerge = bundle.getInt("countOfCloudMerge");
		setTaskProgress(taskId, 100);
		reloadStatisticData(taskInfo.taskType);

		bundle.putInt("moduleKey", taskId);
		if (activityListener != null) {
			activityListener.onProgress(0, new int[] { 100 }, bundle);
		}
		
		// Only the task that clears the last running flag triggers logging and onFinish.
		// task_iscanceled reflects that last task's result alone.
		if (!hasRuningTask()) {
			if (activityListener != null) {
				recordOperationLog(taskInfos);
			}
			if (activityListener != null) {
				bundle.putBoolean("task_isFinish", true);
				bundle.putBoolean("task_iscanceled", taskInfo.result == 1);
				activityListener.onFinish(bundle);
			}
			step = 3;
		}
	}

	/**
	 * Task types outside 0 to 3 reload nothing.
	 */
	private void reloadStatisticData(int taskType) {
		StatisticsInfoDataSource dataSource = StatisticsInfoDataSource.getInstance(activity);
		switch (taskType) {
		case 3:
			dataSource.reloadAppData();
			break;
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

	/**
	 * Writes one user log per checked task; tasks for which the builder returns no log are
	 * skipped.
	 */
	private void recordOperationLog(TaskInfo... taskInfos) {
		Messagebuilder currBuilder = Messagebuilder.newMessageBuilder(activity);
		for (TaskInfo taskInfo : taskInfos) {
			if (taskInfo != null && taskInfo.checked) {
				UserLog userLog = currBuilder.buildUserLog(taskInfo, null);
				if (null != userLog) {
					OperateLogTools.save(activity, userLog);
				}
			}
		}
	}

	public synchronized void startTasks(OnekeyTaskActivity activity) {
		// Passes an array of four null paths, and this overload starts only the contact, SMS and
		// call log modules.
		startTasks(activity, new String[taskInfos.length]);
	}
	
	/**
	 * Stores the listener and activity that later callbacks and dialogs use, then starts all four
	 * modules.
	 */
	public synchronized void startTasks(Activity activity, String[] sdPath, List<AppInfo> appInfos,ProgressListener activityListener) {
		this.activityListener = activityListener;
		this.activity = activity;
		startTasks(activity, sdPath, appInfos);
	}

	/**
	 * The first three modules start first; the app module then reads sdPath[3], so sdPath needs
	 * four entries.
	 */
	public synchronized void startTasks(Activity activity, String[] sdPath, List<AppInfo> appInfos) {
		long verflag = System.currentTimeMillis();		
		startTasks(activity, sdPath);
		if (taskInfos[3].checked) {
			AppManager am = builder.getAppManager(verflag, sdPath[3], appInfos);
			int taskType = 3;
			ProgressableTask taskToStart;
			if (operationType == 1) {
				taskToStart = am.startBackup(activity, new TaskProgressListener(taskType));
			} else {
				taskToStart = am.startRestore(activity, new TaskProgressListener(taskType));
			}
			taskStart(taskType, taskToStart);
		}
	}

	/**
	 * Waits on each task's thread in array order on a new background thread. The finally block
	 * runs the runnable on that thread even if a wait throws.
	 */
	public void waitTaskThreads(final Runnable runnable){
		new Thread(){
			@Override
			public void run() {
				try{
					if(taskInfos == null || taskInfos.length <= 0){
						return;
					}
					for(TaskInfo task : taskInfos){
						if(task.task != null){
							task.task.waitTaskThread();
						}
					}
				}finally{
					if(runnable != null){
						runnable.run();
					}
				}
			}
		}.start();
	}
	
	public synchronized void startTasks(Activity activity, String[] sdPath) {
		// All three managers get this same timestamp as their version flag.
		long verflag = System.currentTimeMillis();
		if (taskInfos[0].checked) {
			ContactManager cm = builder.getContactManager(verflag, sdPath[0]);
			int taskType = 0;
			ProgressableTask taskToStart;
			if (operationType == 1) {
				taskToStart = cm.startBackup(activity, new TaskProgressListener(taskType));
			} else {
				taskToStart = cm.startRestore(activity, new TaskProgressListener(taskType));
			}
			taskStart(taskType, taskToStart);
		}
		if (taskInfos[1].checked) {
			SmsManager sm = builder.getSmsManager(verflag, sdPath[1]);
			int taskType = 1;
			ProgressableTask taskToStart;
			if (operationType == 1) {
				taskToStart = sm.startBackup(activity, new TaskProgressListener(taskType));
			} else {
				taskToStart = sm.startRestore(activity, new TaskProgressListener(taskType));
			}
			taskStart(taskType, taskToStart);
		}
		if (taskInfos[2].checked) {
			CalllogManager cm = builder.getCalllogManager(verflag, sdPath[2]);
			int taskType = 2;
			ProgressableTask taskToStart;
			if (operationType == 1) {
				taskToStart = cm.startBackup(activity, new TaskProgressListener(taskType));
			} else {
				taskToStart = cm.startRestore(activity, new TaskProgressListener(taskType));
			}
			taskStart(taskType, taskToStart);
		}
	}

	/**
	 * A null task leaves the module marked not running and step unchanged; the first real task
	 * sets step to 1.
	 */
	private void taskStart(int taskId, ProgressableTask task) {
		taskInfos[taskId].task = task;
		taskInfos[taskId].isRuning = (task != null);
		if (taskInfos[taskId].isRuning) {
			step = 1;
		}
	}

	public void reset() {
		for (TaskInfo taskInfo : taskInfos) {
			taskInfo.reset();
		}
		operationType = 0;
		step = 0;
	}

	public boolean hasRuningTask() {
		for (TaskInfo taskInfo : taskInfos) {
			if (taskInfo.isRuning) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when no module has a task attached and none is flagged running.
	 */
	public boolean isInitStatus() {
		for (TaskInfo taskInfo : taskInfos) {
			if(taskInfo.task != null) {
				return false;
			}
		}
		if(hasRuningTask()) {
			return false;
		}
		return true;
	}

	/**
	 * step becomes 2 at once, while the cancel calls run on a new thread. Only checked modules
	 * with a task are cancelled, then every module's task and running flag are cleared.
	 */
	public void cancel() {
		step = 2;
		new Thread("OnekeyTaskRunningKeeper.cancel") {
			@Override
			public void run() {
				for (TaskInfo taskInfo : taskInfos) {
					if (taskInfo.task != null && taskInfo.checked) {
						taskInfo.task.cancel();
					}
				}

				clearTaskInfo();
			}
		}.start();
	}

	/**
	 * activity must already be set. Operation type 1 selects the backup title, and any other value
	 * selects the restore title.
	 */
	public void initSelectDialog(OnekeySelectorDialog selectDialog) {
		selectDialog.resetItemData();
		selectDialog.setOperationType(operationType);
		if (operationType == 1) {
			selectDialog.setTitleText(activity.getString(R.string.backup_onekey));
		} else {
			selectDialog.setTitleText(activity.getString(R.string.regain_onekey));
		}
	}

	/**
	 * Enables the rows of checked modules and replays each stored progress, tagged with the task
	 * type as text, so a reopened dialog shows the current state.
	 */
	public void initProgressDialog(OnekeyProgressDialog progressDialog) {
		boolean[] infoChecks = new boolean[taskInfos.length];
		for (int i = 0; i < taskInfos.length; i++) {
			infoChecks[i] = taskInfos[i].checked;
		}
		progressDialog.enabledListItem(infoChecks);

		for (TaskInfo taskInfo : taskInfos) {
			progressDialog.changeProgress(taskInfo.progress, true, new String[] { String.valueOf(taskInfo.taskType) });
		}

		if (operationType == 1) {
			progressDialog.setTitleText(activity.getString(R.string.backup_onekey));
		} else {
			progressDialog.setTitleText(activity.getString(R.string.regain_onekey));
		}
	}

	/**
	 * Before any task has been attached the message is empty and the title is left unchanged;
	 * otherwise both are built from all four task infos.
	 */
	public void initFinishDialog(FinishDialog onekeyfinishDialog) {
		if (isInitStatus()) {
			onekeyfinishDialog.setMessage("");
		} else {
			Messagebuilder currBuilder = Messagebuilder.newMessageBuilder(activity);
			String message = currBuilder.buildResultMessage(taskInfos);
			String title = currBuilder.buildResultTitle(taskInfos);
			onekeyfinishDialog.setMessage(message);
			onekeyfinishDialog.setTitle(title);
		}

	}

	/**
	 * Unchecked modules are counted too, so every entry's isCanceled must return true.
	 */
	public boolean isAllCanceled() {
		for (TaskInfo taskInfo : taskInfos) {
			if (!taskInfo.isCanceled()) {
				return false;
			}
		}

		return true;
	}
	
	public int getOperationType() {
		return operationType;
	}
	/**
	 * Copies the type into every TaskInfo so that per-task result messages and logs see it.
	 */
	public void setOperationType(int operationType) {
		this.operationType = operationType;
		for (TaskInfo taskInfo : taskInfos) {
			taskInfo.operationType = operationType;
		}
	}

	/**
	 * Bound to one module index; it routes completion to taskFinish and progress into that
	 * module's TaskInfo.
	 */
	public class TaskProgressListener implements ProgressListener {

		private int taskId;

		public TaskProgressListener(int taskId) {
			this.taskId = taskId;
		}

		@Override
		public void onFinish(Bundle bundle) {
			taskFinish(taskId, bundle);
		}

		@Override
		public void onProgress(int status, int[] progressFactor, Bundle bundle) {
			// progressFactor[0] is taken as the percentage, so the array must hold at least one
			// element.
			setTaskProgress(taskId, progressFactor[0]);
			synchronized (OnekeyTaskManager.this) {
				if (activityListener != null) {
					bundle.putInt("moduleKey", taskId);
					activityListener.onProgress(status, progressFactor,bundle);
				}
			}
		}

		/**
		 * Transfer progress events are ignored.
		 */
		@Override
		public void onTransferProgress(int status, int[] progressFactor,
				Bundle data) {

		}

	}
	
	/**
	 * Returns the current phase value: 0, 1, 2 or 3.
	 */
	@Override
	public int getStep() {
		return step;
	}
}
