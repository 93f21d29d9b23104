/*
 * Stand-in for the sign-in SDK's user name store of its stand-alone app mode
 * (com.lenovo.lsf.lenovoid.userauth.UserNameStore).
 */
package com.lenovo.lsf.lenovoid.userauth;

import android.content.Context;

/** The stand-in keeps one account store for both modes: this reads LocalUserStore. */
public class UserNameStore {

    public static String getUserName(Context context) {
        return LocalUserStore.getUserName(context);
    }
}
