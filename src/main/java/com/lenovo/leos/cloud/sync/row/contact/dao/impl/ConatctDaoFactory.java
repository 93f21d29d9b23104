/*
 * Creates the raw-contact DAO for the current user, chosen by a static flag: true builds the base
 * RawConatactDaoImpl, false builds PhoneRawContactDaoImpl, which adds a phone-only filter.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.util.Utility;

public abstract class ConatctDaoFactory {
	public static boolean backupSimContact = true;
	public synchronized static RawConatactDaoImpl newRawConatactDao(Context context){
		String currentUser = Utility.getUserName(context);
		return backupSimContact?new RawConatactDaoImpl(context, currentUser):
			new PhoneRawContactDaoImpl(context, currentUser);
	}
	public static void setBackupSimContact(boolean backupSimContact) {
		ConatctDaoFactory.backupSimContact = backupSimContact;
	}
}
