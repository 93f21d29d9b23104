/*
 * Stand-in for the sign-in SDK's signature helpers (com.lenovo.lsf.lenovoid.utility.SignatureUtils).
 */
package com.lenovo.lsf.lenovoid.utility;

import android.content.Context;

public class SignatureUtils {

    /**
     * Whether the sign-in service runs as an app of its own: never here, the stand-in lives
     * inside the host app.
     */
    public static boolean isApkMode(Context context) {
        return false;
    }

    /** The signature bytes as lower-case hex. */
    public static String encodeSignature(byte[] signature) {
        StringBuilder sb = new StringBuilder(signature.length * 2);
        for (byte b : signature) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
