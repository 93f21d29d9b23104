/*
 * Picks a way to install an APK file and returns an AppInstaller result code. Each entry point
 * first reads the archive's package name and version code through PackageManager. For files under
 * the data directory, it also widens their permissions with chmod so that others can read them.
 * Silent installs go through one installer that is chosen on first use and then reused: the app
 * store's broadcast installer if the store answers, otherwise a PackageInstaller-based one when
 * INSTALL_PACKAGES is granted, or a root shell one. normalInstallApk tries the silent path and
 * falls back to the regular installer.
 */
package com.lenovo.leos.cloud.sync.row.app.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.util.Devices;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppInstallerProxy {
	
	/**
	 * Set on the first silent install and only ever reassigned while still null, so the chosen
	 * installer is kept for every later call on this proxy.
	 */
	AppInstaller appInstaller = null;
	
	public int normalInstallApk(Context context, final File file){
		int result = 0;
		
		// Any code other than SUCCESS, including NONE from a timeout, falls through to the regular
		// installer.
		result = slientInstallApk(context, file);
		if(result == AppInstaller.INSTALL_RESULT_SUCCESS)
			return result;

		final String filePath = file.getPath();
		PackageManager pm = context.getPackageManager();
		// A null PackageInfo means the file can't be parsed as an APK, so FILE_INVALIDE is
		// returned before any installer runs.
		PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
		if (packageInfo == null) {
			result = AppInstaller.INSTALL_RESULT_FAILED_FILE_INVALIDE;
			return result;
		}

		String packageName = packageInfo.packageName;
		String versionCode = String.valueOf(packageInfo.versionCode);

		AppInstaller installer = new LeSyncNormalAppInstaller(context);
		result = installer.installApp(filePath, packageName, versionCode);
		
		return result;
	}
	
	
	public int slientInstallApk(Context context, final File file){
		int result = 0;
		final String filePath = file.getPath();
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
		if (packageInfo == null) {
			return 	AppInstaller.INSTALL_RESULT_FAILED_FILE_INVALIDE;			
		}
		String packageName = packageInfo.packageName;
		String versionCode = String.valueOf(packageInfo.versionCode);
		// Permissions are widened before another installer gets the path; files outside the data
		// directory are left alone.
		requestAuth(file);
		result = trySlientInstall(context, filePath, packageName, versionCode);
		return result;
	}


	
	/**
	 * Synchronized so that choosing and using the shared installer happens for one thread at a
	 * time.
	 */
	private synchronized int trySlientInstall(Context context, String filePath, String packageName, String versionCode){
		int result = 0;
		
		if(appInstaller == null){
			
			boolean leStoreSupport = leStoreExistAndSupportSilentInstall(context);
			
			if(leStoreSupport){
				
				appInstaller = new LeStoreAppInstaller(context);
										
				int result1 = appInstaller.installApp(filePath, packageName, versionCode);

				
				// On success the store installer stays cached, so later calls go straight to it,
				// with no fallback after a failure.
				if(result1 == AppInstaller.INSTALL_RESULT_SUCCESS){
					result = result1;
					return result;
				}
				
				
				//LeStore 支持特权安装，但依赖于【LeStore完成安装的回调】（非带返回值的静默安装），
				//可能由于其他原因（如，LeStore要让客户确认安装等等，最糟糕的情况会导致处理流程超时），故做此兼容
				appInstaller = getLeSyncSlientAppInstaller(context);
			}
			else
				appInstaller = getLeSyncSlientAppInstaller(context);
		}
		
		// After a store failure the same file is tried again with the fallback installer, so one
		// call can run two install attempts.
		result = appInstaller.installApp(filePath, packageName, versionCode);
			
		return result;
	}
	
	/**
	 * 强制执行LeStore安装.
	 * @param context
	 * @param file
	 * @return error code for install.
	 */
	public synchronized int tryLeStoreSlientInstall(Context context, final File file){

		final String filePath = file.getPath();
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = pm
				.getPackageArchiveInfo(filePath,
						PackageManager.GET_ACTIVITIES);
		
		if (packageInfo == null) {
			return 	AppInstaller.INSTALL_RESULT_FAILED_FILE_INVALIDE;			
		}

		String packageName = packageInfo.packageName;
		String versionCode = String.valueOf(packageInfo.versionCode);
		requestAuth(file);
		
		// This path builds a new store installer each time and leaves the cached one alone; when
		// the store is missing, the result is FILE_NOT_EXIT.
		if(leStoreExistAndSupportSilentInstall(context)){
		
			return new LeStoreAppInstaller(context).installApp(filePath, packageName, versionCode);
			
		}
		else{
			
			return AppInstaller.INSTALL_RESULT_FAILED_FILE_NOT_EXIT;
		}
		
	}
	
	/**
	 * Holding INSTALL_PACKAGES selects the PackageInstaller-based installer; without it, the
	 * su-based one is used.
	 */
	private AppInstaller getLeSyncSlientAppInstaller(Context context){
		
		if (leSyncSupportSilentInstall(context))
			return new LeSyncSlientAppInstaller(context);
		else
			return new LeSyncRootAppInstaller(context);
		
	}

	/**
	 * True only when the store package is installed and Devices reports a receiver for the install
	 * action; a missing package throws NameNotFoundException, which is logged and gives false.
	 */
	private boolean leStoreExistAndSupportSilentInstall(Context context) {

		try {
			context.getPackageManager().getApplicationInfo(
					LeStoreAppInstaller.LESTORE_PACKAGE_NAME,
					PackageManager.GET_SHARED_LIBRARY_FILES);
			
			boolean ret = Devices.isReceiverAvailable(context, LeStoreAppInstaller.ACTION_SYNC_APP_INSTALL);
			
			if(ret)
				return true;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return false;

	}
	
	private boolean leSyncSupportSilentInstall(Context context) {

		int permission = context
				.checkCallingOrSelfPermission(android.Manifest.permission.INSTALL_PACKAGES);
		if (permission == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 705 on the parent lets others enter and list the folder, and 604 lets others read the file;
	 * the owner keeps full access.
	 */
	private void requestAuth(File file) {
		if (file.getPath().startsWith(
				Environment.getDataDirectory().toString())) {
			run("chmod", "705", file.getParent());
			run("chmod", "604", file.toString());
		}
	}
	
	/**
	 * Runs the command directly, without a shell, and joins its stdout lines with no separator,
	 * then trims the result. On an error, whatever output was read so far is returned, and
	 * requestAuth ignores it.
	 */
	private static String run(String... command) {
		StringBuilder returned = new StringBuilder();
		Runtime runtime = Runtime.getRuntime();
		Process process = null;
		BufferedReader reader = null;
		try {
			process = runtime.exec(command);
			InputStream in = process.getInputStream();
			InputStreamReader streamReader = new InputStreamReader(in);
			reader = new BufferedReader(streamReader);
			String line;
			while ((line = reader.readLine()) != null) {
				returned.append(line);
			}
			process.waitFor();
		} catch (IOException e) {
			Log.w("SerialUtil", "IOException", e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so that callers can still see it; the output read so
			// far is returned.
			Thread.currentThread().interrupt();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.w("SerialUtil", "IOException", e);
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
		return returned.toString().trim();
	}
}
