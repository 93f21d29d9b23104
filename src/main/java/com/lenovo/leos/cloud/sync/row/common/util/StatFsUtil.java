/*
 * Reads filesystem capacity through `StatFs`, picking the long-valued getters on SDK 18 and later
 * and the older int getters below that. `fromPath` returns null when the path cannot be queried.
 * Every getter returns 0 for a null argument, so callers can chain them without null checks.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.os.Build;
import android.os.StatFs;
import android.util.Log;

public abstract class StatFsUtil {

    private static final String TAG = "StatFsUtil";

    /**
     * Returns null instead of throwing when `StatFs` cannot be built for the path.
     */
    public static StatFs fromPath(String path) {
        StatFs fs = null;
        try {
            fs = new StatFs(path);
        } catch (Exception e) {
            Log.d(TAG, "StatFs Exception", e);
        }
        return fs;
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableBlocks(StatFs stat) {
        if(stat==null) {
            return 0;
        }
        long availableBlocks = 0;
        // Earlier versions lack the long-valued getter and only offer the int one.
        if (Build.VERSION.SDK_INT >= 18) {
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            availableBlocks = stat.getAvailableBlocks();
        }
        return availableBlocks;
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableBytes(StatFs stat) {
        if(stat==null) {
            return 0;
        }
        long availableBytes = 0;
        if (Build.VERSION.SDK_INT >= 18) {
            availableBytes = stat.getAvailableBytes();
        } else {
            // Both factors are long, so the product does not overflow int. Example: 1,000,000
            // blocks × 4096 bytes = 4,096,000,000, more than an int can hold.
            availableBytes = getAvailableBlocks(stat) * getBlockSize(stat);
        }
        return availableBytes;
    }

    @SuppressWarnings("deprecation")
    public static long getBlockCount(StatFs stat) {
        if(stat==null) {
            return 0;
        }
        long blockCount = 0;
        if (Build.VERSION.SDK_INT >= 18) {
            blockCount = stat.getBlockCountLong();
        } else {
            blockCount = stat.getBlockCount();
        }
        return blockCount;
    }

    @SuppressWarnings("deprecation")
    public static long getBlockSize(StatFs stat) {
        if(stat==null) {
            return 0;
        }
        long blockSize = 0;
        if (Build.VERSION.SDK_INT >= 18) {
            blockSize = stat.getBlockSizeLong();
        } else {
            blockSize = stat.getBlockSize();
        }
        return blockSize;
    }

    @SuppressWarnings("deprecation")
    public static long getFreeBlocks(StatFs stat) {
        if(stat==null) {
            return 0;
        }
        long freeBlocks = 0;
        if (Build.VERSION.SDK_INT >= 18) {
            freeBlocks = stat.getFreeBlocksLong();
        } else {
            freeBlocks = stat.getFreeBlocks();
        }
        return freeBlocks;
    }

    @SuppressWarnings("deprecation")
    public static long getFreeBytes(StatFs stat) {
        if(stat==null) {
            return 0;
        }
        long freeBytes = 0;
        if (Build.VERSION.SDK_INT >= 18) {
            freeBytes = stat.getFreeBytes();
        } else {
            // Free blocks include ones reserved for the system, so this can exceed
            // `getAvailableBytes` for the same stat.
            freeBytes = getBlockSize(stat) * getFreeBlocks(stat);
        }
        return freeBytes;
    }

    @SuppressWarnings("deprecation")
    public static long getTotalBytes(StatFs stat) {
        if(stat==null) {
            return 0;
        }
        long totalBytes = 0;
        if (Build.VERSION.SDK_INT >= 18) {
            totalBytes = stat.getTotalBytes();
        } else {
            // Block size times block count, again computed in long.
            totalBytes = getBlockSize(stat) * getBlockCount(stat);
        }
        return totalBytes;
    }
}
