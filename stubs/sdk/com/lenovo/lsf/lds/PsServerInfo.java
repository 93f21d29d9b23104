/*
 * Stand-in for the sign-in SDK's server directory (com.lenovo.lsf.lds.PsServerInfo).
 */
package com.lenovo.lsf.lds;

import android.content.Context;

/**
 * The stand-in has no server directory: every lookup finds no entry, and callers use their own
 * addresses.
 */
public class PsServerInfo {

    public static String queryServerUrl(Context context, String sid) {
        return null;
    }
}
