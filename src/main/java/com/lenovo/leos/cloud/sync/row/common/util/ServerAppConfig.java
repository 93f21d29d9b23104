/*
 * Fetches the app configuration from the contact cloud service on a background task and stores the
 * raw response text under the `APP_CONFIG` setting. The request is made only when `LenovoIDApi`
 * returns a non-null token for the service. The callback runs after every attempt, whether the
 * request succeeded, failed or was skipped.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.lsf.lenovoid.LenovoIDApi;

public final class ServerAppConfig {
    private ServerAppConfig() {
    }

    public static void readConfigFromNetwork(Context context,Callback callback) {
        Log.d("AutoSyncService", "Read Config From Network....");
        // The `context` parameter is not used. The task reads `Devices.sApplicationContext`, so
        // `Devices` must already hold an application context.
        new AsyncTask<Callback, Void, Void>() {
            @Override
            protected Void doInBackground(Callback... callbacks) {
                Context context = Devices.sApplicationContext;
                String response = null;
                try {
                    String st = LenovoIDApi.getStData(context, "contact.cloud.lps.lenovo.com");
                    if (st != null) {
                        HttpURIMaker getConfigURIMaker = Utility.getContactURIMaker(context, "getconfig.action");
                        response = BaseNetWorker.doGet(context, getConfigURIMaker);
                        // An empty or null response leaves any previously saved configuration
                        // unchanged.
                        if (!TextUtils.isEmpty(response)) {
                            SettingTools.saveString(context, "APP_CONFIG", response);
                        }
                    }

                } catch (Exception e) {
                    Log.d("AutoSyncService", "readConfigFromNetwork exception", e);
                }
                // `onFinish` is called on the background thread, not the UI thread, so callbacks
                // that touch views must post back themselves.
                if(callbacks!=null&&callbacks.length>0&&callbacks[0]!=null) {
                    callbacks[0].onFinish();
                }
                return null;
            }
        }.execute(callback);
    }

    public static interface Callback {
        public void onFinish();
    }
}
