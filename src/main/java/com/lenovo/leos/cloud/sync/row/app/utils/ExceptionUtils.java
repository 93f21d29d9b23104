/*
 * Classifies exceptions: one test detects out-of-space errors by their text, the other detects
 * reflection-related failures by type.
 */
package com.lenovo.leos.cloud.sync.row.app.utils;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.R;

import java.lang.reflect.InvocationTargetException;

public abstract class ExceptionUtils {
    /**
     * Matches against e.toString(), which includes the class name and message, looking for two
     * fixed phrases or the localized disc-full string; any other text returns false.
     */
    public static boolean onNoneSpaceIOException(Context context,Exception e){
        String nonEnoughSpace="enough space";
        String disc_full = context.getString(R.string.disc_full);
        String writeFailed = "No space left on device";

        String msg = e.toString();
        return msg.contains(nonEnoughSpace) || msg.contains(disc_full) || msg.contains(writeFailed);
    }

    public static boolean onSilentInstallException(Exception e){
        // instanceof also matches subclasses of these five types.
        if(e instanceof SecurityException
                || e instanceof NoSuchMethodException
                || e instanceof IllegalArgumentException
                || e instanceof IllegalAccessException
                || e instanceof InvocationTargetException){
            return true;
        }
        return false;
    }
}
