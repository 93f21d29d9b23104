/*
 * Supplies the SMS backup check as one lazily created instance. check passes the context to the
 * SMS metadata manager's checkBackup and returns that BackupResult unchanged; the timing rule is
 * applied later by the manager.
 */
package com.lenovo.leos.cloud.sync.row.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.row.sms.manager.SmsMetadataManager;
import com.lenovo.leos.cloud.sync.row.sms.manager.impl.SmsMetadataManagerImpl;

public class SmsCheck implements ICheck<BackupResult> {

	private static SmsCheck check = null;
	private SmsMetadataManager manager = new SmsMetadataManagerImpl();
	
	private SmsCheck() {
		
	}
	//单例
	public static SmsCheck getInstance() {
		// The instance is created on the first call and returned unchanged on every later call.
		if (check == null){
			check = new SmsCheck();
		}
		return check;
	}
	
	@Override
	public BackupResult check(Context context) {
		return manager.checkBackup(context);
	}

}
