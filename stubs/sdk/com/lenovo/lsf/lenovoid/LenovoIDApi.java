/*
 * Stand-in for the sign-in SDK's entry point (com.lenovo.lsf.lenovoid.LenovoIDApi): one account
 * held on the device (userauth.LocalUserStore), a plain login screen (ui.PsLoginActivity) and a
 * token per realm that names the user, "st~<serial>~<realm>~<userName>". No password check.
 */
package com.lenovo.lsf.lenovoid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lenovo.lsf.lenovoid.ui.AccountInfoActivity;
import com.lenovo.lsf.lenovoid.ui.PsLoginActivity;
import com.lenovo.lsf.lenovoid.userauth.LocalUserStore;

import java.util.UUID;

public class LenovoIDApi {

    private static final String KEY_DEVICE_ID = "device_id";

    private static volatile String lastError;

    public static LOGIN_STATUS getStatus(Context context) {
        return LocalUserStore.getUserName(context) != null ? LOGIN_STATUS.ONLINE : LOGIN_STATUS.OFFLINE;
    }

    /** The signed-in account's name, or null. */
    public static String getUserName(Context context) {
        return LocalUserStore.getUserName(context);
    }

    public static String getStData(Context context, String realm) {
        return getStData(context, realm, false);
    }

    /**
     * The realm's token, without any screen: null when no account is signed in. force asks for a
     * fresh token in place of the one held.
     */
    public static String getStData(Context context, String realm, boolean force) {
        String st = LocalUserStore.getToken(context, realm, force);
        lastError = st == null ? "No account is signed in" : null;
        return st;
    }

    /**
     * Hands the realm's token to listener; with no account signed in it opens the login screen,
     * which answers the listener when it closes.
     */
    public static void getStData(Context context, String realm, OnAuthenListener listener, boolean force) {
        if (getStatus(context) == LOGIN_STATUS.OFFLINE) {
            PsLoginActivity.start(context, realm, listener);
        } else {
            String st = getStData(context, realm, force);
            listener.onFinished(st != null, st);
        }
    }

    /** As above; the login options (one-key login) have no other path here than the login screen. */
    public static void getStData(Context context, String realm, OnAuthenListener listener, boolean force,
            Bundle options) {
        getStData(context, realm, listener, force);
    }

    /** Why the last token request gave nothing, or null. */
    public static String getLastErrorString(Context context) {
        return lastError;
    }

    /** The account that st names, when st is a token of realm. */
    public static AccountInfo getUserId(Context context, String st, String realm) {
        String[] parts = st == null ? new String[0] : st.split("~", 4);
        boolean ofRealm = parts.length == 4 && "st".equals(parts[0]) && parts[2].equals(realm);
        return new AccountInfo(ofRealm ? parts[3] : null);
    }

    /** An id of this device, made once and kept. */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LocalUserStore.PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }

    /** Opens the account page, or the login screen when no account is signed in. */
    public static void showAccountPage(Context context, String realm) {
        String userName = getUserName(context);
        if (userName == null) {
            PsLoginActivity.start(context, realm, null);
            return;
        }
        Intent intent = new Intent(context, AccountInfoActivity.class);
        intent.putExtra("rid", realm);
        intent.putExtra("current_account", userName);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
