/*
 * Stand-in for the sign-in SDK's login source tracker (com.lenovo.lsf.lenovoid.utility.SourceTracker).
 */
package com.lenovo.lsf.lenovoid.utility;

/** Remembers which app a login was asked from. */
public class SourceTracker {

    private static String source;

    public static void setSource(String source) {
        SourceTracker.source = source;
        AppLogger.log("SourceTracker", "source = " + source);
    }
}
