/*
 * Backs up app data over the network. It checks that the server is reachable, asks the backup
 * service for each app's cloud status, and queues the locally cached apps whose status is
 * NOT_EXISTS or EXISTS. For each queued app it registers the app with an upload or link request,
 * copies its data, and reports transfer progress. Progress status goes 1, then 1005, then 5% after
 * the check, then up to 100% across the apps, then 10000. start maps exceptions to result codes,
 * and a cancel forces result 1.
 */
package com.lenovo.leos.cloud.sync.row.app.data.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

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
import com.lenovo.leos.cloud.sync.row.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.pilot.CallbackData;
import com.lenovo.pilot.OssManager;
import com.lenovo.pilot.PilotException;
import com.lenovo.pilot.PilotOssListener;
import com.lenovo.pilot.PilotOssObjectBase;
import com.lenovo.pilot.TaskStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class AppdataNetBackupTask extends AppdataTaskAdapter {

	/**
	 * count of apps finished so far and total apps queued; together they drive the overall
	 * percentage.
	 */
	private int count;	
	private int total;
	private long startTime;
	/**
	 * Latest per-app request, kept so cancel can stop it.
	 */
	private AsyncTaskExecuter task;
	
    public final static int RETRY_TIMES = 2;

	// Forwards transfer progress and aborts the transfer once the task is cancelled
	private PilotOssListener pilotOssListenr = new PilotOssListener() {
		@Override
		public boolean onProgress(TaskStatus status, long progress, long total, Object userData, int errCode) {
			// Percentage of the current transfer; e.g. progress 7 of total 20 gives 700/20 = 35.
			// The long multiply avoids int overflow on large sizes, and a total of 0 throws
			// ArithmeticException.
			notifyTransferProgress((int) (progress * 100L / total));
			Log.d("tmp_prog", String.valueOf((int) (progress * 100L / total)));
			// Returning false tells the transfer to stop once the task is cancelled.
			return !cancelled;
		}
	};
	
	public AppdataNetBackupTask(Context context) {
		super(context, new ArrayList<AppInfo>());
	}
	
	@Override
	public int start() {
		startTime = System.currentTimeMillis();
		setProgressStatus(1);
		try {
			// An unreachable server is reported as an I/O failure, result 3.
			if(!Utility.isServerReachable(context, netCancelLister)){
				throw new IOException();
			}
			prepareUpload();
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
			// The finish notification fires on success and on every failure, before the result is
			// returned.
			notifyFinish();
		}
		// Cancellation overrides any result, including a success that finished as cancel was
		// called.
		result = isCancelled() ? 1 : result;
		return result;
	}
	
	/**
	 * Every cached app gets its cloud backup time and status written, but only NOT_EXISTS and
	 * EXISTS apps are queued. Apps missing from the cache are skipped, and a null list leaves
	 * nothing queued with total 0.
	 */
	private void checkAppState() throws Exception {
		AppBackupService service = AppBackupService.getInstance(context);
		//获取云末状态
		BackupCheckResult result = service.backupCheck();
		List<BackupStatus> list = result.getAppstatus();
		if(list != null){
			for (BackupStatus status : list) {
				if(isCancelled()){
					throw new UserCancelException(); 
				}
				Status s = status.getStatus();
				LocalAppInfo app = Devices.getAppInfoFromCache(context, status.getPackageName());
				if (null != app) {
					app.setDataBackupTime(status.getDataTime());
					app.setStatus(s);
					if(s == Status.NOT_EXISTS || s == Status.EXISTS)
						appInfos.add(app);
				} 
			}
		}
		total = appInfos.size();
	}

	private void startAppBackup() throws Exception {
		// Looper.prepare throws if this thread already has a looper; that RuntimeException falls
		// to the generic catch and gives result 2.
		Looper.prepare();
		for (AppInfo appInfo : this.appInfos) {
			if(isCancelled()){
				throw new UserCancelException();
			}
			uploadAppinfo(appInfo);
			File zipFile = zipAppdata(appInfo);
			mockUploadAppdata(zipFile,appInfo);
			count++;
			// Apps fill 5 to 100 percent in double arithmetic so count/total is not cut to 0; e.g.
			// 2 of 4 done gives 5 + 0.5*95 = 52.5, stored as 52. total is nonzero whenever the
			// loop body runs.
			notifyProgress(5 + (int) (((double) count) / total * 95));
		}
	}

	/**
	 * Feeds the transfer listener steps 0 through 19 of 20 (0% to 95%), pausing 500 ms after each.
	 * Neither the file nor the app is read, and interrupts are swallowed.
	 */
	private void mockUploadAppdata(File zipFile, AppInfo appInfo) {
		for(int i = 0; i < 20; i++){
			pilotOssListenr.onProgress(null, i, 20, null, 0);
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException e) {
			}
		}
	}

	private void uploadAppData(File file, AppInfo appInfo) throws Exception {
		if (isCancelled()) {
			throw new UserCancelException();
		}
		if (!byPilot || pilotOss == null) {
			throw new ServiceException();
		}
		if(file != null && !file.exists()){
			throw new FileNotFoundException("file not found:" + file.getAbsolutePath());
		}
		Log.d("AppdataTask", "Upload :" + file.getAbsolutePath());
		uploadAppdata2Polit(file, appInfo);
	}

	private void uploadAppdata2Polit(File file,AppInfo appInfo) throws IOException,
			FileNotFoundException, InterruptedException {
		PilotOssObjectBase obj = null;
		InputStream is = null;
		for (int retry = 0; retry < RETRY_TIMES; retry++) {
			if (isCancelled()) {
				break;
			}
			try {
				if (ossURIMaker1 != null && ossURIMaker2 != null) {
					OssManager.setBaseUrl(ossURIMaker1.make().toString(),
							ossURIMaker2.make().toString());
				}
				obj = pilotOss.createObject("appdata", null, null);
				obj.registerListener(pilotOssListenr);
				is = new FileInputStream(file);

				CallbackData cbdata = new CallbackData();
				Map<String, String> callbackdata = new HashMap<String, String>();
				callbackdata.put("callback_name", appInfo.getName());
				callbackdata.put("callback_size", appInfo.getSize() + "");
				callbackdata.put("callback_folder","/.system_lenovo_default/");
				callbackdata.put("callback_lastModify", appInfo.getVersionCode() + "");
				callbackdata.put("callback_type", appInfo.getVersionName());
				cbdata.setData(callbackdata);
				obj.putObject(is, "zip", 0, file.length(), cbdata, null);
				flow += file.length();
				realFlow += file.length();
				Thread.sleep(100);
				break;
			} catch (PilotException e) {
				ReaperUtil.traceThrowableLog(e);
				e.printStackTrace();
				if (e.getErrCode() == 403) {
					result = 501;
					break;
				} else if (e.getErrCode() >= 400) {
					result = 500;
					break;
				}
				if (1 == retry) {
					if (e.getErrCode() == -1) {
						result = 3;
					} else {
						result = 500;
					}
				}
				if (ossURIMaker1 != null && ossURIMaker2 != null) {
					ossURIMaker1.resetAddress();
					ossURIMaker2.resetAddress();
				}
			} finally {
				if (obj != null) {
					obj.unregisterListener(pilotOssListenr);
				}
				StreamUtil.close(is);
			}
		}
	}

	/**
	 * A failed copy to external storage throws a RuntimeException, which start turns into result
	 * 2. The File returned points at the package's directory under /data/data.
	 */
	private File zipAppdata(AppInfo appInfo) throws IOException {
		String packageName = appInfo.getPackageName();
		
		if(!backupUtil.backupDataToSD(packageName)){
			throw new RuntimeException("数据拷贝到SD错误！");
		}
		
		String dataPath = "/data/data/"+packageName;
		File file = new File(dataPath);
		return file;
	}

	/**
	 * Connectivity is checked after the request is queued; with no network it throws
	 * SocketException (result 6) without waiting. Otherwise get blocks until the request ends, and
	 * an unsuccessful HttpResult becomes IOException, result 3.
	 */
	private void uploadAppinfo(AppInfo appInfo) throws SocketException,
			InterruptedException, ExecutionException, IOException {
		task = AsyncTaskExecuter.execute(context, factoryCreate((LocalAppInfo)appInfo));
		if (!Networks.isConnected(context)) {
			throw new SocketException();
		}
		HttpResult result = (HttpResult) task.get();
		if(!HttpResult.isSuccessful(result)){
			throw new IOException();
		}
	}

	/**
	 * Only LocalAppInfo objects are queued in checkAppState, so the caller's cast holds. EXISTS
	 * apps get a link request; any other status, here NOT_EXISTS, gets an upload.
	 */
	private <V> AsyncTaskExecuter.NetworkExecute<V, Integer> factoryCreate(
			LocalAppInfo appInfo) {
		AsyncTaskExecuter.NetworkExecute uploadTask = null;
		// already on the cloud: link
		if (appInfo.getStatus() == Status.EXISTS) {
			uploadTask = new AsyncTaskExecuter.AppLinkExecute(appInfo);
		}
		// not on the cloud yet: upload
		else {
			uploadTask = new AsyncTaskExecuter.AppUploadExecute(appInfo);
		}
		return uploadTask;
	}
	
	/**
	 * Sets the cancelled flag, then interrupts a running request. A get blocked on it then throws
	 * CancellationException, which start maps to 2 before the cancel check turns it into 1.
	 */
	@Override
	public void cancel() {
		super.cancel();
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
	}
	
	@Override
	protected void addOtherFinishParam(Bundle params) {
		// countOfAdd reports how many apps were queued, not how many finished.
		params.putInt("countOfAdd", appInfos.size());
		params.putLong("costTime", System.currentTimeMillis() - startTime);
	}
}
