/*
 * Stand-in for the object storage SDK's service settings (com.lenovo.pilot.OssManager).
 */
package com.lenovo.pilot;

import android.util.Log;

/** The stand-in stores on this machine, so the service addresses are only logged. */
public class OssManager {

    public static void setBaseUrl(String baseUrl1, String baseUrl2) {
        Log.d("OssManager", "base urls " + baseUrl1 + " , " + baseUrl2);
    }
}
