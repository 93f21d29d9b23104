/*
 * Base of the app task holders that pages use to start, watch and finish backup, restore and
 * delete tasks. A start call hands its arguments to the parent holder, which builds parentTask.
 * executeTask then runs that task on a worker thread under a wake lock after a one-second delay.
 * Progress and finish events from tasks pass through ProgressProxy, which feeds the holder's
 * AppContext and the page's listener and writes an operate log. On a rooted device it also saves
 * restore records and may post a completion notification. Three shared instances, one per kind,
 * are created when the class loads, and subclasses supply the AppContext and the data loader.
 */
package com.lenovo.leos.cloud.sync.row.app.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.row.app.biz.AppBackupContext;
import com.lenovo.leos.cloud.sync.row.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.row.app.biz.AppRegainContext;
import com.lenovo.leos.cloud.sync.row.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.app.layout.RestoreAppReportActivity;
import com.lenovo.leos.cloud.sync.row.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.row.app.utils.InstalledSuccessAppNameUtil;
import com.lenovo.leos.cloud.sync.row.app.utils.RegainAppDBUtil;
import com.lenovo.leos.cloud.sync.row.common.task.ParentTaskHolderAbs;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.row.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.row.common.util.WakeLockUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Holder 用于在各交互页面持有任务，包括获取每个生命周期事件
 */
public abstract class AppTaskHolder extends ParentTaskHolderAbs{

	public static final String APP_BACKUP_MOD = "APP_BACKUP_MOD";
	public static final String APP_DATA_BACKUP_MOD = "APP_DATA_BACKUP_MOD";
	/**
	 * Modes are matched by value against the third start argument. Each regain constant holds the
	 * same text as its backup counterpart, so one argument value serves both.
	 */
	public static final String APP_REGAIN_MOD = "APP_BACKUP_MOD";
	public static final String APP_DATA_REGAIN_MOD = "APP_DATA_BACKUP_MOD";
	/**
	 * Created once at class load; the getters below always return these same instances, so holder
	 * state is shared across pages.
	 */
	private static AppTaskHolder backupHolder = new AppBackupTaskHolder();
	private static AppTaskHolder regainHolder = new AppRegainTaskHolder();
	private static AppTaskHolder deleteHolder = new AppDeleteTaskHolder();

	public static AppTaskHolder getBackupTaskHolder() {
		return backupHolder;
	}

	public static AppTaskHolder getRegainTaskHolder() {
		return regainHolder;
	}
	
	public static AppTaskHolder getDeleteTaskHolder()
	{
	    return deleteHolder;
	}
	
	
	public abstract AppContext getAppContext();

	/**
	 * Casts the subclass's context; calling this on a holder whose context is another type throws
	 * ClassCastException.
	 */
	public AppBackupContext getBackupContext() {
		return (AppBackupContext) getAppContext();
	}

	public AppRegainContext getRegainContext() {
		return (AppRegainContext) getAppContext();
	}

	public abstract AsyncTaskExecuter loadData(Context context, Handler handler);

	@Override
	protected String getTaskModule() {
		return "app";
	}

	@Override
	public int getTaskModuleId() {
		return 3;
	}


	protected final String getTaskModle(Object... objects) {
	    String taskMod = null;
	    // A mode is returned only when the argument array has exactly three elements; it is taken
	    // from the third element, which must be a String. Any other length gives null.
	    if(objects != null && objects.length == 3){
	        taskMod = (String)objects[2];
	    }
	    return taskMod;
	}

	public List<ListItem> getParams(Object[] objects) {
        // The first argument is taken as the item list without a check; a null or empty array
        // gives an empty list.
        return (List<ListItem>) ((objects == null || objects.length <= 0) ? Collections
                .emptyList() : objects[0]);
    }
	
	@Override
	protected ProgressableTask onStartBackupTask(Context context,Object... objects) {
        return null;
    }

    @Override
    protected ProgressableTask onStartRestoreTask(Context context,Object... objects) {
        return null;
    }
    
    @Override
    protected final ProgressListener getActivtiyListener(Object... objects) {
        ProgressListener listener = null;
        // Returns the first argument that is a ProgressListener, or null when there is none.
        for (Object obj : objects) {
            if (obj instanceof ProgressListener) {
                listener = (ProgressListener) obj;
                break;
            }
        }
        return listener;
    }
    
	@Override
    public void startBackupTask(Context context,Object... objects){
        super.startBackupTask(context, objects);
        // parentTask is built by the parent call, so that call must run first.
        executeTask(parentTask);
    }
	
    /**
     * 开始恢复任务同时传递若干参数来实现界面交互
     */
    @Override
    public void startRestoreTask(Context context, Object... objects) {
        super.startRestoreTask(context, objects);
        executeTask(parentTask);
    }

    void executeTask(final ProgressableTask task) {
        if (lifeCircleListener != null) {
            lifeCircleListener.onTaskStart(); // 通知任务开始
        }
        
        /* Run the task on a background thread so the caller returns immediately */
        Thread thr = new Thread("ExecuteTask") {
            @Override
            public void run() {
                try {
                    // Both the delay and the wake lock happen off the caller's thread. An
                    // interrupted sleep is only logged, and the task still starts.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    WakeLockUtil.acquireWakeLock(context);
                    task.start(); //真正启动任务
                } finally {
                    // Released in finally, so a task that throws does not keep the device awake.
                    WakeLockUtil.releaseWakeLock();
                }
            }
        };
        thr.start();
    }

    
    /**
     * 记录任务状态并转发给界面监听器
     */
    @Override
    protected void onProgressAction(int status, int[] progress, Bundle data) {
        // Stored whether or not a page listener is attached; oldProgress only changes when one is.
        taskStatus.status = status;
        taskStatus.progressFactor = progress;
        taskStatus.bundle = data;
        if (activityListener != null) {
            activityListener.onProgress(status, progress, data);
            oldProgress = progress[0];
        }
        taskStatus.taskStatus = 1;
    }
    
    public void notifyTaskFinish(Context context, int successCount){
			try {
				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent resultIntent = new Intent(context,
						RestoreAppReportActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, 16);
				@SuppressWarnings("deprecation")
				Notification n = new Notification.Builder(context)
						.setContentTitle(context.getString(R.string.regain_app_finish_notify_title))
						.setContentText(context.getString(R.string.regain_app_finish_notify_content,
										successCount,InstalledSuccessAppNameUtil.getCount())).setSmallIcon(R.drawable.logo)
						.build();
				n.flags = Notification.FLAG_AUTO_CANCEL;
				n.contentIntent = contentIntent;
				// The count from InstalledSuccessAppNameUtil is placed in the text before clear
				// empties it for the next run. Any failure here is only logged.
				nm.notify(123, n);
				InstalledSuccessAppNameUtil.clear();
			} catch (Exception e) {
				Log.d("butnet", "AppTaskHolder.AppTaskHolder exception", e);
			}
    }
    
    public class ProgressProxy implements ProgressListener {

        /**
         * Read once, when the proxy is created, so it holds whatever progressListener was at that
         * moment.
         */
        private ProgressListener delegate = progressListener;
        

        @Override
        public void onTransferProgress(int status, int[] progress, Bundle b) {
            // Each event reaches the holder's AppContext first and the delegate second.
            getAppContext().onTransferProgress(status, progress, b);
            delegate.onTransferProgress(status, progress, b);
        }

        @Override
        public void onFinish(Bundle data) {
            // A null bundle is only logged; no lifecycle stop, delegate call or clearTask follows.
            if (data == null) {
                Log.w("AppTaskHolder", "Bundle is null");
            } else {
                try{
                    // Logging errors are caught so that the finish steps below still run.
                    recordOperateLog(data);
                }catch(Exception e){
                    Log.e("AppTaskHolder", "recordUserlogError:" + e.getMessage());
                }
                getAppContext().onFinish(data);
                if (lifeCircleListener != null) {
                    lifeCircleListener.onTaskStop();
                }

                // if restore app, rooted and some apps restored, show notification
                int successCount = data.getInt("countOfAdd");
                long restoredTime = data.getLong("restoredTime");
                // Root detection runs off the main thread. The three values are boxed as Integer,
                // Long and Integer in this order, matching the casts in doInBackground.
                new IsRootedTask().execute(successCount, restoredTime, taskStatus.taskType);
                
                delegate.onFinish(data);
                // Cleared only after the delegate has seen the finish data.
                clearTask();
               
            }
        }
        public void recordOperateLog(Bundle data){
            TaskInfo info = TaskInfoBuilder.build(data, taskStatus.module_id, taskStatus.taskType);
            // The task info is built from the finish data plus the module id and task type held in
            // taskStatus.
            UserLog record = Messagebuilder.newMessageBuilder(context).buildUserLog(info, data);
            if(record != null){
                OperateLogTools.save(context, record);
            }
        }
        @Override
        public void onProgress(int status, int[] progress, Bundle data) {
            getAppContext().onProgress(status, progress, data);
            delegate.onProgress(status, progress, data);
        }
        
        class IsRootedTask extends AsyncTask<Object,Void,Boolean>{
            private int successCount = 0;
            private int taskType = -1;
            private long restoredTime = 0;
            @Override
            protected Boolean doInBackground(Object... params) {
                successCount = (Integer)params[0];
                restoredTime = (Long)params[1];
                taskType = (Integer)params[2];
                return RootUtils.isRooted();
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // An unrooted device skips both the save and the notification. A rooted device
                // always saves, and only a task of type 2 with a nonzero success count also stamps
                // the restore time and posts the notification.
                if(result){
                    RegainAppDBUtil.getInstance(context).save();
                    if(successCount!=0 && taskType == 2){
                        RegainAppDBUtil.getInstance(context).setRestoredTime(restoredTime);
                        notifyTaskFinish(context, successCount);
                    }
                }
            }
        }
    }
    
    
    
    /**
     * Optional; every use checks it for null, so pages that never set it get no start or stop
     * calls.
     */
    private AppLifeCircleListener lifeCircleListener;

    public interface AppLifeCircleListener {
        void onTaskStart(); //开始任务时发出通知
        void onTaskStop();  //结束任务时发出通知
    }

    public void setLifeCircleListener(AppLifeCircleListener lifeCircleListener) {
        this.lifeCircleListener = lifeCircleListener;
    }
    
    /** 检查busybox是否存在，存在则修改权限，否则从assets拷贝 */
    protected void checkIfBusyboxExists(Context mContext)throws IOException {
        String[] fileNameArray = mContext.fileList();
        // Searches the app's private file list. A copy that is found only has its mode reset to
        // 755 through a root command, which can throw IOException.
        for(String fileName: fileNameArray){
            if(fileName.equals("busybox")){
                changeBusyboxPermission(mContext);
                return;
            }
        }
        // When no copy exists, it is copied from the assets, and that step also sets the mode.
        prepareBusybox(mContext);
    }

    private void changeBusyboxPermission(Context mContext) throws IOException {
        String filePath = mContext.getFilesDir()+"/busybox";
        String command = "chmod 755 "+filePath;
        RootUtils.runRootCommand(command);
    }

    /** 将busybox文件从assets拷贝到应用私有目录*/
    private void prepareBusybox(Context mContext) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is =  mContext.getAssets().open("busybox");
            fos = mContext.openFileOutput("busybox",Context.MODE_PRIVATE);
            byte[] buffer = new byte[1024];
            int count = 0;
            // Copies in 1024-byte chunks until read returns zero or less.
            while((count = is.read(buffer))>0){
                fos.write(buffer,0,count);
            }
            is.close();
            fos.close();
            changeBusyboxPermission(mContext);
        } catch (IOException e) {
            // On any I/O failure, including one from the chmod, the streams are closed and the
            // file is deleted. The error is not passed to the caller.
            e.printStackTrace();
            IOUtils.cleanup(is, fos);
            String filePath = mContext.getFilesDir()+"/busybox";
            File busyFile = new File(filePath);
            busyFile.delete();
        }
    }
}
