/*
 * Stand-in for the sign-in SDK's authentication callback (com.lenovo.lsf.lenovoid.OnAuthenListener).
 */
package com.lenovo.lsf.lenovoid;

/**
 * Hears the end of an authentication: success with the realm's token, or failure; a login that
 * the user cancelled gives (false, "cancel").
 */
public interface OnAuthenListener {
    void onFinished(boolean success, String st);
}
