/*
 * Application class that, at process start, installs the crash handler, sets global flags, records
 * the app context, logs the package version, and turns SMS off in Config when writing SMS cannot
 * be enabled. It then stores itself in a static field so static helpers can build date and time
 * formats for the current configuration locale.
 */
package com.lenovo.leos.cloud.sync.row;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.CaughtExceptionHandler;
import com.lenovo.leos.cloud.sync.row.common.Config;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.LeAppOpsManager;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.ConatctDaoFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SYNCitApplication extends Application {

	/**
	 * Assigned only at the end of onCreate; before that, getLocale falls back to the default
	 * locale.
	 */
	private static Application application;

    public static void setApplication(Application app) {
		application = app;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CaughtExceptionHandler.getInstance().init();
		ConatctDaoFactory.setBackupSimContact(false);
		Config.setAppEnabled(false);
		ApplicationUtil.setAppContext(this);
		
		try {
			// A lookup failure for the app's own package is only logged, and startup continues.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_CONFIGURATIONS);
			Log.d("butnet", "version: " + pi.versionName + " versionCode: "
					+ pi.versionCode+" sdk:"+Build.VERSION.SDK_INT);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("butnet", "get version versionCode exception", e);
		}
		
		Devices.checkOrInit(this);
		// When enabling SMS writing fails, SMS is marked disabled in Config.
		boolean write2Sms = LeAppOpsManager.enableSmsWriteOperation();
		if(!write2Sms) {
			Log.d("Application", "Can't write Sms");
			Config.setSmsEnabled(false);
		}
		setApplication(this);
	}

	public static Locale getLocale() {
        Locale locale;
        try {
        	// Any exception, including the null application before onCreate finishes, falls back
        	// to Locale.getDefault().
        	locale = application.getResources().getConfiguration().locale;
        } catch (Exception e) {
        	locale = Locale.getDefault();
        }
		return locale;
    }

    public static DateFormat getDateFormat() {
		return DateFormat.getDateInstance(DateFormat.MEDIUM,
				getLocale());
	}

    public static DateFormat getDateFormatFixed() {
		// Uses a fixed year-month-day pattern whatever the locale's own convention, and each call
		// builds a new instance, so callers never share one.
		return new SimpleDateFormat("yyyy-MM-dd",getLocale());
	}

	public static DateFormat getTimeFormat() {
		return DateFormat.getTimeInstance(DateFormat.MEDIUM,
				getLocale());
	}

	public static DateFormat getDatetimeFormat() {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
				DateFormat.MEDIUM,getLocale());
	}

}
