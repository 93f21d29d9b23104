/*
 * Drives one-key backup and restore of SD-card content through an OnekeyTaskManager and keeps a
 * status snapshot that outlives any one screen. The start methods reset the status and pass an
 * inner listener to the manager. Under tmLock, that listener drops stale or cancelled progress,
 * caches the latest bundle per module and forwards to whichever activity listener is registered.
 * registerListener replays the cached state, so a screen that attaches mid-run or after the end
 * still sees progress or the final bundle.
 */
package com.lenovo.leos.cloud.sync.row.common.activity.sdcardHolder;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.OnekeyTaskManager;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SDCardHolder implements TaskHolder
{

	private OnekeyTaskManager taskManager;

	/**
	 * taskStatus.taskStatus moves from 0 (fresh) to 1 (running) to 2 (all finished); cancelTask
	 * instead sets the separate status field to -1.
	 */
	protected SDCardTaskStatus taskStatus;
	protected ProgressListener activityListener;

	private Lock tmLock = new ReentrantLock();

	public SDCardHolder()
	{
		taskManager = new OnekeyTaskManager(new OnekeyTaskManager.SDCardBuilder());
		taskStatus = initTaskStatus();
	}

	/**
	 * params must hold, in order, a String[] of file names, a List<AppInfo> and a
	 * ProgressListener; a null array leaves the status reset with nothing started. Tasks start
	 * only when context is an Activity, and backup uses operation type 1 and returns without
	 * waiting.
	 */
	public void startBackupTask(Context context, Object... params)
	{
		clearTask();
		taskManager.clearTaskInfo();

		if (params != null)
		{
			@SuppressWarnings(value = "unchecked")
			String[] fileNames = (String[]) params[0];

			@SuppressWarnings(value = "unchecked")
			List<AppInfo> appInfos = (List<AppInfo>) params[1];

			activityListener = (ProgressListener) params[2];
			taskStatus.module = "onekey";

			taskStatus.taskType = 1;
			taskManager.setOperationType(1);
			if (context instanceof Activity)
			{
				taskManager.startTasks((Activity) context, fileNames, appInfos, progressListener);
			}
		}
	}
	
	public void setChecked(boolean[] isChecked) {
		taskManager.setChecked(isChecked);
	}

	public TaskInfo[] getTaskList() {
		return taskManager.getTaskList();
	}
	
	/**
	 * Same params contract as backup but with type 2, and it then calls
	 * taskManager.waitTaskThreads(null), a step backup skips. That call runs even when params is
	 * null or context is not an Activity.
	 */
	public void startRestoreTask(Context context, Object... params)
	{
		clearTask();
		taskManager.clearTaskInfo();
		if (params != null)
		{
			@SuppressWarnings(value = "unchecked")
			String[] fileNames = (String[]) params[0];

			@SuppressWarnings(value = "unchecked")
			List<AppInfo> appInfos = (List<AppInfo>) params[1];
			activityListener = (ProgressListener) params[2];

			taskStatus.module = "onekey";

			taskStatus.taskType = 2;
			taskManager.setOperationType(2);
			if (context instanceof Activity)
			{
				taskManager.startTasks((Activity) context, fileNames, appInfos, progressListener);
			}
		}
		taskManager.waitTaskThreads(null);
	}

	@Override
	public void cancelTask()
	{
		taskStatus.status = -1;
		if (taskManager != null)
		{
			taskManager.cancel();
		}
	}

	@Override
	public void clearTask()
	{
		// Replaces the status object rather than resetting it in place, so a reference taken
		// earlier from getCurrentStatus keeps the old values.
		taskStatus = initTaskStatus();
	}

	private SDCardTaskStatus initTaskStatus()
	{
		SDCardTaskStatus taskStatus = new SDCardTaskStatus();
		taskStatus.taskStatus = 0;
		taskStatus.status = 0;
		taskStatus.progressFactor = null;
		taskStatus.bundle = null;
		taskStatus.taskIdentifiersProgress = new HashMap<Integer, Bundle>();
		return taskStatus;
	}

	/**
	 * The only callback handed to the manager; it makes all run-time updates to taskStatus and
	 * relays to activityListener, which may be null while no screen is attached.
	 */
	protected ProgressListener progressListener = new ProgressListener()
	{

		@Override
		public void onTransferProgress(int status, int[] progressFactor, Bundle bundle)
		{
			if (activityListener != null)
			{
				activityListener.onTransferProgress(status, progressFactor, bundle);
			}
		}

		@Override
		public void onProgress(int status, int[] progressFactor, Bundle bundle)
		{
			tmLock.lock();
			try
			{
				// Once the whole run has finished, late progress is dropped, so it cannot flip the
				// state back to running at the end of this method.
				if (taskStatus.taskStatus == 2)
					return;
				Boolean isCanceled = (Boolean) bundle.getBoolean("task_iscanceled");
				if (isCanceled != null && isCanceled)
				{
					return;
				}
				// Negative module keys are neither cached nor forwarded, but they still mark the
				// run as running.
				int identifier = bundle.getInt("moduleKey");
				if (identifier > -1)
				{
					// Only forward progress that advances beyond the module's last stored value
					int oldProgress = 0;
					Bundle oldBundle = taskStatus.taskIdentifiersProgress.get(identifier);
					if (oldBundle != null)
					{
						oldProgress = oldBundle.getInt("taskProgress");
					}
					// Example: with 40 stored, an incoming 35 is dropped; an incoming 60 replaces
					// the stored bundle and is forwarded.
					if (progressFactor[0] > oldProgress)
					{
						bundle.putInt("taskProgress", progressFactor[0]);
						taskStatus.taskIdentifiersProgress.put(identifier, bundle);
						if (activityListener != null)
						{
							activityListener.onProgress(status, progressFactor, bundle);
						}
					}
				}
				taskStatus.taskStatus = 1;
			}
			finally
			{
				tmLock.unlock();
			}
		}

		@Override
		public void onFinish(Bundle bundle)
		{
			tmLock.lock();
			try
			{
				taskStatus.bundle = bundle;
				if (activityListener != null)
				{
					activityListener.onFinish(bundle);
				}
				// A finish bundle without task_isFinish marks only one part done, so the state
				// stays running; a full finish that was cancelled resets to a fresh status instead
				// of becoming 2.
				Boolean isAllFinish = (Boolean) bundle.getBoolean("task_isFinish");
				if (isAllFinish != null && isAllFinish)
				{
					Boolean isCanceled = (Boolean) bundle
					        .getBoolean("task_iscanceled");
					if (isCanceled != null && isCanceled)
					{
						clearTask();
					}
					else
					{
						taskStatus.taskStatus = 2;
					}
				}
				else
				{
					taskStatus.taskStatus = 1;
				}

			}
			finally
			{
				tmLock.unlock();
			}
		}
	};

	@Override
	public void registerListener(ProgressListener listener)
	{
		activityListener = listener;
		// Replays each cached module bundle with status 0 and its stored progress; a finished run
		// replays only the final bundle.
		if (taskStatus.taskStatus == 1)
		{
			for (Bundle oneBundle : taskStatus.taskIdentifiersProgress.values())
			{
				activityListener.onProgress(0, new int[]
				{
					oneBundle.getInt("taskProgress")
				}, oneBundle);
			}
		}
		else if (taskStatus.taskStatus == 2)
		{
			activityListener.onFinish(taskStatus.bundle);
		}
	}

	@Override
	public void unRegisterListener()
	{
		if (activityListener != null)
		{
			activityListener = null;
		}
	}

	@Override
	public TaskStatus getCurrentStatus()
	{
		return taskStatus;
	}

}
