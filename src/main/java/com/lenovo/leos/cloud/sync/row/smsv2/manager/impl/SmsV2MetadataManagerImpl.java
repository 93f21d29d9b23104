/*
 * Builds BackupResult summaries by counting messages dated after a backup time stored through
 * SettingTools. checkAutoBackup also compares a sum of message dates with the last saved sum to
 * flag changes, and saves the new sum when the two differ.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.manager.impl;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.sms.dao.SmsDaoImpl;
import com.lenovo.leos.cloud.sync.row.sms.manager.SmsMetadataManager;

public class SmsV2MetadataManagerImpl implements SmsMetadataManager {

	@Override
	public BackupResult checkBackup(Context ctx) {
		SmsDaoImpl smsDao = new SmsDaoImpl();
		BackupResult info = new BackupResult();
		info.backuped = SettingTools.readBoolean(ctx,
				"CHECK_SMS_BACKED", false);
		long backTime = SettingTools.readLong(ctx,
				"CHECK_SMS_LAST_BACKED_TIME", 0);
		// The stored long is passed as a string argument; the default of 0 counts every message
		// with a positive date.
		String where = "date>?";
		String[] selectionArgs = new String[] { backTime + "" };
		Cursor cursor = smsDao.getSmsCursor(ctx, where, selectionArgs, null);
		info.opAdd = cursor.getCount();
		// Always true here; only checkAutoBackup computes this flag.
		info.newTimeSum = true;
		cursor.close();
		return info;
	}

	@Override
	public BackupResult checkAutoBackup(Context ctx) {
		SmsDaoImpl smsDao = new SmsDaoImpl();
		BackupResult info = new BackupResult();
		info.backuped = SettingTools.readBoolean(ctx,
				"CHECK_SMS_BACKED", false);
		long backTime = SettingTools.readLong(ctx,
				"CHECK_SMS_LAST_AUTO_BACKED_TIME", 0);
		String where = "date>?";
		String[] selectionArgs = new String[] { backTime + "" };
		Cursor cursor = smsDao.getSmsCursor(ctx, where, selectionArgs, null);
		info.opAdd = cursor.getCount();
		cursor.close();
		String[] checkAutoBackupSmsArgs = new String[] { "sum(date) From sms where date>"
				+ backTime + "--" };
		Cursor timecursor = smsDao.getAutobackupCheckCursor(ctx,
				checkAutoBackupSmsArgs);
		if (timecursor != null) {
			long timeSum = 0;
			// If several rows come back, only the last row's first column is kept.
			while (timecursor.moveToNext()) {
				timeSum = timecursor.getLong(0);
			}
			// Because the new sum is saved here, a second call with unchanged messages no longer
			// sets newTimeSum.
			if (timeSum != SettingTools.readLong(ctx,
					"CHECK_SMS_SUMTIME", 0)) {
				SettingTools.saveLong(ctx, "CHECK_SMS_SUMTIME",
						timeSum);
				info.newTimeSum = true;
			}
			timecursor.close();
		}
		return info;
	}

}
