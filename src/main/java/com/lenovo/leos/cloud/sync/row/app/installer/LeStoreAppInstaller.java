/*
 * Installs an APK by asking the app store over broadcasts and blocking until an answer arrives.
 * installApp registers a receiver for the store's success, failure and permission broadcasts, then
 * sends the path, package name and version code to the store package. It then polls every 100 ms.
 * The wait ends when a matching result broadcast arrives, when that package version shows up as
 * installed, when no permission grant has come by the 59th poll, or after 600 polls. onReceive and
 * the polling loop share state through the volatile fields.
 */
package com.lenovo.leos.cloud.sync.row.app.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.util.Devices;

public class LeStoreAppInstaller implements AppInstaller{
	
	public static final String LESTORE_PACKAGE_NAME = "com.lenovo.leos.appstore";

        
        private static final String INSTALL_PARAMS_FILEPATH = "filepath";
        private static final String INSTALL_PARAMS_VERSIONCODE = "versioncode";
        private static final String INSTALL_PARAMS_PACKAGENAME = "packagename";
        public static final String INSTALL_PARAMS_RESULT_CODE = "resultcode";
        public static final String INSTALL_PARAMS_PERMISSION = "permission";

	// LeSync 向 AppStore 发送的安装事件 (传递APK信息)
	public static final String ACTION_SYNC_APP_INSTALL = "com.lenovo.leos.cloud.sync.row.intent.ACTION_APP_INSTALL";

	// AppStore 向 LeSync 发送的安装事件 (传递安装结果)
	private static final String ACTION_SYNC_APP_INSTALL_SUCCESS = "com.lenovo.leos.cloud.sync.row.intent.ACTION_PACKAGE_ADDED";
	private static final String ACTION_SYNC_APP_INSTALL_FAIL = "com.lenovo.leos.cloud.sync.row.intent.ACTION_PACKAGE_INSTALL_FAIL";
	private static final String ACTION_PACKAGE_INSTALL_PERMISSION = "com.lenovo.leos.cloud.sync.row.intent.ACTION_PACKAGE_INSTALL_PERMISSION";
        /**
         * -1:尚未判断
         * 0: 不支持静默安装
         * 1: 支持静默安装
         */
	private int leStoreSurpportFlag = -1;
	
	private String currentPackageName = null;
	private String currentVersionCode = null;
	/**
	 * Written from onReceive and read by the polling loop, hence volatile.
	 */
	volatile boolean bContinueWait = true;
	volatile boolean bLeStorePermissionGranted = false;
	volatile int installResult = AppInstaller.INSTALL_RESULT_NONE;
	private static final int LESTORE_RESP_TIMEOUT = 60; // 总等待次数的1/10
	
	private Context context;
	private BroadcastReceiver callbackReceiver;

	public LeStoreAppInstaller(Context context){
		this.context = context;
		callbackReceiver = new LeStoreAppInstallerBrodcastReceiver();
	}

	@Override
	public int installApp(String filepath, String packageName,
			String versionCode) {
		
		// Empty arguments throw instead of returning a result code.
		if (TextUtils.isEmpty(filepath) || TextUtils.isEmpty(packageName)
				|| TextUtils.isEmpty(versionCode)) {
			throw new IllegalArgumentException();
		}
		
		int result = AppInstaller.INSTALL_RESULT_NONE;
		
		// Without a store receiver, nothing is sent and NONE is returned.
		if(!isLeStoreSurpportSilentInstall()){			
			return result;
		}
		
		// The receiver is registered before the broadcast goes out, so a quick reply from the
		// store can still be caught.
		registerInstallCallbackReceiver();
		sendInstallBrodcast(filepath, packageName, versionCode);
		result = waitInstallEnd();
		unRegisterInstallCallbackReceiver();
		
		return result;
	}
	
	/**
	 * 判断 AppStore 是否提供静默安装的接收器，结果缓存在 leStoreSurpportFlag 中。
	 * @return 是否支持静默安装
	 */
	private boolean isLeStoreSurpportSilentInstall(){
		boolean bIsSurppport = false;
		// The store is checked only once per instance; later calls reuse the answer even if the
		// store is installed or removed in the meantime.
		if(leStoreSurpportFlag == SURPPORT_SLIENT_NONE){
			bIsSurppport = Devices.isReceiverAvailable(context, LeStoreAppInstaller.ACTION_SYNC_APP_INSTALL);
			leStoreSurpportFlag = (bIsSurppport ? SURPPORT_SLIENT_TRUE : SURPPORT_SLIENT_FALSE);
		}
		else{
			bIsSurppport = (leStoreSurpportFlag == SURPPORT_SLIENT_TRUE);
		}
		return bIsSurppport;
	}
	
	
	private void sendInstallBrodcast(String filepath, String packageName, String versionCode){
		currentPackageName = packageName;
		currentVersionCode = versionCode;
		Intent installIntent = new Intent(ACTION_SYNC_APP_INSTALL);
		// setPackage limits delivery of the request to the store package.
		installIntent.setPackage(LESTORE_PACKAGE_NAME);
		installIntent.putExtra(INSTALL_PARAMS_FILEPATH, filepath);
		installIntent.putExtra(INSTALL_PARAMS_PACKAGENAME, packageName);
		installIntent.putExtra(INSTALL_PARAMS_VERSIONCODE, versionCode);
		context.sendBroadcast(installIntent);
	}
	
	private void registerInstallCallbackReceiver(){
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_SYNC_APP_INSTALL_SUCCESS);
		intentFilter.addAction(ACTION_SYNC_APP_INSTALL_FAIL);
		intentFilter.addAction(ACTION_PACKAGE_INSTALL_PERMISSION);
		context.registerReceiver(callbackReceiver, intentFilter);
		
	}
	
	private void unRegisterInstallCallbackReceiver(){
		try{
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is only logged here.
			context.unregisterReceiver(callbackReceiver);
		}catch(IllegalArgumentException  e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 阻塞等待Lestore安装结果的反馈
	 * @return 安装结果
	 */
	private int waitInstallEnd(){
		
		// Resetting these fields on each wait keeps a result from an earlier request from being
		// reused.
		bContinueWait = true;
		bLeStorePermissionGranted = false;
		installResult = AppInstaller.INSTALL_RESULT_NONE;
		int waitCount = 0;
		int timeout = INSTALL_WAIT_COUNT;
		boolean isInstalled = false;

		// Example: with no permission broadcast, the check below triggers at the top of the loop
		// when waitCount is 59, about 5.9 s in; with a grant, the wait can run the full 600 polls,
		// about 60 s.
		while (waitCount < timeout) {

			if (!bContinueWait || isInstalled) {
				break;
			}
			
			
			// 在限定次数内仍未收到 AppStore 的授权回调，则提前结束等待
			if(waitCount + 1 >= (LESTORE_RESP_TIMEOUT ) && (!bLeStorePermissionGranted))
			{
				break;
			}

			try {
				waitCount++;
				Thread.sleep(INSTALL_WAIT_STEP_TIME);

				// Checking the package manager detects success even if the store never sends a
				// result broadcast; a failure broadcast still ends the wait through bContinueWait.
				isInstalled = Devices.isAppInstalled(context, currentPackageName, currentVersionCode);
				if(isInstalled)
					installResult = AppInstaller.INSTALL_RESULT_SUCCESS;				

			} catch (InterruptedException e) {
				// An interrupt is only logged; waitCount was already raised, so that poll still
				// counts.
				e.printStackTrace();
			}
		}
		Log.i("######", "LeStore status bLeStorePermissionGranted:"+bLeStorePermissionGranted);
		// NONE here means the wait ended by the limit or by the missing grant with nothing
		// reported; the proxy treats that as a failure.
		return installResult;
	}
	
	
	/**
	 * Results for other packages or versions are ignored, so broadcasts about unrelated installs
	 * don't end the wait.
	 */
	private void installCallback(int installResult, String packageName,
			String versionCode) {
		
		if (packageName.equals(currentPackageName)
				&& versionCode.equals(currentVersionCode)) {
			
			this.installResult = installResult;
			this.bContinueWait = false;
		}
	}
	
	
	private void setLeStorePermissionGrantedFlag(boolean result){
		bLeStorePermissionGranted = result;		
	}
	
	private class LeStoreAppInstallerBrodcastReceiver extends  BroadcastReceiver{

		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			}

			String action = intent.getAction();
			String packageName = intent.getStringExtra("packagename");
			String versionCode = intent.getStringExtra("versioncode");
			
			Log.d("AppInstaller",
					" ########LeStoreAppInstallerBrodcastReceiver, action:"
							+ action + ",packageName:" + packageName
							+ ",versionCode:" + versionCode);
			
			if(ACTION_PACKAGE_INSTALL_PERMISSION.equals(action)){
				// A missing extra reads as -1, the value of PERMISSION_DENIED, so the flag becomes
				// false.
				int permission = intent.getIntExtra(INSTALL_PARAMS_PERMISSION, -1);
				setLeStorePermissionGrantedFlag(PackageManager.PERMISSION_GRANTED == permission);
			}else{
				// Success and failure actions both take this path; the resultcode extra, not the
				// action, sets the result, which defaults to NONE.
				int resultCode = intent.getIntExtra(INSTALL_PARAMS_RESULT_CODE, AppInstaller.INSTALL_RESULT_NONE);
				if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(versionCode)) {
					installCallback(resultCode, packageName, versionCode);
				}
			}
			
		}
		
	}
}
