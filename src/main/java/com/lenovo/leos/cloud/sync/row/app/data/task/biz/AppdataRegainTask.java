/*
 * Restores apps from the cloud. For each item it decides whether the package must be downloaded
 * and installed, then downloads the app data and records the restore in a local database. proccess
 * first calls isDownloadApp, which also uninstalls a newer installed version, then runs the
 * download executor and the silent install. Only when that step leaves resultCode at 1 does it run
 * the data executor from factoryCreateData. isDownApp is a field set per item and read by the
 * factories and getTransferSize, so those reflect the item most recently processed.
 */
package com.lenovo.leos.cloud.sync.row.app.data.task.biz;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.app.AppBackupService;
import com.lenovo.leos.cloud.sync.row.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.row.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.OperateStatus;
import com.lenovo.leos.cloud.sync.row.app.content.RestoredAppInfo;
import com.lenovo.leos.cloud.sync.row.app.data.util.BackupUtils;
import com.lenovo.leos.cloud.sync.row.app.http.result.AppResult;
import com.lenovo.leos.cloud.sync.row.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.row.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.row.app.installer.LeSyncSlientAppInstaller;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.row.app.utils.InstalledSuccessAppNameUtil;
import com.lenovo.leos.cloud.sync.row.app.utils.RegainAppDBUtil;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class AppdataRegainTask extends AppdataBackupTask {
    
    private static final String TAG = "AppdataRegainTask";
    
    private boolean isDownApp = false;
    /**
     * Separate from the parent's execute field; cancel() calls the parent first and then stops the
     * executor held here.
     */
    private volatile AsyncTaskExecuter.NetworkExecute execute;
    private AppInstallerProxy installer = new AppInstallerProxy();
    private RestoredAppInfo restoredAppInfo;
    private RegainAppDBUtil regainAppDBUtil;

    public AppdataRegainTask(Context context, List<ListItem> args) {
        super(context, args);
        regainAppDBUtil = RegainAppDBUtil.getInstance(context);
    }

    @Override
    public boolean proccess(ListItem param, String itemId, int index) throws Exception {
        if (isCancelled())
            throw new HttpCancelException();
        AppBackupService.getInstance(getContext()).deleteDataFile(param.getPackageName());
        // Space is checked against the package size, not the data size as in the backup task.
        if (!Devices.hasEnoughSpace(param.getSize())) {
            throw new AsyncTaskExecuter.NoneEnoughException();
        }
       
        // A value of 1 means go on to the data step; it stays 1 when the app need not be
        // downloaded, and otherwise takes the installer's code, or 2 on a download failure.
        int resultCode = 1;
        isDownApp = isDownloadApp(param);
        AppResult result;
        boolean successful;
        if (isDownApp) {
            execute = factoryCreate(param);
            if (isCancelled())
                throw new HttpCancelException();
            result = (AppResult) execute.execute(getContext());
            successful = HttpResult.isSuccessful(result);
            
            if (successful) {
                // Any code other than 1 from the installer skips the data download.
                resultCode = installer.slientInstallApk(getContext(), result.getDownloadFile());
                Log.d(TAG, "installer code:" + resultCode);
            }else{
                resultCode = 2;
                if (result != null && result.getResult() == 401) {
                    AppLayoutUtils.setProgressing(param, OperateStatus.ERROR);
                    throw new STAuthorizationException();
                }
            }
        }
        if (resultCode == 1) {
            execute = factoryCreateData(param);
            if (isCancelled())
                throw new HttpCancelException();
            result = (AppResult) execute.execute(getContext());
            successful = HttpResult.isSuccessful(result);
            // The file from the data result is recorded as the restored file path whether or not
            // the data download succeeded.
            File apk = result.getDownloadFile();
            addInstalledApkInfo(apk, param);
        }else {
            // A synthetic result of 6 matches neither 401 nor 2, so a failed install or non-401
            // download failure only marks the item as an error and returns false; installer code
            // 3, for example, ends here.
            result = new AppResult();
            result.setResult(6);
            successful = false;
        }
        
        if (successful) {
            InstalledSuccessAppNameUtil.addName(param.getName());
            AppLayoutUtils.setInstalled(param);
        } else {
                if(result.getResult() == 401){
                    AppLayoutUtils.setProgressing(param, OperateStatus.ERROR);
                    throw new STAuthorizationException();
                }
                if(result.getResult() == 2){
                    AppLayoutUtils.setProgressing(param, OperateStatus.ERROR);
                    throw new AsyncTaskExecuter.NoneEnoughException();
                }
            AppLayoutUtils.setProgressing(param, OperateStatus.ERROR);
        }

        return successful;
    }

    private boolean isDownloadApp(ListItem param) throws IOException {
        LocalAppInfo localApp;
       
        String pn  = param.getPackageName();
        localApp = Devices.tryToLoad(mContext, pn);
        if(localApp != null){
            // The installed version is newer than the backup, for example 12 against 10: it is
            // uninstalled (silent installer first, BackupUtils as the fallback) and the backed-up
            // package is downloaded.
            if(localApp.getVersionCode() > param.getVersionCode()){
                LeSyncSlientAppInstaller appInstaller = new LeSyncSlientAppInstaller(mContext);
                if (!appInstaller.unInstatll(pn)) {
                    BackupUtils backupUtils = new BackupUtils(mContext);
                    backupUtils.unInstall(pn);
                }
            }else if(localApp.getVersionCode() == param.getVersionCode()){
                return false;
            }
        }
        return true;
    }

    @Override
    public void cancel() {
        super.cancel();
        AsyncTaskExecuter.NetworkExecute current = execute;
        if (current != null) {
            current.cancel();
        }
    }

    @Override
    protected AsyncTaskExecuter.NetworkExecute<?, Integer> factoryCreate(ListItem item) {
        CloudAppInfo app = (CloudAppInfo) item;
        // The current isDownApp flag is passed in, so proccess must set it before creating the
        // executor.
        AsyncTaskExecuter.AppDownloadExecute currExecute = new AsyncTaskExecuter.AppDownloadExecute(app, isDownApp);
        currExecute.setListener(new SurroundListenerAdapter(item));
        return currExecute;
    }

    protected AsyncTaskExecuter.NetworkExecute<?, Integer> factoryCreateData(ListItem item) {
        CloudAppInfo app = (CloudAppInfo) item;
        AsyncTaskExecuter.AppdataDownloadExecute currExecute = new AsyncTaskExecuter.AppdataDownloadExecute(app, isDownApp);
        currExecute.setListener(new SurroundListenerAdapter(item));
        return currExecute;
    }

    @Override
    public boolean isRealFlow(ListItem param) {
        return true;
    }
    
    @Override
    public long getTransferSize(ListItem param) {
        CloudAppInfo app = (CloudAppInfo) param;
        // For example, 4 MB of data plus a 15 MB package gives 19 MB when the package is
        // downloaded, and only 4 MB otherwise.
        long allSize = app.getAppDataSize();
        if (isDownApp) {
            allSize += param.getSize();
        }
        return allSize;
    }

    private void addInstalledApkInfo(File apk, ListItem param) {
        restoredAppInfo  = new RestoredAppInfo();
        String filePath = apk.getPath();
        restoredAppInfo.setPacageName(param.getPackageName());
        restoredAppInfo.setVersionCode(param.getVersionCode());
        restoredAppInfo.setApkPath(filePath);
        restoredAppInfo.setAppName(param.getName());
        // The restore time is stored as epoch milliseconds.
        restoredAppInfo.setRestoredTime(new Date().getTime());
        regainAppDBUtil.addRestoredAppInfo(restoredAppInfo);
    }

    

}
