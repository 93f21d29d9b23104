/*
 * Supplies the call-log backup check as one lazily created instance. check passes the context to
 * the metadata manager's checkBackup and returns that BackupResult as is, with no filtering or
 * null handling here.
 */
package com.lenovo.leos.cloud.sync.row.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.calllog.dao.CalllogMetadataManager;
import com.lenovo.leos.cloud.sync.row.calllog.dao.CallogMetadataManagerImpl;
import com.lenovo.leos.cloud.sync.row.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;

public class CalllogCheck implements ICheck<BackupResult> {

	private static CalllogCheck check = null;
	private CalllogMetadataManager manager = new CallogMetadataManagerImpl();
	
	private CalllogCheck() {
		
	}
	//单例
	public static CalllogCheck getInstance() {
		// The instance is created on the first call and returned unchanged on every later call.
		if (check == null) {
			check = new CalllogCheck();
		}
		return check;
	}
	
	@Override
	public BackupResult check(Context context) {
		return manager.checkBackup(context);
	}
}
