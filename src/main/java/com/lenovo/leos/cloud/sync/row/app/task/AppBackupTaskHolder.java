/*
 * Runs the backup side of the app screen: it supplies the backup context, starts the chosen backup
 * task, and loads the server's backup check. A started task is either an app backup or an app-data
 * backup, picked by the task mode in the params, and it reports progress to one shared listener.
 * loadData runs exetuce on the AsyncTaskExecuter. exetuce asks the server for each app's backup
 * status and, on a rooted device with free external space, builds a per-package data size map from
 * three busybox du runs. onUpdateUI then turns the result code into a handler message for the
 * screen.
 */
package com.lenovo.leos.cloud.sync.row.app.task;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.app.AppBackupService;
import com.lenovo.leos.cloud.sync.row.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.row.app.biz.AppBackupContext;
import com.lenovo.leos.cloud.sync.row.app.biz.AppBackupTask;
import com.lenovo.leos.cloud.sync.row.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.row.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.row.app.data.task.biz.AppdataBackupTask;
import com.lenovo.leos.cloud.sync.row.app.data.util.BackupUtils;
import com.lenovo.leos.cloud.sync.row.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.row.app.http.result.BackupCheckResult;
import com.lenovo.leos.cloud.sync.row.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.util.ExternalStorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppBackupTaskHolder extends AppTaskHolder {
    /**
     * One listener instance is attached to every task this holder starts.
     */
    private ProgressProxy proxy = new ProgressProxy();
    private AppBackupContext backupContext;

    @Override
    public AppContext getAppContext() {
        // Fetched lazily and then cached in the field, which other methods read directly.
        if (backupContext == null) {
            backupContext = AppBackupContext.getInstance();
        }
        return backupContext;
    }
    
    @Override
    protected ProgressableTask onStartBackupTask(Context context, Object... params) {
        List<ListItem> backupList=getParams(params);
        // Reads the field directly, so getAppContext must have run before this or backupContext is
        // null here.
        backupContext.setSpecialState(backupList);
        String taskMod=getTaskModle(params);
        ProgressableTask task ;
        // An empty mode or "APP_BACKUP_MOD" starts a plain app backup, and any other mode starts
        // an app-data backup.
        if(TextUtils.isEmpty(taskMod)||"APP_BACKUP_MOD".equals(taskMod)){
            task = new AppBackupTask(context, backupList);
        }else{
            task = new AppdataBackupTask(context, backupList);
        }
        task.setProgressListener(proxy);
        return task;
    }
    
    // Parses "size\tpath" lines from du output and adds or subtracts the sizes per package.
    private void fillCacheMap(final String result, int sub, boolean plus, Map<String, Long> dataSizeMap){
        // Null or empty du output is ignored and leaves the map unchanged.
        if(!TextUtils.isEmpty(result) ){
            getAppContext();
            // Splitting on both tab and newline turns "size\tpath" lines into alternating tokens:
            // even indexes hold sizes and odd indexes hold paths.
            String[] res = result.split("\t|\n");
            for (int i = 0; i < res.length; i = i + 2) {
                // sub is the length of the fixed path prefix. For "/data/data/com.a",
                // getDataDirectory is "/data" (5 characters) plus 6 for "/data/", so sub is 11 and
                // the key becomes "com.a".
                String key = res[i + 1].substring(sub);
                if(key.contains("/")){
                    // Keeps only the first path segment, so "com.a/lib" and "com.a/cache" fold
                    // into the same key "com.a" as the package's total.
                    key = key.substring(0, key.indexOf("/"));
                }
                Long value = dataSizeMap.get(key);
                if (value == null) {
                    value = (long) 0;
                }
                // du -s reports sizes in 1 KiB blocks, so each size is multiplied by 1024 to get
                // bytes. A "12" line adds or subtracts 12288.
                if(plus)
                    value = value + Long.parseLong(res[i]) * 1024;
                else
                    value = value - Long.parseLong(res[i]) * 1024;
                dataSizeMap.put(key, value);
            }
        }
    }

    @Override
    public AsyncTaskExecuter loadData(final Context context, final Handler handler) {
        AsyncTaskExecuter.AppExecute<BackupCheckResult> invoke = new AsyncTaskExecuter.AppExecute<BackupCheckResult>() {

            @Override
            protected BackupCheckResult newResult() {
                return new BackupCheckResult();
            }

            @Override
            protected BackupCheckResult exetuce(AppBackupService backupService) throws IOException, STAuthorizationException {
                // Runs before any size measurement in this load.
                new BackupUtils(context).deleteDataFile(null);
                checkIfBusyboxExists(context);
                getAppContext();
                // The rooted flag is passed so the server check matches what this device can back
                // up.
                BackupCheckResult result = backupService.backupCheck(RootUtils.isRooted());
                long availableSize = ExternalStorage.getAvailableSize();
                // Sizes are only measured when root can run du and external storage reports more
                // than zero bytes free. Otherwise the context's size map is not updated.
                if (RootUtils.isRooted() && availableSize > 0) {
                    String result2;
                    Map<String, Long> dataSizeMap = new HashMap<String, Long>();
                    String pach = context.getFilesDir().getAbsolutePath() + "/busybox";
                    // First pass adds each package's whole directory under the internal data
                    // directory.
                    String cm = pach +" du -s " + Environment.getDataDirectory() + "/data/*";
                    result2 = RootUtils.runRootCommandForResult(cm);
                    // Adding 6 skips the "/data/" that follows the data directory in each path.
                    int sub = (Environment.getDataDirectory().getAbsolutePath()).length() + 6;
                    fillCacheMap(result2, sub, true, dataSizeMap);
                    
                    // Second pass subtracts each package's lib and cache directories, so these are
                    // not counted as data to back up.
                    cm = pach+" du -s " + Environment.getDataDirectory() + "/data/*/lib " + Environment.getDataDirectory()
                            + "/data/*/cache";
                    result2 = RootUtils.runRootCommandForResult(cm);
                    fillCacheMap(result2, sub, false, dataSizeMap);
                    
                    cm = pach+" du -s " + Environment.getExternalStorageDirectory() + "/Android/data/*";
                    // Adding 14 skips "/Android/data/" after the external storage root, so the key
                    // starts at the package name.
                    sub = (Environment.getExternalStorageDirectory().getAbsolutePath()).length() + 14;
                    result2 = RootUtils.runRootCommandForResult(cm);
                    // Third pass adds the package's folder on external storage to the same key.
                    fillCacheMap(result2, sub, true, dataSizeMap);
                    backupContext.setDataSizeMap(dataSizeMap);
                }
                return result;
            }

            @Override
            protected void onUnauthorized(HttpResult result) {
                // 401 tells the screen the session is not authorized.
                handler.sendEmptyMessage(401);
            }

            @Override
            protected void onUpdateUI(Context context, BackupCheckResult result) {
                if (result != null) {
                    int code = result.getResult();
                    switch (code) {
                        // Code 0 means success: the per-app statuses refresh the context before
                        // the screen is told with message 0.
                        case 0:
                            List<BackupStatus> s = result.getAppstatus();
                            getBackupContext().updateBackupCheckup(context, s);
                            handler.sendEmptyMessage(0);
                            break;
                        // 500 is forwarded unchanged, and every other code collapses to message 1.
                        // A null result sends nothing.
                        case 500: 
                             handler.sendEmptyMessage(code);
                            break;
                        default:
                            handler.sendEmptyMessage(1);

                            break;
                    }
                }
            }

            @Override
            public void cancel() {

            }
            
        };
        return AsyncTaskExecuter.execute(context, invoke);
    }
}
