/*
 * Supplies the contact tasks for online backup through one shared instance. The task getters are
 * synchronized and reuse the cached task unless the inherited hasNewTask allows a new one. Each of
 * the three check methods gets its task with the application context and attaches the listener. It
 * starts the task on a new thread only when its progress status is 0; otherwise it returns the
 * task without starting it again.
 */
package com.lenovo.leos.cloud.sync.row.contact.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.contact.manager.ContactManager;
import com.lenovo.leos.cloud.sync.row.contact.task.ContactBackupTask;
import com.lenovo.leos.cloud.sync.row.contact.task.ContactCheckBackupTask;
import com.lenovo.leos.cloud.sync.row.contact.task.ContactPrepareCheckBackupTask;
import com.lenovo.leos.cloud.sync.row.contact.task.ContactPrepareCheckRestoreTask;
import com.lenovo.leos.cloud.sync.row.contact.task.ContactRestoreTask;
import com.lenovo.leos.cloud.sync.row.contact.task.ContactTaskAdapter;

/**
 * 在线备份
 */
public class NetContactManagerImpl extends ContactManager {

	/**
	 * Created eagerly at class load; the private constructor leaves getInstance as the only way to
	 * obtain it.
	 */
	private static final ContactManager contactManager = new NetContactManagerImpl();
	/**
	 * Cached check tasks, one per kind, reused across calls; backupTask and restoreTask are
	 * inherited from ContactManager.
	 */
	private ContactCheckBackupTask checkTask;
	private ContactPrepareCheckBackupTask prepareBackupTask;
	private ContactPrepareCheckRestoreTask prepareRestoreTask;
	
	private NetContactManagerImpl(){
		
	}
	public static ContactManager getInstance() {
		return contactManager;
	}
	
	@Override
	public synchronized ContactTaskAdapter getContactBackupTask(
			Context context) {
		// hasNewTask decides whether the cached task is replaced.
		if(hasNewTask(backupTask)) {	
			backupTask = new ContactBackupTask(context);
		}
		return backupTask;
	}
	
	@Override
	public synchronized ContactTaskAdapter getContactRestoreTask(
			Context context) {
		if(hasNewTask(restoreTask)) {
			restoreTask = new ContactRestoreTask(context);
		}
		return restoreTask;
	}

	private synchronized ContactCheckBackupTask getContactCheckTask(Context context) {
		if(hasNewTask(checkTask)) {
			checkTask = new ContactCheckBackupTask(context);
		}
		return checkTask;
	}
	
	@Override
	public ProgressableTask checkBackupData(Context context,
			ProgressListener progressListener) {
		// The application context is used because the task is cached beyond this call.
		final ContactCheckBackupTask task = getContactCheckTask(context.getApplicationContext());
		task.setProgressListener(progressListener);
		
		// Status 0 starts the task on a background thread. Any other status returns the task as it
		// is, with the new listener attached.
		if(task.getProgressStatus() == 0) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					task.start();
				}
			}).start();
		}
		return task;
	}
	
	
	
	@Override
	public ProgressableTask checkPrepareBackupData(final Context context,
			ProgressListener progressListener) {
		final ContactPrepareCheckBackupTask task = getPrepareContactBackupTask(context.getApplicationContext());
		task.setProgressListener(progressListener);
		
		if(task.getProgressStatus() == 0) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					task.start();
				}
			}).start();
		}
		return task;
	}

	private synchronized ContactPrepareCheckBackupTask getPrepareContactBackupTask(
			Context context) {
		if(hasNewTask(prepareBackupTask)) {
			prepareBackupTask = new ContactPrepareCheckBackupTask(context);
		}
		return prepareBackupTask;
	}
	
	private synchronized ContactPrepareCheckRestoreTask getPrepareContactRestoreTask(
			Context context) {
		if(hasNewTask(prepareRestoreTask)) {
			prepareRestoreTask = new ContactPrepareCheckRestoreTask(context);
		}
		return prepareRestoreTask;
	}

	@Override
	public ProgressableTask checkPrepareRestoreData(final Context context,
			ProgressListener progressListener) {
		final ContactPrepareCheckRestoreTask task = getPrepareContactRestoreTask(context.getApplicationContext());
		task.setProgressListener(progressListener);
		
		if(task.getProgressStatus() == 0) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					task.start();
				}
			}).start();
		}
		return task;
	}
	
}
