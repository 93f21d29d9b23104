/*
 * Installs an APK through a PackageInstaller object when this app holds INSTALL_PACKAGES. It then
 * blocks, polling every 100 ms up to 600 times, until an observer callback supplies a result. The
 * observer and the waiting loop share the volatile result and continue flags. Any exception, empty
 * arguments included, becomes FAILED_SECURITY.
 */
package com.lenovo.leos.cloud.sync.row.app.installer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Observable;
import java.util.Observer;

public class LeSyncSlientAppInstaller implements AppInstaller{
	
	private PackageInstaller pi;
	private Context context;
	
	volatile boolean bContinueWait = true;
	volatile int bInstallResult = AppInstaller.INSTALL_RESULT_NONE;
	
	/**
	 * These hide the interface constants of the same name and value.
	 */
	private static final int INSTALL_WAIT_COUNT = 600;
	private static final int INSTALL_WAIT_STEP_TIME = 100;//ms

	public LeSyncSlientAppInstaller(Context context) {
		this.context = context;
	}

	@Override
	public int installApp(String filepath, String packageName,
			String versionCode) {
		
		int result = AppInstaller.INSTALL_RESULT_NONE;
		
		try{
		
			// The exception thrown here is caught just below and returned as FAILED_SECURITY.
			if (TextUtils.isEmpty(filepath) || TextUtils.isEmpty(packageName)
					|| TextUtils.isEmpty(versionCode)) {
				throw new IllegalArgumentException();
			}
	
			if (!isLeSyncSurpportSilentInstall()) {
				return result;
				
			} 
			
			slientInstall(filepath, packageName, versionCode);
			
			result = waitInstallEnd();
			
		}catch(Exception ex){
			ex.printStackTrace();
			return AppInstaller.INSTALL_RESULT_FAILED_SECURITY;
			
		}
		return result;

	}
	
	
	private void slientInstall(String filepath, String packageName, String versionCode) throws Exception{

		// Created on first use and kept for later installs and uninstalls.
		if(pi == null)
			pi = new PackageInstaller(context);
		
		// Earlier observers are removed first, so each result is reported by one observer only.
		pi.deleteObservers();
		pi.addObserver(new LeSyncSlientInstallObserver());
		pi.instatll(filepath, packageName);
		
	}
	
	

	public boolean unInstatll(String packageName) {
		if(pi == null)
			pi = new PackageInstaller(context);
		return  pi.uninstall(packageName);
	}


	private boolean isLeSyncSurpportSilentInstall() {
		int permission = context
				.checkCallingOrSelfPermission(android.Manifest.permission.INSTALL_PACKAGES);
		if (permission == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * 阻塞等待反馈
	 * @return 安装结果
	 */
	private int waitInstallEnd(){
		bContinueWait = true;
		bInstallResult = AppInstaller.INSTALL_RESULT_NONE;
		int waitCount = 0;
		int timeout = INSTALL_WAIT_COUNT;

		while (waitCount < timeout) {

			// Only the callback or the 600-poll limit ends this loop; after about 60 s with no
			// callback, NONE is returned.
			if (!bContinueWait) {
				break;
			}

			try {
				waitCount++;
				Thread.sleep(INSTALL_WAIT_STEP_TIME);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return bInstallResult;
	}
	
	/**
	 * Package and version are not compared, so any update from the installer ends the wait.
	 */
	private void installCallback(int installResult, String packageName,
			String versionCode) {
		
		bInstallResult = installResult;
		bContinueWait = false;
	}
	
	
	
	private class LeSyncSlientInstallObserver implements Observer{

		@Override
		public void update(Observable observable, Object data) {
			if(data == null || !(data instanceof Bundle))
				return;
			
			Bundle b = (Bundle)data;
			String packageName = b.getString("packageName");
			// A missing resultCode reads as NONE; the version code is passed as null because
			// nothing here uses it.
			int resultCode = b.getInt("resultCode", INSTALL_RESULT_NONE);
			installCallback(resultCode, packageName, null);			
			
		}
		
	}
	

}
