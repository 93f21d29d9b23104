/*
 * Starts a background thread that first clears cached app icons through NewIconCache. It then
 * deletes each direct child of the phone and external app-data directories whose last-modified
 * time is older than the limit_time resource, read in hours, and logs the bytes freed.
 * ApplicationUtil's background-task count is raised before the thread starts and lowered when it
 * ends.
 */
package com.lenovo.leos.cloud.sync.row.app;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

import java.io.File;

public abstract class CleanAppCache {

	public static final String ACTION = "com.lenovo.leos.cloud.sync.row.CLEAN_APP_CACHE_DATA";
	public static final String SET_ALARM_ACTION = "com.lenovo.leos.cloud.sync.row.SET_ALARM_CLEAN_APP_CACHE";
	public static final int REQUEST_CODE = 0x0010;
	public static final String KEY_LIMIT_TIME = "limit_time";

	private static final String TAG = "CleanCache";

	public static void cleanAppCache(final Context context) {
		Resources resources = context.getResources();
		if (resources != null) {
			// Read on the caller's thread; with no Resources, nothing runs and the count is
			// untouched.
			final int hours = resources.getInteger(R.integer.limit_time);
			ApplicationUtil.increaseBackgroundTask();
			Thread thread = new Thread() {
				@Override
				public void run() {
					NewIconCache.cleanAppIcon(context);
					long cleanSize = CleanAppCache.clean(hours, Devices.getPhoneAppDataDirectory(), Devices.getExternalAppDataDirectory());
					Log.d(TAG, "Recycled size: " + Devices.toLargeUnit(cleanSize));
					ApplicationUtil.decreaseBackgroundTask(context);
				}
			};
			thread.start();
		}
	}

	private static long clean(int limit, File... files) {
		long cleanSize = 0;

		for (File file : files) {
			// Null or absent directories are skipped; a null listFiles result is handled by the
			// other overload.
			if (file == null || !file.exists())
				continue;

			cleanSize += clean(file.listFiles(), limit);
		}
		return cleanSize;
	}

	private static long clean(File[] files, int limit) {
		long cleanSize = 0;
		long currentTimeMillis = System.currentTimeMillis();
		long fileGenerateTime;
		// E.g. limit 24 gives 86,400,000 ms, so a file last modified 25 hours ago is deleted and
		// one from 23 hours ago is kept.
		long limitTimeMillis = limit * 60L * 60L * 1000L;
		if (files != null && files.length > 0) {
			for (File file : files) {
				fileGenerateTime = file.lastModified();
				if (fileGenerateTime + limitTimeMillis < currentTimeMillis) {
					// Length is read before deleting, and only added if delete succeeds;
					// File.delete fails on non-empty directories, so those stay.
					long length = file.length();
					if (file.delete()) {
						cleanSize += length;
					}
				}
			}
		}
		return cleanSize;
	}

}
