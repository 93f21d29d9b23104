/*
 * Opens a mobile portal page in an external viewer, adding the caller's lpsust value as a query
 * parameter. requestCloud checks its input, then builds the URL at once if an APP_CONFIG JSON
 * string is already stored. Otherwise it first fetches that config over the network and builds the
 * URL in the callback. The base URL comes from the config's mobilePortalIndexUrl field, or a
 * built-in default.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.Toasts;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppManagerUtil {
  private static final String TAG = AppManagerUtil.class.getSimpleName();
  public static final int REQUEST_TIMEOUT = 5 * 1000;
  public static final int CLOUD_RESULT = 999;
  public static final String UNEXTEND_INSTALL_APP_HANDLER =
      "It must implements InstallAppHandler class.";
  public static final String NETWORK_UNAVAILABLE = "Current network has exception!";
  public static final String DOWNLOAD_URL_EMPTY = "url can't empty!";
  public static final String DEFAULT_APP_NAME = "default_app_name.apk";
  
  
  private static final String mobliePortalIndexUrl="http://cloud.example/contact/mobile/index.shtml";

  private AppManagerUtil() {}
  
  /**
   * Returns the default when no config is stored, when the config is not valid JSON, or when the
   * key is missing, since getString throws JSONException in that case.
   */
  private static String readBaseUrlFormConfig(Context context) {
    String jsonStr = SettingTools.readString(context, "APP_CONFIG", null);
    if (jsonStr != null) {
      try {
        JSONObject config = new JSONObject(jsonStr);
        String url = config.getString("mobilePortalIndexUrl");
        if (url != null) {
          return url;
        }
      } catch (JSONException e) {
        Log.d(TAG, "Config is not a JSON String, config: "+jsonStr);
      }
    }
    return mobliePortalIndexUrl;
  }
  
  private static void loadUrl(Activity context, String url) {
    // The logged form has its query string cleared, so the lpsust value does not reach the log.
    Log.d(TAG, "load url : " + Uri.parse(url).buildUpon().clearQuery().build());
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      // If no activity can handle the view intent, the user sees a toast made from two string
      // resources instead.
      context.startActivityForResult(intent, CLOUD_RESULT);
    } catch (ActivityNotFoundException e) {
      // no browser available, tell the user
      String toastText = context.getString(R.string.lenovouser_forget_text20)
          + context.getString(R.string.dialog_fail_title);
      Toasts.toast(context, toastText, Toast.LENGTH_SHORT);
    }
  }
  
  private static void buildUrl(Activity context, final String lpsust ) {
    String aUrl = readBaseUrlFormConfig(context);
    // The value is appended as given; for example, base index.shtml with lpsust abc gives
    // index.shtml?lpsust=abc.
    aUrl += "?lpsust=" + lpsust;
    loadUrl(context, aUrl);
  }

  public static void requestCloud(final Activity context, final String lpsust) {
    if(context==null){
      Log.e(TAG, "context is null");
      return ;
    }
    if(TextUtils.isEmpty(lpsust)) {
      Log.e(TAG, "lpsust is null");
      return;
    }
    String config = SettingTools.readString(context, "APP_CONFIG", null);
    // Without a stored config the page opens only once the network read calls onFinish; any
    // exception thrown while starting that read is swallowed, and nothing opens.
    if (config == null) {
      try {
        ServerAppConfig.readConfigFromNetwork(context, new ServerAppConfig.Callback() {
          
          @Override
          public void onFinish() {
            buildUrl(context, lpsust);
          }
        });
      } catch (Exception e) {
          //do nothing
      }
    } else {
      buildUrl(context, lpsust);
    }
  }
}
