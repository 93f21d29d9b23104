/*
 * Runs scheduled SMS and contact backups from a broadcast and reminds the user to back up
 * contacts. onReceive throttles runs to about one per hour while the network is up, then on a new
 * thread backs up SMS, then contacts, and checks the two-week reminder only if no contact backup
 * started. Each backup compares now with a last-run time kept in settings and stores the new time
 * before starting; failure paths can reset it to -1 so a later broadcast retries. Results arrive
 * in ProgressListener callbacks that post system notifications or open NotifyAcitvity, and several
 * helpers read the context field that onReceive sets.
 */
package com.lenovo.leos.cloud.sync.row.common.auto;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.common.Config;
import com.lenovo.leos.cloud.sync.row.common.activity.NotifyAcitvity;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.remind.RemindCheck;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.manager.ContactManager;
import com.lenovo.leos.cloud.sync.row.contact.manager.impl.NetContactManagerImpl;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.row.sms.manager.SmsManager;
import com.lenovo.leos.cloud.sync.row.sms.manager.impl.NetSmsManagerImpl;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AutoBackupReceiver2 extends BroadcastReceiver {

    public static final int CONTACT_NOTIFICATION_ID = 1;
    public static final int SMS_NOTIFICATION_ID = 0;

    private final long ALL_MS_OF_ONE_HOUR = 1 * 60 * 60 * 1000;
    /**
     * 2 weeks = 1,209,600,000 ms; the int product stays below Integer.MAX_VALUE, so it is exact
     * before being widened to long.
     */
    private final long ALL_MS_OF_TOW_WEEK = 2 * 7 * 24 * 60 * 60 * 1000;

    /**
     * Static, so the hourly throttle is shared by every receiver instance in the process; it
     * starts at 0 so the first check passes, and the SMS failure callback sets it back to 0 so the
     * next broadcast can run at once.
     */
    private static long lastReceiveTime = 0;

    /**
     * Set by each onReceive and read by helpers that take no context parameter, such as
     * buildSuccessMessage and buildLocalContactNotification.
     */
    private Context context;

    /**
     * Returns true only when the network is connected and at least an hour has passed since the
     * last accepted broadcast, and records now as that broadcast. Example: with one accepted at
     * 10:00, a broadcast at 10:30 returns false and keeps 10:00, and one at 11:05 returns true and
     * stores 11:05. Without network the stored time is left alone.
     */
    private boolean checkCondition() {
        boolean isNetConnect = Networks.isConnected(context);
        boolean flag = false;
        if (isNetConnect) {
            long curr = System.currentTimeMillis();
            if (curr - lastReceiveTime >= ALL_MS_OF_ONE_HOUR) {
                lastReceiveTime = curr;
                flag = true;
            }
        }
        return flag;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        this.context = c;
        if (checkCondition()) {
            Log.d("AutoBackupReceiver", "receive auto backup: " + new Date());
            // The work runs off the main thread because it includes blocking contact queries and
            // backup starts. Because the reminder runs only when checkAndBackupContact returned
            // false, an automatic contact backup and the reminder never happen in the same run.
            new Thread() {
                public void run() {

                    long nowtime = System.currentTimeMillis();
                    checkAndBackupSMS(context, nowtime);
                    boolean isBackuping = checkAndBackupContact(context,
                            nowtime);
                    if (!isBackuping) {
                        checkAndShowContactBackupNotification(context, nowtime);
                    }
                }
            }.start();
        }
    }

    /**
     * The period is in hours and -1 means off. The last time defaults to -1, so with no record,
     * nowtime - (-1) exceeds any real interval and the backup runs. Example: a period of 24 gives
     * 86,400,000 ms, so a backup stamped at 08:00 is due again from 08:00 the next day.
     */
    private void checkAndBackupSMS(Context context, long nowtime) {
        int backupCycle = SettingTools.readInt(context,
                "AUTO_MSG_BACKUP_PERIOD", -1);
        if (backupCycle != -1) {
            long interval = backupCycle * 60 * 60 * 1000L;
            long lasttime = SettingTools.readLong(context,
                    "AUTO_BACKUP_MSG_LAST_TIMER", -1);
            if (nowtime - lasttime >= interval) {
                Log.d("AutoBackupReceiver", " auto backup sms start...");
                // Stamped before the asynchronous backup starts, so a broadcast arriving meanwhile
                // sees a fresh time and starts no second SMS backup.
                SettingTools.saveLong(context,
                        "AUTO_BACKUP_MSG_LAST_TIMER", nowtime);
                SmsManager smsManager = NetSmsManagerImpl.getInstance();
                smsManager.startBackup(context, new ProgressListener() {
                    public void onTransferProgress(int what, int[] args,
                            Bundle data) {

                    }

                    public void onProgress(int what, int[] args, Bundle data) {
                    }

                    public void onFinish(Bundle info) {
                        ReaperUtil.setDailyReaper(context, 1);
                        int result = info.getInt("result");
                        int countOfAdd = info.getInt("countOfAdd");
                        int countOfUpdate = info.getInt("countOfUpdate");
                        // Any result other than 0 or 100 is a failure: the stamp becomes -1 and
                        // the throttle is cleared, so the next connected broadcast retries. Result
                        // 100 leaves the stamp as it is.
                        if (result != 0 && 100 != result) {// 网络等失败
                            SettingTools
                                    .saveLong(
                                            context,
                                            "AUTO_BACKUP_MSG_LAST_TIMER",
                                            -1);
                            lastReceiveTime = 0;
                        } else if (result == 0 && (countOfAdd > 0 || countOfUpdate > 0)) {// success

                            // Reached only for result 0 with at least one added or updated
                            // message. The statistics reload happens only while the UI is running,
                            // and its exceptions are caught so they cannot end the callback.
                            String msg = context.getString(R.string.sms_backup_title);
                            if (!TextUtils.isEmpty(msg)) {
                                showAutoBackupNotification(context, true, msg, SMS_NOTIFICATION_ID);

                                try {
                                    if (AppInitWork.getInstance(context).isUiRuning()) {
                                        StatisticsInfoDataSource.getInstance(context).reloadSmsData();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });

            }
        }
    }

    /**
     * 检查通讯录备份， 以备份周期为备份间隔，如果大于间隔，则发起备份
     * 
     * @return 是否正在进行备份, 如果备份周期数据非法表示不需要备份，没有进行
     */
    private boolean checkAndBackupContact(Context context, long nowtime) {
        int backupCycle = SettingTools.readInt(context,
                "CONTACT_AUTO_BACKUP_CYCLE_NEW", -1);
        if (backupCycle != -1) {
            // Same scheme as SMS with the contact keys: -1 disables it, and a missing last time
            // makes the backup due at once. Example: a period of 168 gives 604,800,000 ms.
            long interval = backupCycle * 60 * 60 * 1000L;
            long lasttime = SettingTools.readLong(context,
                    "AUTO_BACKUP_CONTACT_LAST_TIMER", -1);
            if (nowtime - lasttime >= interval) {
                Log.d("AutoBackupReceiver", " auto backup contact start...");
                SettingTools.saveLong(context,
                        "AUTO_BACKUP_CONTACT_LAST_TIMER", nowtime);
                backupContact(context);
                return true;
            }
        }
        return false;
    }

    /**
     * 检查备份通知，过了两周则提示用户进行备份的通知
     */
    private void checkAndShowContactBackupNotification(Context context,
            long nowtime) {
        // The reminder can fire only when the stored show_firstNotify flag is false; with no
        // stored value it defaults to true and the two-week check is skipped.
        boolean needShowFirst = SettingTools.readBoolean(context,
                "show_firstNotify", true);
        // Defaults to nowtime when no reminder time is stored, which the final block uses to
        // detect that case.
        long lasttime = SettingTools.readLong(context,
                "BACKUP_CONTACT_NOTIFICATION_LAST_TIMER", nowtime);
        // 不是第一次显示
        if (!needShowFirst) {
            // Example: with a reminder stored at some time on day 0, a run at that time on day 14
            // or later passes, but RemindCheck.check must also agree before the time is stored and
            // the notification built.
            if (nowtime - lasttime >= ALL_MS_OF_TOW_WEEK) { // 两周
                Log.d("AutoBackupReceiver", " backup notification start...");
                // 提示备份
                if (RemindCheck.check(context)) {

                    SettingTools
                            .saveLong(context,
                                    "BACKUP_CONTACT_NOTIFICATION_LAST_TIMER",
                                    nowtime);
                    // Notification
                    buildNotification(context);
                    RemindCheck.saveRemindTime(context);
                }
            }
        }
        // 表示第一次进入程序
        if (lasttime == nowtime) {
            // With no stored time the default made lasttime equal nowtime, so storing now starts
            // the two-week clock from this run.
            SettingTools
                    .saveLong(
                            context,
                            "BACKUP_CONTACT_NOTIFICATION_LAST_TIMER",
                            nowtime);
        }
    }

    /**
     * Starts the network backup only with network and either a ticket or a user name; otherwise it
     * goes straight to the local-change check that may post a failure notice.
     */
    private void backupContact(Context context) {
        String ticket = ContactUtil.getContactUserTicket(context);
        String currentUser = Utility.getUserName(context);
        Log.d("AutoBackupReceiver",
                "auto backup contact, username: " + currentUser + ",network :"
                        + Utility.isNetworkConnected(context) + ",hasTicket:"
                        + !TextUtils.isEmpty(ticket));
        if (!Utility.isNetworkConnected(context)
                || (TextUtils.isEmpty(ticket) && TextUtils.isEmpty(currentUser))) {
            buildLocalContactNotification();
        } else {

            ContactManager contactManager = NetContactManagerImpl.getInstance();
            contactManager.startBackup(context, new ProgressListener() {
                public void onTransferProgress(int what, int[] args,
                        Bundle data) {
                }
                public void onProgress(int what, int[] args, Bundle data) {
                }
                public void onFinish(Bundle info) {

                    int result = info.getInt("result");
                    // Results other than 0, 100 and 110 are failures; 100 and 110 end silently and
                    // leave the stamp set.
                    if (result != 0 && 100 != result && 110 != result) {// 网络等失败

                        buildLocalContactNotification();
                    } else if (result == 0) { // success

                        // A null message means nothing was added, updated, deleted or merged, so
                        // there is no notification, no daily reaper call and no statistics reload.
                        String msg = buildSuccessMessage(info);
                        if (!TextUtils.isEmpty(msg)) {
                            showAutoBackupNotification(context, true, msg,
                                    CONTACT_NOTIFICATION_ID);
                            ReaperUtil
                                    .setDailyReaper(
                                            context,
                                            1);
                            try {
                                StatisticsInfoDataSource
                                        .getInstance(context).reloadContactData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Posts under the given id, so a later call with the same id replaces the earlier notice.
     * Empty text falls back to the default success or failure string chosen by iSuccess. Tapping
     * opens Config.mainActivity and auto-cancels the notice, and DEFAULT_ALL enables the default
     * sound, vibration and lights. Exceptions are logged and swallowed so they cannot end the
     * backup thread or callback.
     */
    public void showAutoBackupNotification(Context context, boolean iSuccess, CharSequence notiText,
            int id) {
        try {
            Intent i = new Intent(context, Config.mainActivity);
            PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);


            if (TextUtils.isEmpty(notiText)) {
                if(iSuccess) {
                    notiText = context.getText(R.string.contact_notify_autobackup_success);
                } else {
                    notiText = context.getText(R.string.contact_notify_backup);
                }
            }
            Notification.Action action = new Notification.Action(R.drawable.notification_logo, context.getText(R.string.contact_sys_title), pi);
            Notification.Builder builder = new Notification.Builder(context);
            Notification n = builder.setContentTitle(context.getString(R.string.contact_sys_title))
                    .setSmallIcon(R.drawable.notification_logo).setContentText(notiText).build();

            n.defaults = Notification.DEFAULT_ALL;
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.contentIntent = pi;

            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(id, n);
        } catch (Exception e) {
            Log.d("butnet", "AutoBackupReceiver2.showAutoBackupNotification exception", e);
        }
    }

    // 生成成功备份的信息如：增加1，更新2，删除3，合并15
    protected String buildSuccessMessage(Bundle info) {

        // Returns null when all five counts are zero or less. With no add, update or delete but
        // some merges, the text is the success line plus the merge lines. Otherwise it is the
        // success line, the prefix, each positive add, update and delete count, then any merge
        // lines. Example: add 1, update 2, delete 0 and local merge 3 give success, prefix, insert
        // 1, update 2, a blank line, then the phone merge line with 3. Strings come from the
        // context field, which onReceive must have set.
        int countOfAdd = info.getInt("countOfAdd");
        int countOfUpdate = info.getInt("countOfUpdate");
        int countOfDel = info.getInt("countOfDel");

        int countOfLocalMerge = info.getInt("countOfLocalMerge");
        int countOfCloudMerge = info.getInt("countOfCloudMerge");

        StringBuffer message = new StringBuffer();

        if (countOfAdd <= 0 && countOfUpdate <= 0 && countOfDel <= 0) {
            if (countOfLocalMerge <= 0 && countOfCloudMerge <= 0) {
                return null;
            }
            message.append(context
                    .getString(R.string.tip_auto_backup_contact_success));
            if (countOfLocalMerge > 0 || countOfCloudMerge > 0) {
                message.append("\n");
            }
            if (countOfLocalMerge > 0) {
                message.append("\n");
                message.append(context
                        .getString(R.string.tip_merg_contact_phone)).append(countOfLocalMerge)
                        .append(context.getString(R.string.tip_merg_last_msg));
            }
            if (countOfCloudMerge > 0) {
                message.append("\n");
                message.append(context
                        .getString(R.string.tip_merg_contact_cloud)).append(countOfCloudMerge)
                        .append(context.getString(R.string.tip_merg_last_msg));
            }
            return message.toString();
        }
        message.append(context
                .getString(R.string.tip_auto_backup_contact_success)).append(context
                .getString(R.string.tip_auto_backup_contact_prefix));
        if (countOfAdd > 0) {
            message.append(context.getString(R.string.tip_insert_first_msg))
                    .append(countOfAdd);
        }
        if (countOfUpdate > 0) {
            message.append(context.getString(R.string.tip_update_first_msg))
                    .append(countOfUpdate);
        }
        if (countOfDel > 0) {
            message.append(context.getString(R.string.tip_delete_first_msg))
                    .append(countOfDel);
        }

        // One break here plus one before each merge line leaves an empty line before the first
        // merge line.
        if (countOfLocalMerge > 0 || countOfCloudMerge > 0) {
            message.append("\n");
        }

        if (countOfLocalMerge > 0) {
            message.append("\n");
            message.append(context
                    .getString(R.string.tip_merg_contact_phone)).append(countOfLocalMerge)
                    .append(context.getString(R.string.tip_merg_last_msg));
        }
        if (countOfCloudMerge > 0) {
            message.append("\n");
            message.append(context
                    .getString(R.string.tip_merg_contact_cloud)).append(countOfCloudMerge)
                    .append(context.getString(R.string.tip_merg_last_msg));
        }
        return message.toString();
    }

    /**
     * Acts only if local contacts changed since the stored version. An empty ticket picks the
     * login-failure text and otherwise the network-failure text, and the contact stamp is then
     * reset to -1 so the next due check retries. With no change, no notice is shown and the stamp
     * stays.
     */
    private void buildLocalContactNotification() {
        boolean needBackup = ifLocalContactNeedBackup();
        if (needBackup) {
            String ticket = ContactUtil.getContactUserTicket(context);
            if (TextUtils.isEmpty(ticket)) {// 用户登陆失败
                showAutoBackupNotification(context, false, context
                                .getString(R.string.contact_notify_autobackup_failed_login),
                        CONTACT_NOTIFICATION_ID);
            } else {
                showAutoBackupNotification(context, false, context
                                .getString(R.string.contact_notify_autobackup_failed_network),
                        CONTACT_NOTIFICATION_ID);
            }

            // 清空上次同步的时间
            SettingTools.saveLong(context,
                    "AUTO_BACKUP_CONTACT_LAST_TIMER", -1);
        }
    }

    /**
     * With no network, or with neither a ticket nor a user name, it falls back to the local-change
     * dialog; otherwise it asks the server for differences first.
     */
    private void buildNotification(Context context) {

        String ticket = ContactUtil.getContactUserTicket(context);
        String currentUser = Utility.getUserName(context);
        Log.d("AutoBackupReceiver",
                "backup contact notification, username: " + currentUser
                        + ",network :" + Utility.isNetworkConnected(context)
                        + ",hasTicket:" + !TextUtils.isEmpty(ticket));
        if ((TextUtils.isEmpty(ticket) && TextUtils.isEmpty(currentUser))
                || !Utility.isNetworkConnected(context)) {// 用户登陆失败或无网络
            buildLocalContactNotificationDialog();
        } else {
            buildCloudContactNotification();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a non-Activity
     * context; the text travels in the notify_Text extra.
     */
    private void showNotification(Context context, String notificationMsg) {
        Intent intentNotification = new Intent(context, NotifyAcitvity.class);
        intentNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentNotification.putExtra("notify_Text", notificationMsg);
        context.startActivity(intentNotification);
    }

    private void buildLocalContactNotificationDialog() {
        boolean needBackup = ifLocalContactNeedBackup();
        // 通知备份
        if (needBackup) {
            String notificationMsg;
            notificationMsg = context.getString(
                    R.string.tip_backup_contact_notification);
            showNotification(context, notificationMsg);
        }
    }

    /**
     * Runs both contact queries on a single-thread executor and blocks on future.get(), so the
     * caller still waits. An exception inside a query leaves its slot at 0, and a failed get
     * leaves both at 0, either of which makes the result false. It returns true only when the
     * contact count and the version value are both nonzero and the version differs from the stored
     * contact_local_total_version. Example: version 57, stored 50 and 120 contacts give true,
     * while stored 57 gives false.
     */
    private boolean ifLocalContactNeedBackup() {
        int localCountVersion = 0;
        int localCountContact = 0;
        Callable<int[]> call = new Callable<int[]>() {
            public int[] call() {
                int[] result = new int[2];
                try {
                    result[0] = ContactUtil.computeContactVersions(context);
                    result[1] = Integer.parseInt(ContactUtil
                            .doQueryLocalContactNumber(context));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
        };
        ExecutorService service = Executors.newSingleThreadExecutor();
        Future<int[]> future = service.submit(call);
        try {
            int[] taskResult = future.get();
            localCountVersion = taskResult[0];
            localCountContact = taskResult[1];

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Shut down in finally so no executor thread is left running after each check.
            service.shutdown();
        }
        int savedCountVersion = SettingTools.readInt(context,
                "contact_local_total_version", 0);

        return !((localCountContact == 0 || localCountVersion == 0) || (localCountVersion == savedCountVersion));
    }

    /**
     * With result 0 and any add, update or delete, it opens the dialog with the not-same text, the
     * built difference message and the call-to-action text. Result 0 with no differences shows
     * nothing, and any other result falls back to the local check dialog.
     */
    private void buildCloudContactNotification() {
        ContactManager contactManager = NetContactManagerImpl.getInstance();
        contactManager.checkBackupData(context, new ProgressListener() {
            public void onTransferProgress(int what, int[] args, Bundle data) {
            }

            @Override
            public void onProgress(int what, int[] args, Bundle data) {
            }

            public void onFinish(Bundle bundle) {
                int result = bundle.getInt("result");
                int countOfAdd = bundle.getInt("countOfAdd");
                int countOfUpdate = bundle.getInt("countOfUpdate");
                int countOfDel = bundle.getInt("countOfDel");

                if (result == 0) { // success
                    // 比较服务端的数据来判断是否备份
                    // 显示信息
                    if (countOfAdd > 0 || countOfUpdate > 0 || countOfDel > 0) {

                        StringBuilder buff = new StringBuilder(context.getString(R.string.tip_backup_contact_not_same));
                        buff.append(Messagebuilder.newMessageBuilder(context).buildWithHead(null, countOfAdd, countOfUpdate, countOfDel));
                        buff.append(", ");
                        buff.append(context.getString(R.string.tip_bakcup_contact_do_msg));
                        String notificationMsg = buff.toString();

                        showNotification(context, notificationMsg);
                    }
                    // Returning here keeps a successful server check from also running the local
                    // fallback below.
                    return;
                }
                buildLocalContactNotificationDialog();
            }
        });

    }

}
