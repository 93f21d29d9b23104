/*
 * Supplies the SMS auto backup check as one lazily created instance. check passes the context to
 * the SMS metadata manager's checkAutoBackup and returns that BackupResult unchanged for
 * BackupRemindManager to judge.
 */
package com.lenovo.leos.cloud.sync.row.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.row.sms.manager.SmsMetadataManager;
import com.lenovo.leos.cloud.sync.row.sms.manager.impl.SmsMetadataManagerImpl;

public class SmsAutoBackupCheck implements ICheck<BackupResult> {
	private static SmsAutoBackupCheck check = null;
	private SmsMetadataManager manager = new SmsMetadataManagerImpl();
	
	private SmsAutoBackupCheck() {
		
	}
	//单例
	public static SmsAutoBackupCheck getInstance() {
		// The instance is created on the first call and returned unchanged on every later call.
		if (check == null){
			check = new SmsAutoBackupCheck();
		}
		return check;
	}
	
	@Override
	public BackupResult check(Context context) {
		return manager.checkAutoBackup(context);
	}

}
