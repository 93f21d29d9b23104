package com.lenovo.leos.cloud.sync.row.common.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Hands work to the main (UI) thread or to a new background thread.
 */
public final class ThreadUtil {
    private static final String TAG = "ThreadUtil";
    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());

    private ThreadUtil() {
    }

    /**
     * Runs at once when called on the UI thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (isUiThread()) {
            runnable.run();
        } else {
            sUiHandler.post(runnable);
        }
    }

    public static void runOnNewThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Debug log of the calling thread's name and id.
     */
    public static void logThreadSignature() {
        Thread t = Thread.currentThread();
        Log.d(TAG, "thread: " + t.getName() + ", id: " + t.getId());
    }
}
