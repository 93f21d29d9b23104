/*
 * Base for automatic backups. Subclasses supply storage for the timers and retry counter, the
 * tests that sort a result into success or failure, notification text, and the backup call. This
 * class decides when a backup is due through checkCycle and checkIntervalRate. It then handles the
 * finished result: on success it shows a notification, sets the daily reaper and reloads
 * statistics; on failure it retries up to RETRY_LIMIT times before showing the fail notification.
 * Notifications open Config.mainActivity.
 */
package com.lenovo.leos.cloud.sync.row.common.auto;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.Config;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactUtil;

public abstract class AutoBackupManager {
	public static final int SMS_NOTIFICATION_ID = 1;
	public static final int CONTACT_NOTIFICATION_ID = 2;
	
	/**
	 * One hour in milliseconds.
	 */
	protected final int INTERVAL_RATE = 3600000;
	
	protected final int RETRY_LIMIT = 5;
	
	protected Context context;
	
	protected AutoBackupManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Passes, and records the current time, only when at least an hour has gone by. Example: last
	 * set at 1,000,000 ms and now 2,000,000 ms is 1,000,000 apart, below 3,600,000, so it returns
	 * false and keeps the old time.
	 */
	public boolean checkIntervalRate() {
		boolean flag = true;
		
		long curr = System.currentTimeMillis();
		if (curr - getLastIntervalRate() < INTERVAL_RATE) {
			flag = false;
		} else {
			saveLastIntervalRate(curr);
		}
		
		return flag;
	}
	
	abstract protected long getLastIntervalRate();
	abstract protected void saveLastIntervalRate(long time);
	
	/**
	 * Returns false when no cycle is set (-1). When a backup is due and the device is online and
	 * logged in, the current time is stored at once, so a check right after returns false even if
	 * the backup has not run yet.
	 */
	public boolean checkCycle() {
		boolean flag = false;
		
		if (getBackupCycle() == -1) {
			return flag;
		}
		long nowtime = System.currentTimeMillis();
		long interval = getInterval();
		long lasttime = getLastTime();
		if ((nowtime - lasttime) >= interval && checkNetworkAndLogin()) {
			saveLastTime(System.currentTimeMillis());
		}
		// true whenever the cycle has elapsed, even offline or logged out. In that case the time
		// is not saved, so the following check is true again.
		if ((nowtime - lasttime) >= interval) {
			flag = true;
		}
		
		return flag;
	}
	
	public boolean checkNetworkAndLogin() {
		boolean flag = false;
		
		if(Utility.isNetworkConnected(context)) {
			String ticket = ContactUtil.getContactUserTicket(context);
			String currentUser = Utility.getUserName(context);
			// Either a contact ticket or a user name is enough to count as logged in.
			if(!TextUtils.isEmpty(ticket) || !TextUtils.isEmpty(currentUser)) {
				flag = true;
			}
		}
		
		return flag;
	}
	
	protected void onBackupFinished(Bundle result) {
		if (hasBackupSuccess(result)) {
			showSuccessNotification(result);
			ReaperUtil.setDailyReaper(context, 1);
			reloadStatisticsData();
		} else if (hasBackupFail(result)) {
			if (!failRetry()) {
				showFailNotification();
			}
		}
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	protected boolean failRetry() {
		boolean flag = false;
		
		int curr = getRetryCount();
		// With a limit of 5, counts 0 through 4 each allow a retry. The sixth consecutive failure
		// resets the count to 0 and returns false, so the fail notification shows and the next
		// failure starts a new series.
		if (curr < RETRY_LIMIT) {
			flag = true;
			addRetryCount();
			// Reset the timers so the next check runs the backup again
			saveLastIntervalRate(0L);
			saveLastTime(0L);
		} else {
			resetRetryCount();
		}
		
		return flag;
	}
	
	public void showNotification(String contentTitle, String contentText) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.notification_logo).setAutoCancel(true)
        .setContentTitle(contentTitle)
        .setContentText(contentText);
		
		Intent resultIntent = new Intent(context, Config.mainActivity);

		// Builds a back stack from the main activity's declared parents, so Back from the opened
		// screen follows that stack.
		TaskStackBuilder stackBuilder = TaskStackBuilder.from(context);
		stackBuilder.addParentStack(Config.mainActivity);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            0, PendingIntent.FLAG_UPDATE_CURRENT
		        );
		mBuilder.setContentIntent(resultPendingIntent);
		
		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// One fixed id per backup type, so a newer notification replaces the earlier one of the
		// same type.
		mNotificationManager.notify(getNotificationId(), mBuilder.getNotification());
	}
	
	protected abstract int getBackupCycle();
	
	protected abstract long getInterval();
	
	protected abstract long getLastTime();
	
	protected abstract void saveLastTime(long time);
	
	protected abstract void reloadStatisticsData();
	
	protected abstract boolean hasBackupSuccess(Bundle result);
	
	protected abstract boolean hasBackupFail(Bundle result);
	
	protected abstract int getRetryCount();
	
	protected abstract void addRetryCount();
	
	protected abstract void resetRetryCount();
	
	abstract protected String getTickerText();
	
	abstract protected void showSuccessNotification(Bundle result);
	
	abstract protected void showFailNotification();
	
	abstract protected void backup();

	abstract protected int getNotificationId();
	
}
