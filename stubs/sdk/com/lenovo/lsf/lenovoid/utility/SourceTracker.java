/*
 * Stand-in for the sign-in SDK's login source tracker (com.lenovo.lsf.lenovoid.utility.SourceTracker).
 */
package com.lenovo.lsf.lenovoid.utility;

/** Logs which app a login was asked from; the stand-in keeps no record of it. */
public class SourceTracker {

    public static void setSource(String source) {
        AppLogger.log("SourceTracker", "source = " + source);
    }
}
