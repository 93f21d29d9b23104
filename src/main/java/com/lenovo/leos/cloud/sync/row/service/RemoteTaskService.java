/*
 * Exposes contact backup and restore to bound clients through an AIDL stub. Clients register
 * callbacks. startTask creates a ContactTaskHolder unless a task is already running, and the
 * holder reports through one shared progress listener. That listener forwards rising progress
 * values and the final result message to all registered callbacks, then clears the holder.
 */
package com.lenovo.leos.cloud.sync.row.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.aidl.IRemoteTaskCallback;
import com.lenovo.leos.cloud.sync.row.aidl.IRemoteTaskService;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.contact.task.taskholder.ContactTaskHolder;

public class RemoteTaskService extends Service {

	private Service mContext = this;

	/**
	 * Set by startTask and cleared by the listener's onFinish. isTaskRunning and stopRunningTask
	 * read it from binder threads.
	 */
	private ContactTaskHolder contactTaskHolder;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * beginBroadcast and finishBroadcast must pair around the loop. Progress travels as text and
	 * is parsed back, so msg must be a decimal integer: "42" becomes 42. A RemoteException from
	 * one client is swallowed so that the remaining clients still receive the call.
	 */
	private void doCallbacks(boolean isProgress, String msg) {
		final int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				if (isProgress) {
					mCallbacks.getBroadcastItem(i).onProgress(Integer.parseInt(msg));
				} else {
					mCallbacks.getBroadcastItem(i).onFinish(msg);
				}
			} catch (RemoteException e) {

			}
		}
		mCallbacks.finishBroadcast();

	}

	/**
	 * RemoteCallbackList drops callbacks whose client process has died.
	 */
	private final RemoteCallbackList<IRemoteTaskCallback> mCallbacks = new RemoteCallbackList<IRemoteTaskCallback>();

	private final IRemoteTaskService.Stub mBinder = new IRemoteTaskService.Stub() {

		// a task status of 0 means no task is running
		@Override
		public boolean isTaskRunning() throws RemoteException {
			// && binds tighter than ||, so this is true if the shared current holder exists with a
			// nonzero status, or if this service's contact holder does.
			return (TaskHoldersManager.getCurrent() != null && TaskHoldersManager.getCurrent().getCurrentStatus().taskStatus != 0 || (contactTaskHolder != null && contactTaskHolder
					.getCurrentStatus().taskStatus != 0));
		}

		@Override
		public void stopRunningTask() throws RemoteException {
			// Only the contact holder is canceled; a task held by TaskHoldersManager.getCurrent()
			// keeps running.
			if (contactTaskHolder != null && contactTaskHolder.getCurrentStatus().taskStatus != 0) {
				contactTaskHolder.cancelTask();
			}
		}

		// operation type 1 is backup, anything else is restore
		@Override
		public synchronized void startTask(int operationType) throws RemoteException {
			// synchronized makes the check and the creation atomic across concurrent startTask
			// calls. A running task of either kind makes the call do nothing.
			if (isTaskRunning()) {
				return;
			}
			contactTaskHolder = new ContactTaskHolder();
			if (operationType == 1) {
				contactTaskHolder.startBackupTask(getApplicationContext(), progressListener);
			} else {
				contactTaskHolder.startRestoreTask(getApplicationContext(), progressListener);
			}
		}

		ProgressListener progressListener = new ProgressListener() {
			int oldProgress = -1;

			@Override
			public void onProgress(int taskType, int[] factor, Bundle extras) {
				// A value is sent only when it is nonzero and above the last value sent; anything
				// else resets the baseline to -1. For the sequence 10, 10, 10: 10 is sent, the
				// baseline resets, then 10 is sent again.
				if (factor[0] != 0 && factor[0] > oldProgress) {
					doCallbacks(true, "" + (oldProgress = factor[0]));
				} else {
					oldProgress = -1;
				}
			}

			@Override
			public void onTransferProgress(int taskType, int[] factor, Bundle extras) {

			}

			@Override
			public void onFinish(Bundle data) {
				// Bundle.getInt returns 0 when taskTypeKey is absent; data itself must not be
				// null.
				TaskInfo aTsk = TaskInfoBuilder.build(data, 0, data.getInt("taskTypeKey"));
				String msg = Messagebuilder.newMessageBuilder(mContext).buildResultMessage(aTsk);
				doCallbacks(false, msg);
				// Callbacks go out before the holder is dropped (clearing it would not do: its own
				// finish step marks it ended after this). The baseline reset lets the next task's
				// first progress value through.
				contactTaskHolder = null;
				this.oldProgress = -1;
			}
		};

		@Override
		public void registerCallback(IRemoteTaskCallback cb) throws RemoteException {
			if (cb != null) {
				mCallbacks.register(cb);
			}
		}

		@Override
		public void unregisterCallback(IRemoteTaskCallback cb) throws RemoteException {
			if (cb != null) {
				mCallbacks.unregister(cb);
			}
		}
	};
}
