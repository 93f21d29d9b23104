/*
 * Supplies the call-log auto backup check as one lazily created instance. Each call to check
 * delegates to a call-log metadata manager created with the instance and returns its
 * checkAutoBackup result without changing it.
 */
package com.lenovo.leos.cloud.sync.row.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.calllog.dao.CalllogMetadataManager;
import com.lenovo.leos.cloud.sync.row.calllog.dao.CallogMetadataManagerImpl;
import com.lenovo.leos.cloud.sync.row.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;

public class CalllogAutoBackupCheck implements ICheck<BackupResult>{

	private static CalllogAutoBackupCheck check = null;
	private CalllogMetadataManager manager = new CallogMetadataManagerImpl();
	 
	private CalllogAutoBackupCheck() {
		
	}
	//单例
	public static CalllogAutoBackupCheck getInstance() {
		// The instance is created on the first call and returned unchanged on every later call.
		if (check == null) {
			check = new CalllogAutoBackupCheck();
		}
		return check;
	}
	
	@Override
	public BackupResult check(Context context) {
		return manager.checkAutoBackup(context);
		}
}
