/*
 * Builds BackupResult reports from stored settings and filtered call log queries. Both checks
 * count the entries dated after a stored backup time; with the default time 0, every filtered
 * entry counts. checkAutoBackup also adds up the dates of those entries and compares the total
 * with the one saved last time.
 */
package com.lenovo.leos.cloud.sync.row.calllog.dao;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;

public class CallogMetadataManagerImpl implements CalllogMetadataManager {

	@Override
	public BackupResult checkBackup(Context context) {
		CalllogDaoImpl calllogDao = new CalllogDaoImpl();
		BackupResult backupInfo = new BackupResult();
		
		backupInfo.backuped = SettingTools.readBoolean(context, "CHECK_CALLLOG_BACKED", false);
		
		long lastBackTime = SettingTools.readLong(context, "CHECK_CALLLOG_LAST_BACKED_TIME", 0L);

		String where = CallLog.Calls.DATE + ">?";
		String[] whereParams = new String[] { "" + lastBackTime };
		Cursor allCursor =  calllogDao.getCalllogCursor(context, where, whereParams, null);
		backupInfo.opAdd = allCursor.getCount();
		backupInfo.newTimeSum = true; // 不做推荐备份日志的检查
		allCursor.close();
		
		return backupInfo;
	}

	@Override
	public BackupResult checkAutoBackup(Context context) {
		CalllogDaoImpl calllogDao = new CalllogDaoImpl();
		BackupResult backupInfo = new BackupResult();
		
		backupInfo.backuped = SettingTools.readBoolean(context, "CHECK_CALLLOG_BACKED", false);
		
		long lastBackTime = SettingTools.readLong(context, "CHECK_CALLLOG_LAST_AUTO_BACKED_TIME", 0L);

		String where = CallLog.Calls.DATE + ">?";
		String[] whereParams = new String[] { "" + lastBackTime };
		Cursor allCursor =  calllogDao.getCalllogCursor(context, where, whereParams, null);
		backupInfo.opAdd = allCursor.getCount(); // opAdd表示上次自动备份后本地新增的通话记录数
		allCursor.close();

	    
	    // This variant applies the same type filter, so the summed rows are the ones counted
	    // above.
	    String[] fileds = new String[]{CallLog.Calls.DATE};
	    Cursor cursor = calllogDao.getCalllogCursor(context,
				fileds, where, whereParams);
	    
	    if (cursor != null) {
	    	long sumTime = 0L;
	    	try {
	    		while (cursor.moveToNext()) {
	    			long time = cursor.getLong(0);
	    			sumTime += time;
	    		}
	    	} finally {
	    		if (cursor != null) {
	    			cursor.close();
	    		}
	    	}

	    	long lastSumTime = SettingTools.readLong(context, "CHECK_CALLLOG_SUMTIME", 0L);

	    	// The new sum is saved during the check itself, so a second call over the same entries
	    	// does not set newTimeSum. Example: dates 1000 and 2000 give 3000; against a stored 0
	    	// the sums differ, so 3000 is saved and newTimeSum becomes true.
	    	if (sumTime != lastSumTime) {
	    		SettingTools.saveLong(context, "CHECK_CALLLOG_SUMTIME", sumTime);
	    		backupInfo.newTimeSum = true;
	    	}
	    }
		
		return backupInfo;
	}
}
