package com.lenovo.leos.cloud.sync.row.common.util;

import android.os.SystemClock;

/**
 * Process-wide gate against repeated taps: an operation disables further ones for a short time,
 * after which the gate opens by itself.
 */
public final class OperationEnableTimer {
    /** Window used before starting a task. */
    private static final long DEFAULT_DISABLE_TIME = 2000L;
    /** Window used when a tap opens another screen; that screen clears it once it is up. */
    private static final long CLICK_BACK_DISABLE_TIME = 5000L;

    /** Uptime in ms from which operations are allowed again. */
    private static long sEnableTime = 0L;

    private OperationEnableTimer() {
    }

    public static synchronized boolean isEnable() {
        return SystemClock.uptimeMillis() >= sEnableTime;
    }

    public static void disableOperation() {
        disableOperation(DEFAULT_DISABLE_TIME);
    }

    /**
     * Disables operations for the given ms from now; 0 enables them now.
     */
    public static synchronized void disableOperation(long millis) {
        sEnableTime = SystemClock.uptimeMillis() + millis;
    }

    public static void disableClickBackOperation() {
        disableOperation(CLICK_BACK_DISABLE_TIME);
    }

    public static synchronized void clearEnable() {
        sEnableTime = 0L;
    }
}
