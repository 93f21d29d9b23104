/*
 * Keeps one static TaskManager reachable through static methods, so callers can read its status or
 * cancel it without binding. The service itself cancels a running task only when it is destroyed.
 */
package com.lenovo.leos.cloud.sync.row.onekey.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.onekey.manager.TaskManager;

public class OnekeyTaskService extends Service {
    private static TaskManager taskManager;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.e("service", "service: onekey");
        // START_STICKY_COMPATIBILITY asks the system to recreate the service after it is killed,
        // with no guarantee that onStartCommand runs again.
        return Service.START_STICKY_COMPATIBILITY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    // -1: no task manager, 2: canceled, otherwise the manager's own status
    public static int getTaskStatus(){
    	// Cancellation takes priority over the manager's own status: a canceled manager reports 2
    	// whatever getTaskStatus returns.
    	return taskManager == null ? -1 : (taskManager.isCanceled() ? 2 : taskManager.getTaskStatus());
    }
    
    /**
     * 取消所有任务
     */
    public static void cancelTask() {
        cancelDoingTask();
    }

    @Override
    public void onDestroy() {
        
        cancelDoingTask();
        
        super.onDestroy();
    }

    // status 1 means the task is running
    private static void cancelDoingTask() {
        if (taskManager != null && taskManager.getTaskStatus() == 1) {
        	taskManager.cancel();
        }
    }
    
}
