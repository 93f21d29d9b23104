/*
 * Restores backed-up apps from the cloud by downloading them one after another. checkAppState
 * takes the server's recovery list and skips apps whose last version is already downloaded. It
 * keeps installed apps that are older than the cloud version and whose package MD5 matches, and
 * apps that are not installed whose version match value is 0 or 2. The sizes of the kept apps are
 * summed into totalSize. startAppRestore then downloads each kept app and waits for it before the
 * next, reporting progress by bytes. start maps exceptions to result codes, with out-of-space
 * errors split by whether external storage is mounted.
 */
package com.lenovo.leos.cloud.sync.row.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.lenovo.leos.cloud.sync.row.app.AppBackupService;
import com.lenovo.leos.cloud.sync.row.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.Status;
import com.lenovo.leos.cloud.sync.row.app.content.Version;
import com.lenovo.leos.cloud.sync.row.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.row.app.http.result.RecoveryCheckResult;
import com.lenovo.leos.cloud.sync.row.app.utils.ExceptionUtils;
import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class AppNetRestoreTask extends AppTaskAdapter {
    /**
     * Sum of the sizes of all selected apps, used as the progress denominator.
     */
    private long totalSize;
    /**
     * Bytes of apps whose download progress reached their full size. It offsets progress for later
     * apps and is reported as flow.
     */
    private long doneSize;
    /**
     * Downloads that returned success.
     */
    private int count;
    private long startTime;
    /**
     * The download now running, kept so cancel can stop it.
     */
    private AsyncTaskExecuter task;

    public AppNetRestoreTask(Context context) {
        super(context, new ArrayList<>());
    }

    @Override
    public int start() {
        startTime = System.currentTimeMillis();
        setProgressStatus(1);
        try {
            if (!Utility.isServerReachable(context, netCancelLister)) {
                throw new IOException();
            }
            setProgressStatus(1005);
            checkAppState();
            notifyProgress(5);
            startAppRestore();
        } catch (STAuthorizationException e) {
            result = 4;
        } catch (SocketException e) {
            // SocketException is an IOException, so it has to be caught first to get result 6.
            result = 6;
        } catch (IOException e) {
            // An out-of-space IOException gives 503 when external storage is not mounted and 501
            // when it is. Any other IOException gives 3.
            if(ExceptionUtils.onNoneSpaceIOException(context, e)){
                String sdCardState = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(sdCardState)) {
                    result = 503;
                }else{
                    result = 501;
                }
            }else{
                result = 3;
            }
        } catch (UserCancelException e) {
            result = 1;
        } catch (Exception e) {
            result = 2;
        } finally {
            notifyFinish();
        }
        // A cancel that raced with any outcome still reports result 1.
        if (isCancelled()) {
            result = 1;
        }
        return result;
    }

    private void checkAppState() throws Exception {
        AppBackupService backupService = AppBackupService.getInstance(context);
        RecoveryCheckResult result = backupService.recoveryCheck();
        List<AppInfo> list = result.getBaklist();
        if (list != null) {
            for (AppInfo appInfo : list) {
                if (isCancelled()) {
                    throw new UserCancelException();
                }
                CloudAppInfo app = (CloudAppInfo) appInfo;
                LocalAppInfo temp = Devices.tryToLoad(context, app.getPackageName());
                boolean isInstall = temp != null;
                Version lastVersion = app.getVersion();
                // Apps whose last version is already downloaded are never queued.
                if (!Devices.isDownload(app, lastVersion)) {
                    // An installed app is queued only if its version code is lower than the cloud
                    // one and its package MD5 matches the cloud copy's.
                    if (isInstall && isNewerThanLastVersion(temp, lastVersion) && temp.getPKMD5().equals(app.getPKMD5(context))) {
                            app.setVersion(lastVersion);
                            app.setStatus(Status.NEW_VERSION);
                            appInfos.add(app);
                            totalSize = totalSize + app.getSize();
                    }else if(!isInstall && validateVersionMatch(lastVersion)){
                        app.setVersion(lastVersion);
                        app.setStatus(Status.NEW_VERSION);
                        totalSize = totalSize + app.getSize();
                        appInfos.add(app);
                    }
                }
            }
        }
    }

    private void startAppRestore() throws Exception {
        // Looper.prepare throws if this thread already has a looper, so start must run on a thread
        // without one.
        Looper.prepare();
        for (AppInfo appInfo : appInfos) {
            final CloudAppInfo app = (CloudAppInfo) appInfo;
            // Space is checked before each download. A shortfall throws an IOException that start
            // maps to a result code and that stops the downloads still queued.
            if (!Devices.hasEnoughSpace(app.getSize())) {
                throw new IOException("enough space");
            }
            AsyncTaskExecuter.AppDownloadExecute execute = new AsyncTaskExecuter.AppDownloadExecute(app) {

                @Override
                public void onProgressUpdate(Integer... values) {
                    // values[0] is this app's progress, added to the bytes of earlier finished
                    // apps. With doneSize 300, values[0] 50 and totalSize 1000, that is 0.35 × 95
                    // = 33.25, truncated to 33, plus 5 = 38.
                    notifyProgress((int) (((double) (doneSize + values[0]) / totalSize) * 95) + 5);
                    // Once this app's progress equals its size, its bytes move into doneSize,
                    // which becomes the base for the next app.
                    if (values[0] == app.getSize()) {
                        doneSize = doneSize + app.getSize();
                    }
                }
            };
            // Stored before waiting so cancel can stop the download while get is blocking.
            task = AsyncTaskExecuter.execute(context, execute);
            if (!Networks.isConnected(context)) {
                throw new SocketException();
            }
            // Blocks until this download finishes, which keeps the downloads in order.
            HttpResult httpResult = (HttpResult) task.get();
            if (HttpResult.isSuccessful(httpResult)) {
                count++;
            } else if(httpResult.getResult()==2) {
                throw new IOException("enough space");
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    private boolean validateVersionMatch(Version version){
        // Only match values 0 and 2 allow a restore to a device where the app is not installed.
        return version.getMatch() == 0 || version.getMatch() == 2;
    }
    /**
     * Returns whether the installed version code is lower than the given version's.
     * */
    boolean isNewerThanLastVersion(LocalAppInfo temp, Version lastVersion) {
        Integer appVersionCode = temp.getVersionCode();
        Integer targetVerionCode = lastVersion.getVersionCode();
        // With an installed version 5 and a cloud version 7, compareTo gives a negative number and
        // the result is true. Equal versions give false.
        return appVersionCode.compareTo(targetVerionCode) < 0;
    }

    @Override
    protected void addOtherFinishParam(Bundle p) {
        // Total is the number of queued apps and add is the number that succeeded, so the two
        // differ when a download fails.
        p.putInt("countOfTotal", appInfos.size());
        p.putInt("countOfAdd", count);
        // Both flow values are doneSize, which only counts apps whose progress reached their full
        // size.
        p.putLong("realFlow", doneSize);
        p.putLong("flow", doneSize);
        p.putLong("timeCost", System.currentTimeMillis() - startTime);
    }
}
