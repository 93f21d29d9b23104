/*
 * Holds one process-wide instance that registers content observers for contacts, SMS/MMS
 * conversations and the call log, and keeps three state flags that other code sets and reads.
 * getInstance keeps the first context it receives, and every observer call uses it. Each register
 * method first unregisters the observer returned by that observer class's getInstance, so repeated
 * init calls do not stack registrations of that object.
 */
package com.lenovo.leos.cloud.sync.row.common.auto;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;

public class AppInitWork {
	Context context = null;
	private boolean uiRuning = false;
	private boolean notifyRuning = false;
	private boolean isStartMainActivity = false;

	private AppInitWork(Context context) {
		this.context = context;
	}

	public boolean isUiRuning() {
		return uiRuning;
	}

	public void setUiRuning(boolean uiRuning) {
		this.uiRuning = uiRuning;
	}

	public boolean isNotifyRuning() {
		return notifyRuning;
	}

	public void setNotifyRuning(boolean notifyRuning) {
		this.notifyRuning = notifyRuning;
	}

	public boolean isStartMainActivity() {
		return isStartMainActivity;
	}
	
	public void setStartMainActivity(boolean isStartMainActivity) {
		Log.i("Dana", "MainActivity run: "+isStartMainActivity);
		this.isStartMainActivity = isStartMainActivity;
		}

	private static AppInitWork single = null;

	/**
	 * Synchronized so two first callers cannot create two instances; contexts passed after the
	 * first are ignored.
	 */
	public static synchronized AppInitWork getInstance(Context context) {
		if (single == null) {
			single = new AppInitWork(context);
		}
		return single;
	}

	public void init() {
		registerContactObserver();
		registerSmsObserver();
		registerCalllogObserver();
	}

	public void registerContactObserver() {
		Log.d("AutoSyncService", "register contact content observer...");
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one.
		ContactObserver co = ContactObserver.getInstance(new Handler(), context);
		ContentResolver cr = context.getContentResolver();
		 // Unregistering first keeps the same observer from being registered twice on the URI.
		 cr.unregisterContentObserver(co);
		 cr.registerContentObserver(ContactsContract.Data.CONTENT_URI, true, co);
	}

	public void unregisterContactObserver() {
		Log.d("AutoSyncService", "unregister contact content observer...");
		ContactObserver co = ContactObserver.getInstance(new Handler(), context);
		ContentResolver cr = context.getContentResolver();
		cr.unregisterContentObserver(co);
	}

	public void registerSmsObserver() {
		Log.d("AutoSyncService", "register contact content observer...");
		SmsObserver so = SmsObserver.getInstance(new Handler(), context);
		ContentResolver cr = context.getContentResolver();
		cr.unregisterContentObserver(so);
		// One SMS observer watches both the SMS provider and the conversation list, with
		// descendant URIs included.
		cr.registerContentObserver(Uri.parse("content://sms"), true, so);
		cr.registerContentObserver(Uri.parse("content://mms-sms/conversations"), true, so);
	}

	public void unregisterSmsObserver() {
		Log.d("AutoSyncService", "unregister sms observer");
		SmsObserver so = SmsObserver.getInstance(new Handler(), context);
		ContentResolver cr = context.getContentResolver();
		cr.unregisterContentObserver(so);
	}

	public void registerCalllogObserver() {
		Log.d("AutoSyncService", "register calllog observer");
		CalllogObserver clo = CalllogObserver.getInstance(new Handler(), context);
		ContentResolver cr = context.getContentResolver();
		// Same unregister-then-register order as the contact and SMS observers.
		cr.unregisterContentObserver(clo);
		cr.registerContentObserver(CallLog.CONTENT_URI, true, clo);
	}

	public void unregisterCalllogObserver() {
		Log.d("AutoSyncService", "unregister calllog observer");
		ThreadUtil.logThreadSignature();
		CalllogObserver clo = CalllogObserver.getInstance(new Handler(), context);
		ContentResolver cr = context.getContentResolver();
		cr.unregisterContentObserver(clo);
	}
}
