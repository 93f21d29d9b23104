/*
 * Debounces SMS content changes. onChange only stamps the time and raises a flag. One background
 * thread, started by the first getInstance call, polls every 300 ms. Once changes have been quiet
 * for more than 3 seconds and the UI is running, it reloads the local SMS count.
 */
package com.lenovo.leos.cloud.sync.row.common.auto;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;

public class SmsObserver extends ContentObserver implements Runnable {
	final Context mContext;
	private static SmsObserver instance = null;
	private volatile boolean needLoadLocalNumber = false;
	private volatile long timeOnChange = System.currentTimeMillis();

	private SmsObserver(Handler handler, Context context) {
		super(handler);
		mContext = context;
		new Thread(this).start();
	}

	@Override
	public void run() {
		while (true) {
			long curr = System.currentTimeMillis();
			try {
				if (needLoadLocalNumber && (curr - timeOnChange) > 3 * 1000) {
					// The flag is cleared before loading, so a change that arrives during the load
					// schedules another one. For example, changes at 0 s and 2 s give a single
					// load between about 5.0 and 5.3 s.
					needLoadLocalNumber = false;
					if (AppInitWork.getInstance(mContext).isUiRuning())
						StatisticsInfoDataSource.getInstance(mContext)
								.loadLocalSmsNumber();
				}
				Thread.sleep(300);
			} catch (Exception e) {
				// Exceptions are caught inside the loop, so polling continues after a failed load.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Later calls return the first instance and ignore their own handler and context.
	 */
	public static SmsObserver getInstance(Handler handler, Context context) {
		if (instance == null) {
			instance = new SmsObserver(handler, context);
		}
		return instance;
	}

	/**
	 * 3秒内的多个onChange事件，只在最后一个事件之后触发一次加载
	 */
	@Override
	public void onChange(boolean selfChange) {
		timeOnChange = System.currentTimeMillis();
		needLoadLocalNumber = true;
		super.onChange(selfChange);
	}
}
