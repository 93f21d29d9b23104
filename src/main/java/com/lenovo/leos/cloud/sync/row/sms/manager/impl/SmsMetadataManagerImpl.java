/*
 * Counts the SMS dated later than the last recorded backup time, read from settings, and reports
 * the count in a BackupResult together with the stored backed-up flag. checkBackup uses the manual
 * backup time and always sets newTimeSum. checkAutoBackup uses the auto backup time and sets
 * newTimeSum only when the sum of those messages' dates differs from the sum saved last time,
 * saving the new sum as it goes.
 */
package com.lenovo.leos.cloud.sync.row.sms.manager.impl;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.sms.dao.SmsDaoImpl;
import com.lenovo.leos.cloud.sync.row.sms.manager.SmsMetadataManager;

public class SmsMetadataManagerImpl implements SmsMetadataManager {

    @Override
    public BackupResult checkBackup(Context context) {
        SmsDaoImpl smsDao=new SmsDaoImpl();
        BackupResult info = new BackupResult();
        info.backuped = SettingTools.readBoolean(context, "CHECK_SMS_BACKED", false);
        // Defaults to 0 when nothing is stored, so the query then counts every message with a date
        // above zero.
        long backTime = SettingTools.readLong(context, "CHECK_SMS_LAST_BACKED_TIME", 0);
        String where = "date>?";
        String[] params = new String[]{backTime + ""};
        Cursor cursor = smsDao.getSmsCursor(context, where, params, null);
        info.opAdd = cursor.getCount();
        info.newTimeSum = true;
        cursor.close();
        return info;
    }

    @Override
    public BackupResult checkAutoBackup(Context context) {
    	SmsDaoImpl smsDao=new SmsDaoImpl();
        BackupResult info = new BackupResult();
        info.backuped = SettingTools.readBoolean(context, "CHECK_SMS_BACKED", false);
        long backTime = SettingTools.readLong(context, "CHECK_SMS_LAST_AUTO_BACKED_TIME", 0);
        Log.d("butnet","sms checkAutoBackup query "+info.backuped +" "+backTime);
        String where = "date>?";
        String[] params = new String[]{backTime + ""};
        Cursor cursor = smsDao.getSmsCursor(context, where, params, null);
        info.opAdd = cursor.getCount();
        cursor.close();
        
        // sum of the dates of all sms newer than the last auto backup
        String[] selectionSql = new String[]{"sum(date) From sms where date>"+backTime +"--"};
        Cursor cur= smsDao.getAutobackupCheckCursor(context, selectionSql);
        // With a null cursor the sum check is skipped and newTimeSum stays as BackupResult left
        // it.
        if (cur != null) {
        	long sum_date = 0l;
        	// Keeps the value of the last row; with no row the sum stays 0.
        	while (cur.moveToNext()) {
        		sum_date = cur.getLong(0);
        	}
        	
        	// The new sum is saved right away, so a second call with no change in messages does
        	// not set newTimeSum.
        	if (sum_date != SettingTools.readLong(context, "CHECK_SMS_SUMTIME", 0)) {
                SettingTools.saveLong(context, "CHECK_SMS_SUMTIME", sum_date);
        		info.newTimeSum = true;
        	}
        	cur.close();
        }


        return info;
        
        
    }

}
