/*
 * Debounces contact change notifications into two follow-up loads. onChange stamps the time and
 * raises two flags, and a thread started by the constructor polls once a second. After 3 s with no
 * change, the first flag reloads the local contact count if the UI is running, and it always
 * resets two saved backup and restore flags. After 5 s with no change, the second flag reloads the
 * prepare-operate local number, but only when the UI is running and neither the current automatic
 * task holder nor the current manual one is a running contact task. Until then it is retried on
 * each poll.
 */
package com.lenovo.leos.cloud.sync.row.common.auto;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.auto.backup.AutoTaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.contact.task.taskholder.ContactTaskHolder;

public class ContactObserver extends ContentObserver implements Runnable {

    private static ContactObserver instance = null;
    final Context                  mContext;
    private volatile boolean       needLoadLocalNumber   = false;
    /**
     * Cleared only when the load really runs, so it stays pending while a contact task is running
     * or the UI is down.
     */
    private volatile boolean       needLoadPrepareAndCombine = false;
    private volatile long          timeOnChange        = System.currentTimeMillis();

    private ContactObserver(Handler handler, Context context) {
        super(handler);
        this.mContext = context;
        Thread t = new Thread(this);
        t.start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                // The sleep comes first, so the first check happens a second after start;
                // exceptions are caught so the loop keeps going.
                Thread.sleep(1000);
                long curr = System.currentTimeMillis();
                StatisticsInfoDataSource stateInfo = StatisticsInfoDataSource.getInstance(mContext);
                if (needLoadLocalNumber && (curr - timeOnChange > 3000)) {
                    needLoadLocalNumber = false;
                    if (AppInitWork.getInstance(mContext).isUiRuning()) {// 如果UI进程还在运行，就处理
                        stateInfo.loadLocalContactNumber();
                        
                    }
                    // These two saved flags are reset each time the 3 s debounce fires, whether or
                    // not the UI is running.
                    SettingTools.saveBoolean(mContext, "contact_backup_flag", false);
                    SettingTools.saveBoolean(mContext, "contact_restore_flag", false);
                }
                if (needLoadPrepareAndCombine) {
                    TaskHolder autoLeashTaskHolder = AutoTaskHoldersManager.getCurrent();
                    TaskHolder taskHolder = TaskHoldersManager.getCurrent();
                    boolean flag = false;
                    // Example: a change at t=0 triggers the count reload near t=4000 (first poll
                    // after 3000), while this branch waits for a poll after t=5000 with no contact
                    // task running.
                    if (curr - timeOnChange > 5000) {
                        flag = AppInitWork.getInstance(mContext).isUiRuning();
                        // A holder that is not a ContactTaskHolder, null included because
                        // instanceof is false for null, passes; a contact holder passes only when
                        // it is not running.
                        flag &= !(autoLeashTaskHolder instanceof ContactTaskHolder)
                                || !isTaskRunning(autoLeashTaskHolder);
                        flag &= !(taskHolder instanceof ContactTaskHolder)
                                || !isTaskRunning(taskHolder);
                        if (flag) {
                            needLoadPrepareAndCombine = false;
                            stateInfo.doLoadPrepareOperateLocalNumber();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Running means status code 1; a null status counts as not running.
     */
    private boolean isTaskRunning(TaskHolder taskHolder) {
        boolean running = false;
        TaskStatus status = taskHolder.getCurrentStatus();
        if (status != null) {
            running = status.taskStatus == 1;
        }
        return running;
    }

    public static ContactObserver getInstance(Handler handler, Context context) {
        if (instance == null) {
            instance = new ContactObserver(handler, context);
        }
        return instance;
    }

    @Override
    public void onChange(boolean selfChange) {
        timeOnChange = System.currentTimeMillis();
        needLoadLocalNumber = true;
        needLoadPrepareAndCombine = true;
        super.onChange(selfChange);
    }
}
