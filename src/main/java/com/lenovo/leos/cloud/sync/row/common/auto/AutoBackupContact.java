/*
 * Contact version of AutoBackupManager. The cycle length and last run time live in settings, while
 * the retry count and the interval-rate timestamp live only in the fields of the singleton. backup
 * starts the contact manager's backup, and its onFinish hands the result Bundle to
 * onBackupFinished, which uses the success and fail tests here to pick a notification.
 */
package com.lenovo.leos.cloud.sync.row.common.auto;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.contact.manager.ContactManager;
import com.lenovo.leos.cloud.sync.row.contact.manager.impl.NetContactManagerImpl;

public class AutoBackupContact extends AutoBackupManager {
	private static AutoBackupContact autoBackupContact;
	
	private long lastIntervalRate = 0L;
	
	private int retryCount = 0;
	
	private ContactManager contactManager = NetContactManagerImpl.getInstance();
	
	private AutoBackupContact(Context context) {
		super(context);
	}
	
	/**
	 * Not synchronized. It swaps in the latest context on every call, so all holders of the
	 * singleton see the newest one.
	 */
	public static AutoBackupContact getInstance(Context context) {
		if (autoBackupContact == null) {
			autoBackupContact = new AutoBackupContact(context);
		}
		autoBackupContact.setContext(context);
		return autoBackupContact;
	}
	
	@Override
	protected int getBackupCycle() {
		// -1 when no cycle has been saved, which checkCycle treats as auto backup being off.
		return SettingTools.readInt(context, "CONTACT_AUTO_BACKUP_CYCLE_NEW", -1);
	}

	@Override
	protected long getInterval() {
		// Converts hours to milliseconds, e.g. 24 gives 86,400,000. With -1 the result is
		// negative, but checkCycle returns before using it.
		return getBackupCycle() * 60 * 60 * 1000L;
	}

	@Override
	protected long getLastTime() {
		// -1 when no backup has run, so the first due check counts as overdue.
		return SettingTools.readLong(context, "AUTO_BACKUP_CONTACT_LAST_TIMER", -1L);
	}

	@Override
	protected void saveLastTime(long time) {
		SettingTools.saveLong(context, "AUTO_BACKUP_CONTACT_LAST_TIMER", time);
	}

	@Override
	protected boolean hasBackupFail(Bundle result) {
		int code = result.getInt("result");
		// 0: no error, 100: merged, 110: no change
		return code != 0 && 100 != code && 110 != code;
	}
	
	@Override
	protected void reloadStatisticsData() {
		try {
			StatisticsInfoDataSource.getInstance(context).reloadContactData(); // 更新统计信息
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean hasBackupSuccess(Bundle result) {
		// True only when the code is 0 and at least one of the five counts is positive. A code of
		// 0 with every count zero gives false, and since hasBackupFail is also false for 0, no
		// notification is shown.
		boolean flag = true;
		
		int code = result.getInt("result");
		if (code != 0) {
			flag = false;
		} else {
			int countOfAdd = result.getInt("countOfAdd");
			if (countOfAdd > 0) {
				
			} else {
				int countOfUpdate = result.getInt("countOfUpdate");
				if (countOfUpdate > 0) {
					
				} else {
					int countOfDel = result.getInt("countOfDel");
					if (countOfDel > 0) {
						
					} else {
						int countOfLocalMerge = result.getInt("countOfLocalMerge");
						if (countOfLocalMerge > 0) {
							
						} else {
							int countOfCloudMerge = result.getInt("countOfCloudMerge");
							if (countOfCloudMerge > 0) {
								
							} else {
								flag = false;
							}
						}
					}
				}
			}
		}
		
		return flag;
	}

	@Override
	protected long getLastIntervalRate() {
		return lastIntervalRate;
	}

	@Override
	protected void saveLastIntervalRate(long time) {
		// Held in memory only; a new process starts at 0, so the first checkIntervalRate call
		// passes.
		this.lastIntervalRate = time;
	}

	@Override
	protected int getRetryCount() {
		return retryCount;
	}

	@Override
	protected void addRetryCount() {
		retryCount++;
	}

	@Override
	protected void resetRetryCount() {
		retryCount = 0;
	}
	
	@Override
	protected String getTickerText() {
		return context.getString(R.string.tip_auto_backup_contact_ticker);
	}

	@Override
	protected void showFailNotification() {
		showNotification(context.getString(R.string.tip_auto_backup_contact_fail), context.getString(R.string.tip_backup_contact_notification));
	}

	@Override
	protected int getNotificationId() {
		return CONTACT_NOTIFICATION_ID;
	}

	@Override
	protected void showSuccessNotification(Bundle result) {
		String contentTitle = context.getString(R.string.tip_auto_backup_contact_success);
		StringBuilder contentText = new StringBuilder();
		// Set when any count is positive; with none, no notification is posted.
		boolean flag = false;
		if (result != null) {
			int countOfAdd = result.getInt("countOfAdd");
			int countOfUpdate = result.getInt("countOfUpdate");
			int countOfDel = result.getInt("countOfDel");
			int countOfLocalMerge = result.getInt("countOfLocalMerge");
			int countOfCloudMerge = result.getInt("countOfCloudMerge");
			if (countOfAdd > 0) {
				flag = true;
				contentText.append(context.getString(R.string.tip_auto_backup_contact_success_desc_add, countOfAdd));
			}
			if (countOfUpdate > 0) {
				flag = true;
				contentText.append(context.getString(R.string.tip_auto_backup_contact_success_desc_update, countOfUpdate));
			}
			if (countOfDel > 0) {
				flag = true;
				contentText.append(context.getString(R.string.tip_auto_backup_contact_success_desc_delete, countOfDel));
			}
			if (countOfLocalMerge > 0) {
				flag = true;
				contentText.append(context.getString(R.string.tip_auto_backup_contact_success_desc_local_merge, countOfLocalMerge));
			}
			if (countOfCloudMerge > 0) {
				flag = true;
				contentText.append(context.getString(R.string.tip_auto_backup_contact_success_desc_cloud_merge, countOfCloudMerge));
			}
		}
		
		if (flag) {
			if (contentText.length() > 0) {
				// Removes the last comma found in the joined text, wherever it occurs.
				int lastIndexOf = contentText.lastIndexOf(",");
				if (lastIndexOf != -1) {
					contentText.deleteCharAt(lastIndexOf);
				}
			}
			showNotification(contentTitle, contentText.toString());
		}
	}
	
	@Override
	protected void backup() {
		// Only onFinish acts; the progress callbacks are empty.
		contactManager.startBackup(context, new ProgressListener() {
			
			@Override
			public void onTransferProgress(int category, int[] progress, Bundle backupInfo) {
			
			}
			
			@Override
			public void onProgress(int category, int[] progress, Bundle backupInfo) {
			}
			
			@Override
			public void onFinish(Bundle recoveryInfo) {
				onBackupFinished(recoveryInfo);
			}
		});
	}

}
