/*
 * Base holder that starts a backup or restore task through subclass hooks and mirrors its progress
 * into a TaskStatus, so a UI listener can detach and reattach. Both start methods set the context,
 * the listener, the progress baseline and a running status with type and module before the
 * subclass creates the task. The inner progressListener stores each update and forwards it to the
 * current listener. On finish it tags the bundle, forwards it, then runs trackFinishAction
 * followed by otherFinishAction.
 */
package com.lenovo.leos.cloud.sync.row.common.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;

/**
 * Keeps one task's state so a listener registered later can catch up. taskStatus.taskStatus is 0
 * idle, 1 running, 2 ended other than by a cancel, -1 cancelled. taskType is 1 for backup, 2 for restore.
 */
public abstract class ParentTaskHolderAbs implements TaskHolder {
	protected ProgressableTask parentTask;
	protected TaskStatus taskStatus = initTaskStatus();
	protected Context context;
	protected ProgressListener activityListener;
	/**
	 * Highest progressFactor[0] already forwarded. It is reset to 0 on each start, register,
	 * unregister and clear, so the next listener receives the next update.
	 */
	protected int oldProgress = 0;
	
	
	public void startBackupTask(Context context, Object ... params) {
		this.context = context;
		this.activityListener = getActivtiyListener(params);
		oldProgress = 0;
		
		taskStatus.taskStatus = 1;
		taskStatus.taskType = 1;
		taskStatus.module = getTaskModule();
		taskStatus.module_id = getTaskModuleId();
 		// Until this returns, parentTask is null or still the previous task, so a cancelTask in
 		// between does not reach the new task.
 		parentTask = onStartBackupTask(context, params);
 		Log.d("butnet", "parentTask:"+parentTask);
	}
	
	public void startRestoreTask(Context context,  Object ... params) {
		this.context = context;
		this.activityListener = getActivtiyListener(params); 
		oldProgress = 0;
		
		taskStatus.taskStatus = 1;
		taskStatus.taskType = 2;
		taskStatus.module = getTaskModule();
		taskStatus.module_id = getTaskModuleId();
		parentTask = onStartRestoreTask(context, params);
	}
	
	/**
	 * 监听各个子任务进度
	 */
	protected ProgressListener progressListener = new ProgressListener() {
		@Override
		public void onProgress(int status, int[] progressFactor, Bundle bundle) {
			onProgressAction(status, progressFactor, bundle);
		}
		
		/**
		 * 子任务结束，记录taskInfo信息，这里要调用子类，在SimpleTaskHolder中实现
		 */
		@Override
		public void onFinish(Bundle bundle) {
			Log.d("########", "onFinish....,taskType:"+taskStatus.taskType+
					",module_id:"+taskStatus.module_id);
			// bundle must be non-null. Adding the type and module id lets listeners and later
			// replays tell which task finished.
			bundle.putInt("taskTypeKey", taskStatus.taskType);
			bundle.putInt("taskModIntKey", taskStatus.module_id);
			taskStatus.bundle = bundle;
			
			if (activityListener != null)
				activityListener.onFinish(bundle);
			// trackFinishAction runs before otherFinishAction, so it still sees the taskStatus
			// fields that clearTask resets after a cancel.
			trackFinishAction(bundle);
			otherFinishAction(bundle);
			
		}

		@Override
		public void onTransferProgress(int status, int[] progressFactor, Bundle bundle) {
			if (activityListener != null)
				activityListener.onTransferProgress(status, progressFactor, bundle);
			
		}
	};
	
	abstract protected ProgressableTask onStartBackupTask(
			Context context, Object ... params);
	
	abstract protected ProgressableTask onStartRestoreTask(
			Context context, Object ... params);
	
	protected void trackFinishAction(Bundle bundle) {}
	
	protected void onProgressAction(int status, int[] progressFactor, Bundle bundle) {
		taskStatus.status = status;
		taskStatus.progressFactor = progressFactor;
		taskStatus.bundle = bundle;
		// Example: with oldProgress 40, a factor of 40 is dropped, while 41 is forwarded and
		// raises oldProgress to 41. taskStatus is updated either way.
		if (activityListener != null && oldProgress < progressFactor[0]) {
			activityListener.onProgress(status, progressFactor, bundle);
			oldProgress = progressFactor[0];
		}
		// Sets running again even after cancelTask has set -1, if updates still arrive.
		taskStatus.taskStatus = 1;
	}
	
	
	protected void otherFinishAction(Bundle bundle) {
		// After a cancel the state goes back to idle, so a later registerListener replays nothing.
		// Otherwise status 2 keeps the bundle for replay.
		boolean cancelled = bundle.getInt("result") == Task.RESULT_CANCEL;
		if (!cancelled) {
			taskStatus.taskStatus = 2;
		}
		
		if (cancelled)
			clearTask();
	}
	
	@Override
	public void cancelTask() {
		// Marks the task cancelled before asking it to stop. The finish bundle later decides
		// between status 2 and clearing.
		taskStatus.taskStatus = -1;
		Log.d("butnet", "parentTask:"+parentTask);
		if (parentTask != null) {
			parentTask.cancel();
		}
	}

	@Override
	public void clearTask() {
		// Replaces the object, so a TaskStatus obtained earlier from getCurrentStatus keeps its
		// old values.
		taskStatus = initTaskStatus();
		oldProgress = 0;
	}
	
	private TaskStatus initTaskStatus() {
		oldProgress = 0;
		TaskStatus status = new TaskStatus();
		status.taskStatus = 0;
		return status;
	}

	@Override
	public void registerListener(ProgressListener listener) {
		oldProgress = 0;
		activityListener = listener;
		// Replay ignores oldProgress, and status 0 or -1 replays nothing. listener must be
		// non-null when the status is 1 or 2.
		if (taskStatus.taskStatus == 1) {
			// 进度恢复
			activityListener.onProgress(taskStatus.status, taskStatus.progressFactor, taskStatus.bundle);
		} else if (taskStatus.taskStatus == 2) {
			activityListener.onFinish(taskStatus.bundle);
		}
	}
	
	@Override
	public void unRegisterListener() {
		oldProgress = 0;
		if (activityListener != null)  
			activityListener = null;
		
	}

	@Override
	public TaskStatus getCurrentStatus() {
		// Returns the live object that progress updates change, not a copy.
		return taskStatus;
	}

	abstract protected String getTaskModule();
	
	public abstract int getTaskModuleId();
	
	abstract protected ProgressListener getActivtiyListener(Object ... params);
	
}
