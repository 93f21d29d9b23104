/*
 * Checks whether the calling thread is the main Looper's thread, and throws IllegalStateException
 * for callers that require it but run elsewhere.
 */
package com.lenovo.leos.cloud.sync.row.app.utils;

import android.os.Looper;

public abstract class UI {

	public static boolean inMainThread() {
		Looper mainLooper = Looper.getMainLooper();
		return mainLooper.getThread() == Thread.currentThread();
	}
	
	public static void forceMainThread() throws IllegalStateException {
		if (!inMainThread()) {
			throw new IllegalStateException("Not in main thread!");
		}
	}
}
