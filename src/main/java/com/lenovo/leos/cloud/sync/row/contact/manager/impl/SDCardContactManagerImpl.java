/*
 * Supplies SD card export and import tasks through one shared instance. Only backup and restore
 * are supported; all three check methods throw UnsupportedOperationException.
 */
package com.lenovo.leos.cloud.sync.row.contact.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.contact.manager.ContactManager;
import com.lenovo.leos.cloud.sync.row.contact.sdcard.ExportSDCardTask;
import com.lenovo.leos.cloud.sync.row.contact.sdcard.ImportSDCardTask;
import com.lenovo.leos.cloud.sync.row.contact.task.ContactTaskAdapter;

public class SDCardContactManagerImpl extends ContactManager{
	/**
	 * Static time and file name set by getInstance and read only when a new task is constructed.
	 */
	private static long curTime;
	private static String fileName = null;
	private static final ContactManager contactManager = new SDCardContactManagerImpl();
	
	private SDCardContactManagerImpl(){
		
	}

	/**
	 * Overwrites the shared time and file name on each call. A task that is already cached and
	 * gets reused keeps the values it was created with.
	 */
	public static ContactManager getInstance(long time, String fileName) {
		curTime = time;
		SDCardContactManagerImpl.fileName = fileName;
		return contactManager;
	}
	
	@Override
	public synchronized ContactTaskAdapter getContactBackupTask(Context context) {
		if(hasNewTask(backupTask)) {
			// ExportSDCardTask receives the time from the latest getInstance call.
			backupTask = new ExportSDCardTask(context,curTime);
		}
		return backupTask;
	}

	@Override
	public synchronized ContactTaskAdapter getContactRestoreTask(Context context) {
		if(hasNewTask(restoreTask)) {
			restoreTask = new ImportSDCardTask(context,fileName);
		}
		return restoreTask;
	}

	@Override
	public ProgressableTask checkBackupData(Context context,
			ProgressListener progressListener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ProgressableTask checkPrepareBackupData(Context context,
			ProgressListener progressListener) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public ProgressableTask checkPrepareRestoreData(Context context,
			ProgressListener progressListener) {
		throw new UnsupportedOperationException();
	}
}
