/*
 * Stand-in for the sign-in SDK's local user store (com.lenovo.lsf.lenovoid.userauth.LocalUserStore):
 * the one account held on this device and its tokens, in a SharedPreferences file of its own.
 */
package com.lenovo.lsf.lenovoid.userauth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * A test signs in without the screen by putting the name under KEY_USER_NAME in PREFS; tokens
 * are then made on demand.
 */
public class LocalUserStore {

    public static final String PREFS = "lsf_account";
    public static final String KEY_USER_NAME = "user_name";
    /** Sent to this app alone when an account signs in or out. */
    public static final String ACTION_STATUS_CHANGED = "com.lenovo.lsf.lenovoid.STATUS_CHANGED";

    private static final String KEY_SERIAL = "serial";
    private static final String TOKEN_PREFIX = "st_";

    public static String getUserName(Context context) {
        return prefs(context).getString(KEY_USER_NAME, null);
    }

    /** Signs userName in, or the account out when null; the former account's tokens are dropped. */
    public static synchronized void setUserName(Context context, String userName) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(TOKEN_PREFIX)) {
                editor.remove(key);
            }
        }
        if (userName == null) {
            editor.remove(KEY_USER_NAME);
        } else {
            editor.putString(KEY_USER_NAME, userName);
        }
        editor.commit();
        context.sendBroadcast(new Intent(ACTION_STATUS_CHANGED).setPackage(context.getPackageName()));
    }

    /**
     * The token held for realm, "st~<serial>~<realm>~<userName>"; a new one (next serial) when
     * none is held or fresh is asked. Null with no account.
     */
    public static synchronized String getToken(Context context, String realm, boolean fresh) {
        SharedPreferences prefs = prefs(context);
        String userName = prefs.getString(KEY_USER_NAME, null);
        if (userName == null) {
            return null;
        }
        String st = prefs.getString(TOKEN_PREFIX + realm, null);
        if (st == null || fresh) {
            long serial = prefs.getLong(KEY_SERIAL, 0) + 1;
            st = "st~" + serial + "~" + realm + "~" + userName;
            prefs.edit().putLong(KEY_SERIAL, serial).putString(TOKEN_PREFIX + realm, st).commit();
        }
        return st;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
