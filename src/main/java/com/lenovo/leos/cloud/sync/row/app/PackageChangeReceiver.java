/*
 * Receives package-change broadcasts. It refreshes the locally stored app count, takes the package
 * name from the intent data, and notifies every registered observer with an array of {action,
 * packageName}. The observable is static, so observers added through addObserver hear about
 * changes handled by any receiver instance. onReceive logs and swallows every Exception and Error,
 * which stops a failure from escaping the broadcast callback.
 */
package com.lenovo.leos.cloud.sync.row.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class PackageChangeReceiver extends BroadcastReceiver {
	public static final String TAG = "PackageChangeReceiver";
	public static final String APP_REMOVE = "android.intent.action.PACKAGE_REMOVED";
	public static final String APP_ADD = "android.intent.action.PACKAGE_ADDED";
	public static final String APP_REPLACED = "android.intent.action.PACKAGE_REPLACED";
	
	private static PackageObservable observable = new PackageObservable();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			process(context, intent);
		} catch (SQLiteException e) {
			ReaperUtil.traceThrowableLog(e);
		} catch (Exception e) {
			ReaperUtil.traceThrowableLog(e);
		} catch (Error e) {
			ReaperUtil.traceThrowableLog(e);
		}
	} 

	public static void addObserver(Observer observer) {
		observable.addObserver(observer);
	}

	public static void deleteObserver(Observer observer) {
		observable.deleteObserver(observer); 
	}

	static class PackageObservable extends Observable {
		/**
		 * Observable.setChanged is protected, and notifyObservers does nothing unless this flag
		 * was set just before it.
		 */
		void setPackageChanged() {
			setChanged();
		}
	}
	
	
	private void process(Context context, Intent intent)
			throws PackageManager.NameNotFoundException, IOException {
		String action = intent.getAction();
		
		// A database failure here is only logged; observers are still notified afterwards.
		try {
			StatisticsInfoDataSource.getInstance(context).loadLocalAppNumber();
		} catch (SQLiteException e) {
			ReaperUtil.traceThrowableLog(e);
		}
		String temppackage = intent.getDataString();
		// package:com.lenovo.safebox
		String name = temppackage.substring(temppackage.indexOf(':') + 1);
		Log.d(TAG, "action = " + action + ", package = " + name);
		
		try {
			observable.setPackageChanged();
			observable.notifyObservers(new String[] { action, name });
		} catch (Exception e) {
			Log.d("Change", "notify change error!", e);
		}
	}
}
