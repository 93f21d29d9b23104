/*
 * Stand-in for the sign-in SDK's account info (com.lenovo.lsf.lenovoid.AccountInfo).
 */
package com.lenovo.lsf.lenovoid;

/** The account a token names. */
public class AccountInfo {

    private final String userId;

    AccountInfo(String userId) {
        this.userId = userId;
    }

    /** The user the token names, or null when the token is not one of this realm. */
    public String getUserId() {
        return userId;
    }
}
