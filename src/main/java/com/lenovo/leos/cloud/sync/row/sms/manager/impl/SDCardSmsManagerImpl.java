/*
 * Singleton SmsManager for SD card backups. getInstance stores a timestamp and a file name in
 * static fields, and the task getters read them when they build an SmsSDcardBackupTask or an
 * SmsSDcardRestoreTask. The values are read only when a new task is built, so new values passed to
 * getInstance while a reusable task is cached do not reach that task. The selection-based start
 * methods throw UnsupportedOperationException.
 */
package com.lenovo.leos.cloud.sync.row.sms.manager.impl;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.manager.SmsManager;
import com.lenovo.leos.cloud.sync.row.sms.task.SmsSDcardBackupTask;
import com.lenovo.leos.cloud.sync.row.sms.task.SmsSDcardRestoreTask;
import com.lenovo.leos.cloud.sync.row.sms.task.SmsTaskAdapter;

import java.util.List;

public class SDCardSmsManagerImpl extends SmsManager {

    private SDCardSmsManagerImpl() {
    }

    private static final SmsManager smsManager = new SDCardSmsManagerImpl();
    /**
     * Static and shared by all callers, so the most recent getInstance call decides what the next
     * new task gets.
     */
    private static long curTime;
    private static String fileName = null;
    public static SmsManager getInstance(long date, String fileNameS) {
        curTime = date;
        fileName = fileNameS;
        return smsManager;
    }

    @Override
    public synchronized SmsTaskAdapter getSmsBackupTask(Context context) {
        if (hasNewTask(backupTask)) {
            // Takes curTime as it stands now, not as it was when a caller obtained the instance.
            backupTask = new SmsSDcardBackupTask(context,curTime);
        }
        return backupTask;
    }

    @Override
    public synchronized SmsTaskAdapter getSmsRestoreTask(Context context) {
    	Log.d(TAG, "SDCardSmsManagerImpl getSmsRestoreTask start");
    	if (hasNewTask(restoreTask)) {
    		Log.d(TAG, "SDCardSmsManagerImpl getSmsRestoreTask build");
            // fileName is read the same way: the last value stored before this restore task is
            // built.
            restoreTask = new SmsSDcardRestoreTask(context,fileName);
        }
        return restoreTask;
    }
    
    @Override
    public ProgressableTask startBackup(final Context context, final ProgressListener progressListener,
            final List<Boolean> selectedConversation, List<SmsConversation> conversations) {
    	throw new UnsupportedOperationException();
    }

    @Override
    public ProgressableTask startRestore(final Context context, final ProgressListener progressListener,
            final List<Boolean> selectedConversation, List<SmsConversation> conversations) {
    	throw new UnsupportedOperationException();
    }

}
