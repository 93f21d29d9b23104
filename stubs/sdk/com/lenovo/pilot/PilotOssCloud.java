/*
 * Stand-in for the object storage SDK's factory (com.lenovo.pilot.PilotOssCloud).
 */
package com.lenovo.pilot;

public class PilotOssCloud {

    /** A device quirk of the real client; the stand-in has no device-specific path. */
    public static void setS760() {
    }

    /** A new client, not yet logged in; config: the stand-in takes none (callers pass null). */
    public static PilotOss CreateOssCloud(Object config) {
        return new PilotOss();
    }
}
