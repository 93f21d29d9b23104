/*
 * Wraps Sina Weibo authorization and API calls so callers get results through callbacks on the UI
 * thread. authorize sets up the shared Weibo singleton and opens the login dialog. On success
 * AuthDialogListener builds an AccessToken, stores it both locally and over HTTP, sets it on the
 * singleton and then notifies the caller's WeiboDialogCallback. Every other public method starts
 * an AsyncTask that runs one HttpRequest or TokenManager call in the background. Where a method
 * has a callback, it gets the result in onPostExecute, or null when an exception was caught. Both
 * token stores, local and HTTP, come from TokenManagerFactory.
 */
package com.lenovo.leos.cloud.sync.row.common.weibo;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.AccessToken;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.DialogError;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.Oauth2AccessTokenHeader;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.Utility;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.Weibo;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.WeiboDialogListener;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.WeiboException;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * @Title 微博工具
 * @Description 微博工具
 */
public abstract class WeiboUtils {
    /**
     * 授权dialog辅助类
     */
    static class AuthDialogListener implements WeiboDialogListener {

        /**
         * Context used when saving the token; authorize passes in its Activity here.
         */
        Context context;
        WeiboDialogCallback listener;

        public AuthDialogListener(Context context, WeiboDialogCallback listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void onComplete(Bundle values) {
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            AccessToken accessToken = new AccessToken(token,
                    "YOUR_WEIBO_APP_SECRET");
            accessToken.setExpiresIn(expires_in);
            accessToken.setRefreshToken(token);
            WeiboUtils.saveTokenToLocal(context, accessToken);
            WeiboUtils.saveTokenToHttp(context, accessToken);
            // Makes the new token the current one on the shared Weibo instance before the caller
            // is told about it.
            Weibo.getInstance().setAccessToken(accessToken);
            listener.onAuthorized(accessToken);
        }

        @Override
        public void onCancel() {
            listener.onCancel();
        }

        @Override
        public void onError(DialogError error) {
            listener.onError(error);
        }

        @Override
        public void onWeiboException(WeiboException exception) {
            listener.onWeiboException(exception);
        }

    }

    /**
     * The consumer key, secret and redirect URL are set on the singleton before authorize opens
     * the dialog. The dialog reports back through AuthDialogListener, which wraps the caller's
     * callback.
     */
    public static void authorize(Activity activity,
            final WeiboDialogCallback listener) {
        Weibo weibo = Weibo.getInstance();
        Weibo.setupConsumerConfig("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET");
        weibo.setRedirectUrl("https://api.weibo.com/oauth2/default.html");
        weibo.authorize(activity, new AuthDialogListener(activity, listener));
    }

    /**
     * 关注微博
     * 
     * @param context
     * @param accessToken
     * @param callback
     */
    public static void attention(final Context context, final AccessToken accessToken,
            final OnSuccessCallback callback) {
        // Runs HttpRequest.attention off the UI thread and hands its result to the callback on the
        // UI thread. The callback is called without a null check, so it must be non-null.
        AsyncTask<Void, Void, HttpResult> task = new AsyncTask<Void, Void, HttpResult>() {

            @Override
            protected HttpResult doInBackground(Void... params) {
                HttpResult result = HttpRequest.attention(context, accessToken);
                return result;
            }

            @Override
            protected void onPostExecute(HttpResult result) {
                callback.onCallback(result);
            }
        };
        task.execute();
    }

    public static void publish(final Context context,
            final AccessToken accessToken, final OnSuccessCallback callback, final String content) {
        // Installs an OAuth2 header on the shared Utility only when none is set yet, so an
        // existing authorization is kept.
        if (Utility.getmAuth() == null) {
            Utility.setAuthorization(new Oauth2AccessTokenHeader());
        }
        AsyncTask<Void, Void, HttpResult> task = new AsyncTask<Void, Void, HttpResult>() {
            @Override
            protected HttpResult doInBackground(Void... params) {
                HttpResult result = null;
                try {
                    result = HttpRequest
                            .publish(context, accessToken, content);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(HttpResult result) {
                if (callback != null) {
                    callback.onCallback(result);
                }
            }
        };
        task.execute();
    }

    /**
     * 是否关注了"安全备份"微博账号，回调0表示已关注，1表示未关注
     * 
     * @param context
     * @param accessToken
     * @param callback
     */
    public static void isAttention(final Context context,
            final AccessToken accessToken, final CheckAttenionCallback callback) {
        AsyncTask<Void, Void, List<String>> task = new AsyncTask<Void, Void, List<String>>() {

            @Override
            protected List<String> doInBackground(Void... params) {
                List<String> screenNameList = null;
                try {
                    // The uid lookup must come first because the follow list is fetched by that
                    // uid. A WeiboException or JSONException in either step leaves the list null.
                    String uid = HttpRequest.requestUid(context, accessToken);
                    screenNameList = HttpRequest.requestAttentionsByUid(context,
                            uid, accessToken);
                } catch (WeiboException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return screenNameList;
            }

            @Override
            protected void onPostExecute(List<String> screenNameList) {
                // A null or empty list, which includes the failure case, reports 1 (not
                // following).
                if (screenNameList == null || screenNameList.isEmpty()) {
                    callback.onCallback(1);
                } else {
                    // Reports 0 at the first screen name equal to the fixed account name and
                    // stops. For example, with two names where the second matches, 0 is reported
                    // once; with no match the loop ends and 1 is reported.
                    for (String screenName : screenNameList) {
                        if (screenName.equals("\u5b89\u5168\u5907\u4efd")) {
                            callback.onCallback(0);
                            return;
                        }
                    }
                    callback.onCallback(1);
                }
            }

        };
        task.execute();
    }
    /**
     * 向http请求令牌
     * @Title: requestHttpToken
     * @Description: requestHttpToken
     * @param context
     * @param callback
     * @return: void
     */
    public static void requestHttpToken(final Context context,
            final TokenRequestCallback callback) {
        // The manager is obtained on the calling thread and only getToken runs in the background.
        // Any exception, including an unknown host, delivers a null token to the callback.
        final TokenManager manager = TokenManagerFactory.getHttpTokenRequest();
        AsyncTask<Void, Void, AccessToken> task = new AsyncTask<Void, Void, AccessToken>() {

            @Override
            protected AccessToken doInBackground(Void... params) {
                AccessToken token = null;
                try {
                    token = manager.getToken(context);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return token;
            }

            @Override
            protected void onPostExecute(AccessToken accessToken) {
                callback.onResultToken(accessToken);
            }
        };
        task.execute();
    }

    /**
     * 向本地请求令牌
     * @Title: requestLocalToken
     * @Description: requestLocalToken
     * @param callback
     * @param context
     * @return: void
     */
    public static void requestLocalToken(final TokenRequestCallback callback,
            final Context context) {
        // Same flow as requestHttpToken but reads from the local store; note the parameters come
        // in the order callback, then context.
        final TokenManager manager = TokenManagerFactory.getLocalTokenRequest();
        AsyncTask<Void, Void, AccessToken> task = new AsyncTask<Void, Void, AccessToken>() {

            @Override
            protected AccessToken doInBackground(Void... params) {
                AccessToken token = null;
                try {
                    token = manager.getToken(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return token;
            }

            @Override
            protected void onPostExecute(AccessToken accessToken) {
                callback.onResultToken(accessToken);
            }
        };
        task.execute();
    }

    /**
     * 保存令牌到http
     * @Title: saveTokenToHttp
     * @Description: saveTokenToHttp
     * @param context
     * @param accessToken
     * @return: void
     */
    public static void saveTokenToHttp(final Context context,
            final AccessToken accessToken) {
        // No callback is given, so a failed upload is only printed and the caller cannot tell
        // whether it succeeded.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    TokenManagerFactory.getHttpTokenRequest().saveToken(context, accessToken);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * 保存令牌到本地
     * @Title: saveTokenToLocal
     * @Description: saveTokenToLocal
     * @param context
     * @param accessToken
     * @return: void
     */
    public static void saveTokenToLocal(final Context context,
            final AccessToken accessToken) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // No result is reported, so callers cannot tell when the local write has finished.
                TokenManagerFactory.getLocalTokenRequest().saveToken(context, accessToken);
                return null;
            }
        };
        task.execute();
    }

    /**
     * 删除令牌
     * 
     * @Title 从本地删除令牌
     * @param context
     */
    public static void removeLocalToken(final Context context) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Runs in the background with no callback, so the caller is not told when the
                // local token is gone.
                TokenManagerFactory.getLocalTokenRequest().removeToken(context);
                return null;
            }
        };
        task.execute();
    }

    /**
     * 请求已完成任务列表
     * @Title: requestFinishedTask
     * @Description: requestFinishedTask
     * @param context
     * @param callback
     * @return: void
     */
    public static void requestFinishedTask(final Context context,
            final TaskFinishedCallback callback) {
        AsyncTask<Void, Void, HttpRequest.TaskResult> task = new AsyncTask<Void, Void, HttpRequest.TaskResult>() {

            @Override
            protected HttpRequest.TaskResult doInBackground(Void... params) {
                HttpRequest.TaskResult result = null;
                try {
                    // Any exception from the request leaves result null.
                    result = HttpRequest.requestFinishedTask(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(HttpRequest.TaskResult result) {
                // With a callback, the result is passed on unchanged, even when it is null.
                // Without one, a result code of 0 shows a long finished toast, any other code is
                // logged with its error text, and a null result is ignored.
                if (callback != null) {
                    callback.onFinished(result);
                } else {
                    if (result != null && result.result == 0) {//已完成
                        Toast.makeText(
                                context,
                                context.getString(R.string.weibo_attention_active_finished),
                                Toast.LENGTH_LONG).show();
                    } else if(result != null){
                        Log.i("WeiboUtils", result.result + "");
                        Log.i("WeiboUtils", result.error);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * 授权及登录结果回调
     */
    public static abstract class WeiboDialogCallback {
        /**
         * Receives the token after AuthDialogListener has started both saves and set the token on
         * the Weibo singleton.
         */
        public abstract void onAuthorized(AccessToken accessToken);

        public abstract void onError(DialogError error);

        public abstract void onWeiboException(WeiboException e);

        public abstract void onCancel();
    }

}
