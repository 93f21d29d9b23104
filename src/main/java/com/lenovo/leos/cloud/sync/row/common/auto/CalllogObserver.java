/*
 * Debounces call-log change notifications. onChange records the time and raises a flag. A polling
 * thread, started by the constructor, checks every 300 ms. Once the flag is set and more than 3000
 * ms have passed since the last change, it clears the flag and, if the UI process is running,
 * reloads the local call-log count. A burst of changes therefore gives one reload after the
 * changes stop.
 */
package com.lenovo.leos.cloud.sync.row.common.auto;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;

public class CalllogObserver extends ContentObserver implements Runnable {

    private static CalllogObserver instance = null;
    final Context                  mContext;
    /**
     * Volatile because onChange writes these on the handler's thread while the polling thread
     * reads them.
     */
    private volatile boolean       needLoadLocalNumber = false;
    private volatile long          timeOnChange        = System.currentTimeMillis();

    /**
     * Each constructed observer starts its own thread, which loops for the life of the process.
     */
    private CalllogObserver(Handler handler, Context context) {
        super(handler);
        this.mContext = context;
        Thread t = new Thread(this);
        t.start();
    }

    @Override
    public void run() {
        while (true) {
            long curr = System.currentTimeMillis();
            try {
                // Example: changes at t=0 and t=2000 move timeOnChange to 2000, so the reload
                // waits for the first poll after t=5000.
                if (needLoadLocalNumber && (curr - timeOnChange > 3000)) {
                    // Cleared before loading, so a change that arrives during the load sets the
                    // flag again and schedules another reload.
                    needLoadLocalNumber = false;
                    if (AppInitWork.getInstance(mContext).isUiRuning()) {// 如果UI进程还在运行，就处理
                        StatisticsInfoDataSource.getInstance(mContext).loadLocalCalllogNumber();
                    }
                }
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handler and context are used only on the call that creates the instance; later calls return
     * it unchanged.
     */
    public static CalllogObserver getInstance(Handler handler, Context context) {
        if (instance == null) {
            instance = new CalllogObserver(handler, context);
        }
        return instance;
    }

    @Override
    public void onChange(boolean selfChange) {
        timeOnChange = System.currentTimeMillis();
        needLoadLocalNumber = true;
        super.onChange(selfChange);
    }
}
