/*
 * Backs up every local app the server says still needs backing up, one app at a time. start first
 * checks that the server is reachable, then asks for each app's backup status. It keeps installed
 * apps whose status is NOT_EXISTS or EXISTS, then runs a link request for EXISTS apps and an
 * upload for the rest. Each request is awaited before the next begins. Progress goes to 5 after
 * the check and rises to 100 as apps finish. Each exception type maps to a numeric result, and a
 * cancellation overrides whatever result was set.
 */
package com.lenovo.leos.cloud.sync.row.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.lenovo.leos.cloud.sync.row.app.AppBackupService;
import com.lenovo.leos.cloud.sync.row.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.Status;
import com.lenovo.leos.cloud.sync.row.app.http.result.BackupCheckResult;
import com.lenovo.leos.cloud.sync.row.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class AppNetBackupTask extends AppTaskAdapter {
    /**
     * Number of apps selected by checkAppState, used as the progress denominator.
     */
    private int total;
    /**
     * Apps finished successfully so far.
     */
    private int count;
    /**
     * The request now running, kept so cancel can stop it.
     */
    private AsyncTaskExecuter task; 
    private long startTime;
    
    public AppNetBackupTask(Context context) {
        // Starts with an empty list, which checkAppState fills.
        super(context, new ArrayList<>());
    }

    @Override
    public int start() {
        startTime = System.currentTimeMillis();
        setProgressStatus(1);
        try {
            // An unreachable server becomes an IOException, so it ends in result 3.
            if (!Utility.isServerReachable(context, netCancelLister)) {
                throw new IOException();
            }
            setProgressStatus(1005);
            checkAppState();
            notifyProgress(5);
            startAppBackup();
            setProgressStatus(10000);
        } catch (STAuthorizationException e) {
            result = 4;
        } catch (SocketException e) {
            result = 6;
        } catch (IOException e) {
            result = 3;
        } catch (UserCancelException e) {
            result = 1;
        } catch (Exception e) {
            result = 2;
        } finally {
            // Finish is reported on every path, including failures and cancellation.
            notifyFinish();
        }
        // A cancel that raced with a normal finish or another exception still reports result 1.
        if(isCancelled()){
            result = 1;
        }
        return result;
    }

    private void checkAppState() throws Exception {
        AppBackupService backupService = AppBackupService.getInstance(context);
        BackupCheckResult result = backupService.backupCheck();
        List<BackupStatus> list = result.getAppstatus();
        if(list != null){
            for(BackupStatus status : list){
                if(isCancelled()){
                    throw new UserCancelException();
                }
                Status s = status.getStatus();
                // Apps the server lists but the local cache lacks are skipped.
                LocalAppInfo app = Devices.getAppInfoFromCache(context, status.getPackageName());
                if(app != null){
                    app.setStatus(s);
                    // Apps with any other status are neither linked nor uploaded.
                    if(s == Status.NOT_EXISTS || s == Status.EXISTS){
                        appInfos.add(app);
                    }
                }
            }
        }
        total = appInfos.size();
    }

    private void startAppBackup() throws Exception {
        // Looper.prepare throws if this thread already has a looper, so start must run on a thread
        // without one.
        Looper.prepare();
        for(AppInfo appInfo : appInfos){
            if(isCancelled()){
                throw new UserCancelException();
            }
            // Stored before waiting so cancel can stop the request while get is blocking.
            task = AsyncTaskExecuter.execute(context, factoryCreate((LocalAppInfo) appInfo));
            // A lost connection aborts the rest of the backup with result 6.
            if(!Networks.isConnected(context)){
                throw new SocketException();
            }
            // Blocks until this app's request finishes, which keeps the requests in order.
            HttpResult httpResult = (HttpResult) task.get();
            // One failed app stops the whole run with result 3.
            if(!HttpResult.isSuccessful(httpResult)){
                throw new IOException();
            }
            count++;
            // Maps completed apps onto 5..100. With count 3 and total 10, that is 0.3 × 95 = 28.5,
            // truncated to 28, plus 5 = 33. When the last app is done it reaches 100.
            notifyProgress((int) (((double) count / total) * 95) + 5);
        }
    }

    private AsyncTaskExecuter.NetworkExecute<?, Integer> factoryCreate(LocalAppInfo appInfo) {
        if (appInfo.getStatus() == Status.EXISTS) {
            return new AsyncTaskExecuter.AppLinkExecute(appInfo);
        } else {
            return new AsyncTaskExecuter.AppUploadExecute(appInfo);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // The current request is only cancelled while it is running. Later apps are stopped by the
        // isCancelled checks in the loop.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }
    
    @Override
    protected void addOtherFinishParam(Bundle p) {
        // Reports how many apps were selected, not how many succeeded.
        p.putInt("countOfAdd", appInfos.size());
        p.putLong("costTime", System.currentTimeMillis() - startTime);
    }
}
