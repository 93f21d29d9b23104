/*
 * Supplies the contact backup check as one lazily created instance. CheckFactory returns it both
 * for the contact check and for the never-backed-up check, so both read the same checkBackup
 * result from the contact metadata manager.
 */
package com.lenovo.leos.cloud.sync.row.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.row.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.sync.row.contact.manager.impl.ContactMetadataManagerImpl;

public class ContactCheck implements ICheck<BackupResult> {
	private static ContactCheck check;
	private ContactMetadataManager manager = new ContactMetadataManagerImpl();
	
	private  ContactCheck() {
		
	}
	
	//单例
	public static ContactCheck getInstance() {
		// The instance is created on the first call and returned unchanged on every later call.
		if (check == null) {
			check= new ContactCheck();
		}
		return check;
	}
	
	@Override
	public BackupResult check(Context context) {
		return manager.checkBackup(context);
	}
	
}
