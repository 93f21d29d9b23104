package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * One shared partial wake lock kept while tasks run. It counts acquires, so it is held until
 * every acquire has been released.
 */
public final class WakeLockUtil {
    private static PowerManager.WakeLock sWakeLock;

    private WakeLockUtil() {
    }

    public static synchronized void acquireWakeLock(Context context) {
        if (sWakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SYNCit:task");
            sWakeLock.setReferenceCounted(true);
        }
        sWakeLock.acquire();
    }

    /**
     * Does nothing when the lock is not held.
     */
    public static synchronized void releaseWakeLock() {
        if (sWakeLock != null && sWakeLock.isHeld()) {
            sWakeLock.release();
        }
    }
}
