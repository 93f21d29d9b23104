/*
 * Stand-in for the update service SDK (com.lenovo.lps.sus.SUS): it knows no newer version, so a
 * version query answers that the installed one is the latest, and no download is ever started.
 */
package com.lenovo.lps.sus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Answers reach the listener on the main thread, as the callers show toasts from them. */
public class SUS {

    private static volatile SUSListener listener;

    public static void setSUSListener(SUSListener susListener) {
        listener = susListener;
    }

    /** The stand-in shows no prompts or notifications of its own: the prompt flags change nothing. */
    public static void setSDKPromptDisableFlag(boolean disable) {
    }

    public static void setAllPromptDisableFlag(boolean disable) {
    }

    public static void setNotificationProgressDisableFlag(boolean disable) {
    }

    public static void setNotificationActivityDisableFlag(boolean disable) {
    }

    /** Where downloads would go; none is ever started. */
    public static void setDownloadPath(String dir, long freeBytes, int flag) {
    }

    public static void AsyncQueryLatestVersionByPackageName(Context context, String packageName, int versionCode,
            String channel) {
        notifyListener(EventType.SUS_QUERY_RESP, "{\"RES\":\"LATESTVERSION\"}");
    }

    /** No download is started: the listener hears that it failed. */
    public static void downloadApp(Context context, String url, String fileName, long size, String packageName,
            String channelKey, String packageId) {
        notifyListener(EventType.SUS_FAIL_DOWNLOAD_EXCEPTION, null);
    }

    public static void finish() {
        listener = null;
    }

    private static void notifyListener(final EventType eventType, final String param) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SUSListener current = listener;
                if (current != null) {
                    current.onUpdateNotification(eventType, param, null);
                }
            }
        });
    }
}
