package com.lenovo.leos.cloud.sync.row.common.compnent.httpclient;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.util.Utility;

/**
 * Holds the one AndroidHttpClient of the process.
 */
public final class AndroidHttpClientFactory {
    private static AndroidHttpClient sClient;

    private AndroidHttpClientFactory() {
    }

    /**
     * The shared client, made on first use with the app's user agent.
     */
    public static synchronized AndroidHttpClient getAndroidHttpClient(Context context) {
        if (sClient == null) {
            sClient = new AndroidHttpClient(Utility.getUserAgent(context));
        }
        return sClient;
    }

    /**
     * Closes the shared client; the next call to getAndroidHttpClient makes a new one.
     */
    public static synchronized void destroyAndroidHttpClient() {
        if (sClient != null) {
            sClient.close();
            sClient = null;
        }
    }
}
