/*
 * Stand-in for the sign-in SDK's account data helper (com.lenovo.lsf.lenovoid.data.AccountDataHelper).
 */
package com.lenovo.lsf.lenovoid.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/** Reads the user data of a system account of the given type. */
public class AccountDataHelper {

    private static final AccountDataHelper INSTANCE = new AccountDataHelper();

    public static AccountDataHelper getInstance() {
        return INSTANCE;
    }

    /** The account's value for key, or null when the account is not of accountType. */
    public String getUserData(Context context, String accountType, String key, Account account) {
        if (account == null || !accountType.equals(account.type)) {
            return null;
        }
        return AccountManager.get(context).getUserData(account, key);
    }
}
