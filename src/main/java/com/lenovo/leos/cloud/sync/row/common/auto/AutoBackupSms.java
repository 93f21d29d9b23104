/*
 * Supplies the SMS-specific parts of the shared auto-backup flow as a process-wide singleton.
 * Settings keys hold the period in hours and the last backup time. Result bundles count as failure
 * when the result is not 0 or 100, and as success when the result is 0 with added or updated
 * messages. backup() starts the network SMS backup and hands the finished bundle to
 * onBackupFinished. The interval-rate time and the retry count live only in this object's fields,
 * unlike the last backup time kept in settings.
 */
package com.lenovo.leos.cloud.sync.row.common.auto;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.sms.manager.SmsManager;
import com.lenovo.leos.cloud.sync.row.sms.manager.impl.NetSmsManagerImpl;

public class AutoBackupSms extends AutoBackupManager {

    private static AutoBackupSms autoBackupSms;

    private SmsManager smsManager;
    private long lastIntervalRate = 0;
    private int retryCount = 0;

    private AutoBackupSms(Context context) {
        super(context);
        smsManager = NetSmsManagerImpl.getInstance();
    }

    /**
     * Creates the instance on the first call and swaps in the latest context on every call, so all
     * callers share one retry count and one interval-rate time.
     */
    public static AutoBackupSms getInstance(Context context) {
        if (autoBackupSms == null) {
            autoBackupSms = new AutoBackupSms(context);
        }
        autoBackupSms.setContext(context);
        return autoBackupSms;
    }

    protected int getBackupCycle() {
        return SettingTools.readInt(context, "AUTO_MSG_BACKUP_PERIOD", -1);
    }

    /**
     * Example: a period of 12 gives 43,200,000 ms; the 1000L factor makes the final multiplication
     * long.
     */
    protected long getInterval() {
        return getBackupCycle() * 60 * 60 * 1000L;
    }

    protected long getLastTime() {
        return SettingTools.readLong(context, "AUTO_BACKUP_MSG_LAST_TIMER", -1);
    }

    protected void saveLastTime(long time) {
        SettingTools.saveLong(context, "AUTO_BACKUP_MSG_LAST_TIMER", time);
    }

    protected boolean hasBackupFail(Bundle info) {
        int result = info.getInt("result");
        if (result != 0 && 100 != result) {// 网络等失败
            return true;
        }
        return false;
    }

    /**
     * Result 0 with nothing added or updated counts as neither success nor failure, and so does
     * result 100.
     */
    protected boolean hasBackupSuccess(Bundle info) {
        int result = info.getInt("result");
        int countOfAdd = info.getInt("countOfAdd");
        int countOfUpdate = info.getInt("countOfUpdate");
        if (result == 0 && (countOfAdd > 0 || countOfUpdate > 0)) {// success
            return true;
        }
        return false;
    }

    protected void reloadStatisticsData() {
        try {
            StatisticsInfoDataSource.getInstance(context).reloadSmsData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected long getLastIntervalRate() {
        return lastIntervalRate;
    }

    protected void saveLastIntervalRate(long time) {
        lastIntervalRate = time;
    }

    protected int getRetryCount() {
        return retryCount;
    }

    protected void addRetryCount() {
        retryCount = retryCount + 1;
    }

    protected void resetRetryCount() {
        retryCount = 0;
    }

    protected void showFailNotification() {
        String ticker = context.getString(R.string.tip_auto_backup_sms_fail);
        String text = context.getString(R.string.tip_backup_sms_notification);
        showNotification(ticker, text);
    }

    /**
     * Posts only when info is present and countOfAdd is positive, so a backup that only updated
     * messages shows no success notice even though hasBackupSuccess accepts it.
     */
    @Override
    protected void showSuccessNotification(Bundle info) {
        String ticker = context.getString(R.string.tip_auto_backup_sms_success);
        String text = null;
        if (info != null) {
            int countOfAdd = info.getInt("countOfAdd");
            if (countOfAdd > 0) {
                text = context.getString(R.string.tip_insert_first_msg_3, countOfAdd);
                showNotification(ticker, text);
            }
        }
    }

    protected void backup() {
        smsManager.startBackup(context, new ProgressListener() {
            @Override
            public void onProgress(int what, int[] args, Bundle data) {

            }

            @Override
            public void onFinish(Bundle info) {
                onBackupFinished(info);
            }

            @Override
            public void onTransferProgress(int what, int[] args, Bundle data) {

            }
        });
    }

    @Override
    protected int getNotificationId() {
        // AutoBackupManager's own id for SMS, which equals CONTACT_NOTIFICATION_ID in the receivers.
        return SMS_NOTIFICATION_ID;
    }

    @Override
    protected String getTickerText() {
        return context.getString(R.string.tip_auto_backup_sms_ticker);
    }

}
