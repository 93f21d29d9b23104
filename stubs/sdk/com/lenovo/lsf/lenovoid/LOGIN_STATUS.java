/*
 * Stand-in for the sign-in SDK's login status (com.lenovo.lsf.lenovoid.LOGIN_STATUS).
 */
package com.lenovo.lsf.lenovoid;

/** Whether an account is signed in on this device. */
public enum LOGIN_STATUS {
    ONLINE,
    OFFLINE
}
