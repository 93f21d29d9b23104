/*
 * Reads the app's own package metadata and decides when the process may end itself. Callers wrap
 * background work in increaseBackgroundTask and decreaseBackgroundTask, which share a lock-guarded
 * counter. When the count drops to zero, killBackgroudProcess checks that AppInitWork reports
 * neither UI nor notify work running, waits two seconds, and checks again. Only then does it kill
 * the package's background processes and exit the VM.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.auto.AppInitWork;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public final class ApplicationUtil {

  public static final String LENOVO_CHANNEL = "lenovo:channel";
  /**
   * Delay in milliseconds between the first check and the recheck before exiting.
   */
  private static final long lazyKillTime = 2000;
  private static final ReentrantLock reentrantLock = new ReentrantLock();
  private static AtomicInteger backgroundTaskCount = new AtomicInteger(0);

  private ApplicationUtil() {

  }

  public static PackageInfo getCurPackageInfo(final Context context)
      throws PackageManager.NameNotFoundException {
    final PackageManager manager = context.getPackageManager();
    final PackageInfo info =
        manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    return info;
  }
  
  /**
   * Returns an empty string when the package lookup fails or the metadata bundle is absent, since
   * the resulting exceptions are caught; a missing key yields null from Bundle.getString.
   */
  public static String getMetaData(final Context context, String key) {
    String value = "";
    try {
      PackageInfo info = getCurPackageInfo(context);
      Bundle metaData = info.applicationInfo.metaData;
      value = metaData.getString(key);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }
  
  /**
   * 检查UI线程，NOTIFY线程是否在跑，后台任务数为0，则杀进程
   */
  public static void killBackgroudProcess(Context context) {
    if(context==null) {
      Log.d("ApplicationUtil", "KillBackgroudProcess context is null");
      return;
    }
    final Context appContext = context.getApplicationContext();
      boolean uiRuning = AppInitWork.getInstance(appContext).isUiRuning();
      boolean notifyRuning = AppInitWork.getInstance(appContext).isNotifyRuning();
      int count = getBackgroundTaskCount();
      Log.d("ApplicationUtil", "KillBackgroudProcess " + uiRuning + " " + notifyRuning +" " + count );
      if(!uiRuning && !notifyRuning && count==0
          ) {
        Log.d("ApplicationUtil", "KillBackgroudProcess lazy " + lazyKillTime+ "ms..." );
        new Thread() {
          @Override
          public void run() {
            try {
              sleep(lazyKillTime);
            }catch(Exception e) {
              
            }
            // The recheck after the delay lets work that began during those two seconds cancel the
            // exit.
            boolean uiRuning = AppInitWork.getInstance(appContext).isUiRuning();
            boolean notifyRuning = AppInitWork.getInstance(appContext).isNotifyRuning();
            int count = getBackgroundTaskCount();
            Log.d("ApplicationUtil", "KillBackgroudProcess in lazy " + uiRuning + " " + notifyRuning +" " + count );
            if(!uiRuning && !notifyRuning && count==0
                ) {
              Log.d("ApplicationUtil", "KillBackgroudProcess in lazy ..." );
              String packageName = appContext.getPackageName();
              ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
              activityManager.killBackgroundProcesses(packageName);
              System.exit(0);
            }else{
              Log.d("ApplicationUtil", "not KillBackgroudProcess in lazy ..." );
            }
          }
        }.start();
      }
  
  }

  public static void increaseBackgroundTask() {
    try {
      reentrantLock.lock();
      backgroundTaskCount.incrementAndGet();
    } finally {
      reentrantLock.unlock();
    }
  }
  
  /**
   * 每次减少后台任务数，如果是到了0则杀进程
   */
  public static void decreaseBackgroundTask(final Context context) {
    try {
      reentrantLock.lock();
      int afterCurrent=-1;
      // The counter never goes below zero: a call at zero leaves afterCurrent at -1, so no exit is
      // tried. For example, 1 becomes 0 and triggers the check, while a second call at 0 does
      // nothing.
      if (backgroundTaskCount.get() > 0) {
        afterCurrent = backgroundTaskCount.decrementAndGet();
      }
      if (afterCurrent == 0) {
        // Called with the lock held; the getBackgroundTaskCount call inside runs on this same
        // thread and succeeds because the lock is reentrant.
        killBackgroudProcess(context);
      }
    } finally {
      reentrantLock.unlock();
    }
  }
  
  public static int getBackgroundTaskCount() {
    try {
      reentrantLock.lock();
      return backgroundTaskCount.get();
    } finally {
      reentrantLock.unlock();
    }
  }

}
