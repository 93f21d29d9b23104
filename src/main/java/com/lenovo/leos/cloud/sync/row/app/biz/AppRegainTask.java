/*
 * Downloads and silently installs each selected cloud app as the per-item step of the AppTaskAbs
 * loop, and records each downloaded APK in the restore database. Failures are signalled by
 * throwing, and the base class turns the exception type into the task result code, so proccess
 * only ever returns true.
 */
package com.lenovo.leos.cloud.sync.row.app.biz;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.row.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.OperateStatus;
import com.lenovo.leos.cloud.sync.row.app.content.RestoredAppInfo;
import com.lenovo.leos.cloud.sync.row.app.http.result.AppResult;
import com.lenovo.leos.cloud.sync.row.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.row.app.installer.AppInstallerProxy;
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

public class AppRegainTask extends AppBackupTask {
	private AppInstallerProxy installer = new AppInstallerProxy();
	private volatile AsyncTaskExecuter.AppDownloadExecute execute;
	private RegainAppDBUtil regainAppDBUtil;
	private RestoredAppInfo restoredAppInfo;
	private Context context;

	public AppRegainTask(Context context, List<ListItem> args) {
		super(context, args);
		regainAppDBUtil = RegainAppDBUtil.getInstance(context);
		this.context = context;
	}

	@Override
	public boolean proccess(ListItem param, String item_id, int counter)
			throws Exception {

		if (isCancelled()) {
			throw new HttpCancelException();
		}
		// The check uses the item's declared size before any download starts; too little space
		// ends the whole run with result 501.
		if (!Devices.hasEnoughSpace(param.getSize())) {
			// 空间不足
			throw new AsyncTaskExecuter.NoneEnoughException();
		}
		// Kept in a volatile field so cancel() on another thread can abort this download.
		execute = (AsyncTaskExecuter.AppDownloadExecute) factoryCreate(param);
		// Checked again after the downloader is created, so a cancel in between stops the run
		// before any network work.
		if (isCancelled()) {
			throw new HttpCancelException();
		}
		AppResult result = execute.execute(getContext());
		boolean successful = HttpResult.isSuccessful(result);

		if (successful) {
			int installResult = installer.slientInstallApk(getContext(),
					result.getDownloadFile());
			File apk = result.getDownloadFile();

			// Recorded whether or not the install returns 1, so the database entry exists even
			// when the install step does not report success.
			addInstalledApkInfo(apk, param);
			// An install result of 1 marks the item installed; any other value leaves it marked
			// DONE.
			if (installResult == 1) {
				InstalledSuccessAppNameUtil.addName(param.getName());

				AppLayoutUtils.setInstalled(param);
			} else {
				AppLayoutUtils.setProgressing(param, OperateStatus.DONE);
			}
		} else {
			// In the base loop, 401 becomes result 4, code 2 becomes 501 and any other failure
			// becomes -3 through the IOException. Each branch marks the item ERROR before
			// throwing.
			if (result.getResult() == 401) {
				AppLayoutUtils.setProgressing(param, OperateStatus.ERROR);
				throw new STAuthorizationException();
				
			} if (result.getResult() == 2) {
				AppLayoutUtils.setProgressing(param, OperateStatus.ERROR);
				throw new AsyncTaskExecuter.NoneEnoughException();// 容量不足
				
			}else {
				AppLayoutUtils.setProgressing(param, OperateStatus.ERROR);
				throw new IOException();
			}
		}
		return successful;
	}

	@Override
	public void cancel() {
		// The cancelled flag is set first, then the download is aborted.
		super.cancel();
		// The volatile field is read once into a local, so the null check and the cancel call see
		// the same downloader.
		AsyncTaskExecuter.AppDownloadExecute current = execute;
		if (current != null) {
			current.cancel();
		}
	}

	@Override
	protected AsyncTaskExecuter.NetworkExecute<?, Integer> factoryCreate(ListItem item) {
		// Items must be CloudAppInfo instances, or the cast throws ClassCastException.
		CloudAppInfo app = (CloudAppInfo) item;
		AsyncTaskExecuter.AppDownloadExecute api = new AsyncTaskExecuter.AppDownloadExecute(app);
		api.setListener(new SurroundListenerAdapter(item));
		return api;
	}

	@Override
	public boolean isRealFlow(ListItem param) {
		// Every successful transfer is also counted in realFlow by the base loop.
		return true;
	}

	/**
	 * 保存已安装软件信息
	 */
	private void addInstalledApkInfo(File apk, ListItem param) {
		// The field is replaced on each call, so it only ever holds the latest record.
		restoredAppInfo = new RestoredAppInfo();
		String filePath = apk.getPath();
		restoredAppInfo.setPacageName(param.getPackageName());
		restoredAppInfo.setVersionCode(param.getVersionCode());
		restoredAppInfo.setApkPath(filePath);
		restoredAppInfo.setAppName(param.getName());
		restoredAppInfo.setRestoredTime(new Date().getTime());
		regainAppDBUtil.addRestoredAppInfo(restoredAppInfo);
	}
}
