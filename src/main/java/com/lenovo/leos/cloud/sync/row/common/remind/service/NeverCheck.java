/*
 * Lazily created single instance whose check returns the contact metadata manager's checkBackup
 * result. Its body matches ContactCheck, but it keeps its own instance and its own manager object.
 */
package com.lenovo.leos.cloud.sync.row.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.row.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.sync.row.contact.manager.impl.ContactMetadataManagerImpl;

/**
 * 有无执行成功过任何一次备份；
 */
public class NeverCheck implements ICheck<BackupResult> {
	private static NeverCheck check;
	private ContactMetadataManager manager = new ContactMetadataManagerImpl();
	
	private NeverCheck() {
		
	}
	
	//单例
	public static NeverCheck getInstance() {
		// The instance is created on the first call and returned unchanged on every later call.
		if (check == null) {
			check = new NeverCheck();
		}
		return check;
	}
	
	@Override
	public BackupResult check(Context context) {
	    return manager.checkBackup(context);
	    
	}
	
}
