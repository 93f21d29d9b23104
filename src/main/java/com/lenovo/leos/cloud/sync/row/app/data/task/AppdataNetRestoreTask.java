/*
 * Restores apps from the cloud backup list. After a reachability check it fetches the list and
 * queues apps not yet downloaded that are either installed at an older version with a matching
 * signature digest, or not installed with an accepted version match. It sums the queued sizes,
 * then downloads each app in turn, mapping downloaded bytes into 5 to 100 percent. Result codes
 * follow the backup task, except that a no-space I/O error becomes 503 or 501 depending on whether
 * external storage is mounted.
 */
package com.lenovo.leos.cloud.sync.row.app.data.task;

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

public class AppdataNetRestoreTask extends AppdataTaskAdapter {
	private int count;
	private AsyncTaskExecuter task;
	/**
	 * Sum of queued app sizes; the progress divisor.
	 */
	private long totalSize;
	/**
	 * Bytes of apps whose download reported full size.
	 */
	private long doneSize;
	
	private long startTime;

	public AppdataNetRestoreTask(Context context) {
		super(context, new ArrayList<AppInfo>());
	}
	
	@Override
	public int start() {
		startTime = System.currentTimeMillis();
		setProgressStatus(1);
		try {
			if(!Utility.isServerReachable(context, netCancelLister)){
				throw new IOException();
			}
			setProgressStatus(1005);
			checkAppState();
			notifyProgress(5);
			startAppRestore();
		} catch (STAuthorizationException e) {
			result = 4;
		} catch (SocketException e) {
			result = 6;
		} catch (IOException e) {
			// Low-space errors, including the ones thrown by startAppRestore, go through
			// ExceptionUtils; an error it does not count as no-space stays result 3.
			if (ExceptionUtils.onNoneSpaceIOException(context, e)) {
				if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					result = 503;
				} else {
					result = 501;
				}
			} else {
				result = 3;
			}
		} catch (UserCancelException e) {
			result = 1;
		} catch (Exception e) {
			result = 2;
		} finally {
			notifyFinish();
		}
		// A cancel overrides whatever result the catch blocks chose.
		result = isCancelled() ? 1 : result;
		return result;
	}

	/**
	 * Assumes every backup entry is a CloudAppInfo; any other type throws ClassCastException,
	 * giving result 2.
	 */
	private void checkAppState() throws Exception {
		AppBackupService service = AppBackupService.getInstance(context);
	
		//获取云末状态
		RecoveryCheckResult result = service.recoveryCheck();
		List<AppInfo> list = result.getBaklist();
		if(list != null){
			for (AppInfo appInfo : list) {
				if(isCancelled()){
					throw new UserCancelException(); 
				}
				CloudAppInfo app = (CloudAppInfo) appInfo;
				//获取本期状态；
				LocalAppInfo tmp = Devices.tryToLoad(context, app.getPackageName());
				//获取是否安装
				boolean isLauncher = tmp != null;
				//获取版本范围
				Version lastVersion = app.getVersion();
				//已经下载，跳过此步
				if(Devices.isDownload(app, lastVersion)){
					continue;
				}
				//需要覆盖安装
				if(isLauncher && isNewerThanLastVersion(tmp, lastVersion)){
					/** 签名不一致则跳过 */
					if (!tmp.getPKMD5().equals(app.getPKMD5(context))) {
						continue;
					}
					// Reached only when the installed version code is below the cloud one and the
					// digests match; e.g. installed 12, cloud 15 is queued, installed 15 is not.
					app.setVersion(lastVersion);
					app.setStatus(Status.NEW_VERSION);
					appInfos.add(app);
					totalSize += app.getSize();
				//未安装
				} else if(!isLauncher && validateVersionMatch(lastVersion)){
					// Apps that are not installed are queued only when the match value is accepted
					// by validateVersionMatch.
					app.setVersion(lastVersion);
					app.setStatus(Status.NEW_VERSION);
					totalSize += app.getSize();
					appInfos.add(app);
				}
			}
		}
	}
	
	private void startAppRestore() throws Exception {
		Looper.prepare();
		for (AppInfo appInfo : this.appInfos) {
			final CloudAppInfo app = (CloudAppInfo)appInfo;
			// Space is checked before each download, so apps restored earlier stay in place when a
			// later one runs short.
			if(!Devices.hasEnoughSpace(app.getSize())){
				throw new IOException("enough space");
			}
			AsyncTaskExecuter.AppDownloadExecute execute = new AsyncTaskExecuter.AppDownloadExecute(app){
		
				@Override
				public void onProgressUpdate(Integer... values) {
					// e.g. totalSize 1000, doneSize 400, values[0] 300 gives 5 + 0.7*95 = 71.5,
					// stored as 71. doneSize grows only when a report equals the app's full size.
					AppdataNetRestoreTask.this.notifyProgress(5 + (int) (((double) doneSize + values[0]) / totalSize * 95));
					if(values[0] == app.getSize()){
						doneSize += app.getSize();
					}
				}
			};

			task = AsyncTaskExecuter.execute(context, execute);
			// The request is cancelled before throwing, so no download keeps running after result
			// 6.
			if (!Networks.isConnected(context)) {
				task.cancel(true);
				throw new SocketException();
			}
			
			HttpResult file = (HttpResult)task.get();
			// A failure with result code 2 aborts as a space error; any other failure is skipped,
			// leaving count unchanged, and the loop moves on.
			if(HttpResult.isSuccessful(file)){
				count++;	
			} else {
				if(file.getResult() == 2){
					throw new IOException("enough space");
				}
			}
			
		}
		
	}

	@Override
	public void cancel() {
		super.cancel();
		// Same as the backup task: the flag is set first, then a running download is interrupted.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
	}

	private boolean validateVersionMatch(Version lastVersion) {
		// Only match values 0 and 2 are accepted.
		return lastVersion.getMatch() == 0
				|| lastVersion.getMatch() == 2;
	}
	
	boolean isNewerThanLastVersion(LocalAppInfo temp, Version v) {
		Integer appVersionCode = temp.getVersionCode();
		Integer targetVerionCode = v.getVersionCode();
		// True only when the installed code is strictly lower; 12 vs 15 is true, 15 vs 15 is
		// false.
		return appVersionCode.compareTo(targetVerionCode) < 0;
	}

	@Override
	protected void addOtherFinishParam(Bundle params) {
		// countOfTotal counts queued apps and countOfAdd successful downloads; flow and realFlow
		// both report doneSize.
		params.putInt("countOfTotal", appInfos.size());
		params.putInt("countOfAdd", count);
		params.putLong("realFlow", doneSize);
		params.putLong("flow", doneSize);
		params.putLong("timeCost", System.currentTimeMillis() - startTime);
	}

}
