/*
 * Decides, per broadcast, among a first-time backup prompt, a periodic backup reminder and an
 * automatic backup. onReceive wraps its work in the background-task counter. It drops broadcasts
 * while offline or within 30 s of the last accepted one, and also when the top task's activity is
 * unknown or is the notify activity itself. It then initialises device info and starts the config
 * download. On user present it may clean the app cache, then either schedules the delayed
 * first-notify thread or checks the two-week reminder, and a reminder path can suppress the
 * automatic backup. Other accepted broadcasts go straight to AutoBackupTask.
 */
package com.lenovo.leos.cloud.sync.row.common.auto;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.CleanAppCache;
import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.common.activity.NotifyAcitvity;
import com.lenovo.leos.cloud.sync.row.common.auto.backup.AutoBackupTask;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.PosterDownloadRun;
import com.lenovo.leos.cloud.sync.row.common.remind.BackupRemindTask;
import com.lenovo.leos.cloud.sync.row.common.remind.RemindCheck;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactUtil;

import java.util.List;

public class FirstNotifyBroadcastReceiver extends BroadcastReceiver {
    /**
     * Replaced on every onReceive; the helpers and the notify thread read it from here.
     */
    private Context context = null;
    private static final String TAG = "AutoBackupTask";
    private boolean needShowFirst;
    private Thread notifyThread = null;
    /**
     * Durations in milliseconds: one day is 86,400,000, thirty days 2,592,000,000, fourteen days
     * 1,209,600,000.
     */
    private final long ONE_DAY_MS = 1000 * 60 * 60 * 24L;
    private final long ONE_MONTH_MS = ONE_DAY_MS * 30;
    private final long TWO_WEEK_MS = ONE_DAY_MS * 14;
    private static final int interval = 30000;
    /**
     * Static, so the 30 s throttle applies across receiver instances in the same process.
     */
    private static long lastReceiveTime = 0;

    /**
     * Updates lastReceiveTime only on success, so rejected broadcasts don't extend the window.
     * Example: accepted at t=0, rejected at t=20 s, accepted again at t=31 s.
     */
    private boolean checkCondition() {
        boolean result = false;
        boolean isNetConnect = Networks.isConnected(context);
        if (isNetConnect) {
            long curr = System.currentTimeMillis();
            if (curr - lastReceiveTime >= interval) {
                lastReceiveTime = curr;
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        Log.d(TAG, "onReceive");
        long start = System.currentTimeMillis();
        this.context = c;
        
        // Raised before any check; every return below lowers it again, keeping the counter
        // balanced.
        ApplicationUtil.increaseBackgroundTask();

        if (!checkCondition()) {
            Log.d(TAG, "checkCondition false");
            ApplicationUtil.decreaseBackgroundTask(c);
            return;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            Log.d(TAG, "activityManager null");
            ApplicationUtil.decreaseBackgroundTask(c);
            return;
        } else {
            // Only the topmost task is inspected.
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
            if (runningTasks == null || runningTasks.size() == 0
                    || runningTasks.get(0).topActivity == null
                    || runningTasks.get(0).topActivity.getClassName().equalsIgnoreCase(NotifyAcitvity.class.getName())) {
                Log.d(TAG, "runningTasks " + runningTasks + " " + (runningTasks != null && runningTasks.size() != 0
                        && runningTasks.get(0).topActivity != null ? runningTasks.get(0).topActivity.getClassName() : "null"));
                ApplicationUtil.decreaseBackgroundTask(c);
                return;
            }
        }
        Devices.checkOrInit(context);
        // Terminal config (splash image, auto sync policy, forced upgrade), at most every 12 hours.
        new PosterDownloadRun(context).start();
        boolean doAutoBackup = true;
        // Cache cleaning and both reminder paths run only for user present.
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_USER_PRESENT)) {
            Log.d(TAG, "android.intent.action.USER_PRESENT");

            // start cleaning app cache task
            checkAndcleanAppCache(context);

            // 提示用户主动备份提示设置
            needShowFirst = SettingTools.readBoolean(context, "show_firstNotify", true);
            Log.d(TAG, "needShowFirst " + needShowFirst);
            if (needShowFirst) {
                long curr = System.currentTimeMillis();
                // The default of 0 lets the first check pass; after that the first-notify thread
                // starts at most once every 30 days.
                if (curr - SettingTools.readLong(context, "show_firstNotify_time", 0) > ONE_MONTH_MS) {
                    SettingTools.saveLong(context, "show_firstNotify_time", curr);
                    startThread();
                }

                // While the first-notify setting is true, user present never triggers an automatic
                // backup, even when the thread was not started.
                doAutoBackup = false;
            } else if (RemindCheck.check(c)) {
                Log.d(TAG, "RemindCheck.check(c)");
                // The remind time is saved whenever RemindCheck passes, whether or not a reminder
                // is then shown.
                RemindCheck.saveRemindTime(c);

                if (checkAndRemindUser()) {
                    doAutoBackup = false;
                }
            }
        }
        Log.d(TAG, "needDoAutoBackupCheck " + doAutoBackup);
        if (doAutoBackup) {
            checkAndAutoBackup();
        }
        Log.d(TAG, "firstNotifyBroadcastReceiver 使用时间:" + (System.currentTimeMillis() - start));
        ApplicationUtil.decreaseBackgroundTask(c);
    }

    /**
     * Starts the automatic backup task and reports true every time.
     */
    private boolean checkAndAutoBackup() {
        AutoBackupTask.getIntance(context).execute();
        return true;
    }

    /**
     * 检测是否符合激活和激活
     * 
     * @param intent
     * @return
     */
    private boolean checkActivation(Intent intent) {
        // Returns false without calling Activation when background data is disabled; otherwise
        // passes whether the intent is BOOT_COMPLETED and returns Activation's result.
        boolean boot = false;
        if (BackgroundDataTools.isEnable(context)) {
            if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                boot = true;
            }
            boot = Activation.checkAndRun(context, boot);
        }
        return boot;
    }

    /**
     * 检测条件并提示用户备份至云端
     */
    private boolean checkAndRemindUser() {
        boolean result = false;
        long curr = System.currentTimeMillis();
        // With no stored time the default is now, so the difference is zero and no reminder is
        // shown on that call.
        long lastTime = SettingTools.readLong(context, "show_NotifySystem_time", curr);
        // More than 14 days since the stored time: records now, clears the first-time setting, and
        // starts the reminder task.
        if (curr - lastTime > TWO_WEEK_MS) {
            SettingTools.saveLong(context, "show_NotifySystem_time", curr);
            SettingTools.saveBoolean(context, "show_NotifySystem_time_first", false);
            new BackupRemindTask(context.getApplicationContext()).start();
            result = true;
        }
        return result;
    }

    void checkAndcleanAppCache(Context context) {
        long time = System.currentTimeMillis();
        String key = "last_clean_cache_time";
        // The value -1 marks that no clean was ever recorded, so the cache is cleaned at once.
        long last = SettingTools.readLong(context, key, -1L);

        if (last == -1) {
            CleanAppCache.cleanAppCache(context);
            SettingTools.saveLong(context, key, time);
        } else if (21600000L + last < time) {
            CleanAppCache.cleanAppCache(context);
            SettingTools.saveLong(context, key, time);
        }
    }

    private void startThread() {
        // At most one notify thread per receiver instance is alive at a time.
        if (notifyThread == null || !notifyThread.isAlive()) {
            // Raised here and lowered at the end of run, after the catch, so exceptions still
            // release it.
            ApplicationUtil.increaseBackgroundTask();
            notifyThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits 15 s and re-reads the setting, since it may have changed in the
                        // meantime.
                        Thread.sleep(15000);
                        needShowFirst = SettingTools.readBoolean(context,
                                "show_firstNotify", true);
                        String number = ContactUtil.doQueryLocalContactNumber(context);
                        // The prompt needs a non-null local contact count other than "0".
                        if (needShowFirst && number != null && !number.equals("0")) {
                            AppInitWork.getInstance(context).setNotifyRuning(true);
                            startShift();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ApplicationUtil.decreaseBackgroundTask(context);
                }
            });
            notifyThread.start();
        }
    }

    private void startShift() {
        Intent newIntent = new Intent(context, NotifyAcitvity.class);
        newIntent.putExtra("notify_Text", context.getString(R.string.remind_message_never_backup));
        // NEW_TASK is required because the activity is started from a receiver's context, not from
        // an activity.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newIntent);
    }

}
