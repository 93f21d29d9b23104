/*
 * Limits reminders to at most one per day by storing the last reminder time in settings under the
 * key REMIND_TIME. check reads that stored time, compares it with now, and writes the new time
 * only when the gap is strictly greater than one day.
 */
package com.lenovo.leos.cloud.sync.row.common.remind;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;

/**
 * 完成提醒的检测（穿插信息）；
 */
public abstract class RemindCheck {
	
	public static final String NAME =  "REMIND_TIME";
	
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	public final static long offset = 24 * 60 * 60 * 1000;
	/**
	 * 给一段时间里面只能有一个下提醒时使用(每次提醒的时间间隔不能小于某段时间)
	 * @param context
	 */
	public static void saveRemindTime(Context context) {
		long reminTime = System.currentTimeMillis();
		SettingTools.saveLong(context, NAME, reminTime);
	}
	
	/**
	 * Returns 0 when nothing has been stored yet, which makes the first call to check always due.
	 */
	public static long readRemindTime(Context context) {
		return SettingTools.readLong(context, NAME, 0L);
	}
	
	/**
	 * Stores now as the new reminder time only when it returns true.
	 */
	public static boolean check(Context context) {
		long l = readRemindTime(context);
		long current = System.currentTimeMillis();
		// Example: last reminder at T and now T + 25 h gives 90,000,000 > 86,400,000, so it is
		// due; exactly 24 h later it is not, because the comparison is strict.
		boolean due = current - l > offset;
		if (due) {
			saveRemindTime(context);
		}
		return due;
	}
}
