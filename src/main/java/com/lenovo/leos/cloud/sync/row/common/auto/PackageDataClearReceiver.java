/*
 * Handles a package-data-cleared broadcast for a matching package by wiping the private contact
 * data and resetting the saved contact backup and restore flags on a worker thread.
 */
package com.lenovo.leos.cloud.sync.row.common.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.PrivateContactData;

public class PackageDataClearReceiver extends BroadcastReceiver implements Runnable {
	private Context ctx;
	private static String target="contacts";
	@Override
	public void onReceive(Context ctx, Intent intent) {
		this.ctx = ctx;
		String packageInfo=intent.getDataString();
		// The action is compared ignoring case, but the target is matched case-sensitively
		// anywhere in the data string.
		if(Intent.ACTION_PACKAGE_DATA_CLEARED.equalsIgnoreCase(intent.getAction())
				&&packageInfo.indexOf(target)!=-1){
			Log.d("Lenovo", "package:contacts' data cleared , PrivateContactData should be cleared");
			// The context is kept in a field first because run() reads it on the new thread.
			new Thread(this).start();
		}
	}
	@Override
	public void run() {
		PrivateContactData.clearData(ctx);
		SettingTools.saveBoolean(ctx, "contact_backup_flag", false);
		SettingTools.saveBoolean(ctx, "contact_restore_flag", false);
	}
}
