/*
 * Stand-in for the analytics SDK's tracker (com.lenovo.lps.reaper.sdk.AnalyticsTracker): reports
 * nothing, it logs what it is given.
 */
package com.lenovo.lps.reaper.sdk;

import android.content.Context;
import android.util.Log;

public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private volatile boolean initialized;

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public boolean isTrackerInitialized() {
        return initialized;
    }

    public void enableReport() {
        Log.d(TAG, "enableReport");
    }

    public void initialize(Context context) {
        initialized = true;
        Log.d(TAG, "initialize " + context.getPackageName());
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label + "=" + value);
    }

    public void setUserId(String userId) {
        Log.d(TAG, "userId " + userId);
    }

    public void trackUserAction(String action) {
        Log.d(TAG, "action " + action);
    }

    public void trackUserAction(String action, String page) {
        Log.d(TAG, "action " + action + " on " + page);
    }

    public void trackPagePause(String page) {
        Log.d(TAG, "pause " + page);
    }

    public void trackPageResume(String page) {
        Log.d(TAG, "resume " + page);
    }

    public void setParam(int index, String key, String value) {
        Log.d(TAG, "param " + index + " " + key + "=" + value);
    }
}
