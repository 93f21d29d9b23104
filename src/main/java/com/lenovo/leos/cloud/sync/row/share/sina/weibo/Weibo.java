package com.lenovo.leos.cloud.sync.row.share.sina.weibo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Weibo open API v2: OAuth2 authorization (token flow) in a web dialog, and plain
 * HTTP requests to the API.
 */
public class Weibo {
    public static String server = "https://api.weibo.com/2/";
    private static final String URL_OAUTH2_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";
    private static final int TIMEOUT = 30000;

    private static Weibo instance;
    private static String appKey;
    private String redirectUrl;
    private AccessToken accessToken;

    public static synchronized Weibo getInstance() {
        if (instance == null) {
            instance = new Weibo();
        }
        return instance;
    }

    /**
     * The app key is the client_id of the authorization; the token flow needs no secret.
     */
    public static void setupConsumerConfig(String key, String secret) {
        appKey = key;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    /**
     * The token sent when a request is given none.
     */
    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Shows the authorize page; the parameters of the redirect to the redirect URL go to the
     * listener: access_denied as a cancel, another error as a WeiboException.
     */
    public void authorize(Activity activity, WeiboDialogListener listener) {
        Utility.setAuthorization(new Oauth2AccessTokenHeader());
        WeiboParameters params = new WeiboParameters();
        params.add("client_id", appKey);
        params.add("response_type", "token");
        params.add("redirect_uri", redirectUrl);
        params.add("display", "mobile");
        try {
            new AuthDialog(activity, URL_OAUTH2_AUTHORIZE + "?" + params.encode(), redirectUrl,
                    listener).show();
        } catch (UnsupportedEncodingException e) {
            listener.onError(new DialogError(e.getMessage()));
        }
    }

    /**
     * Sends the parameters (in the query for GET, as a form for POST) and returns the body of a
     * 200 answer; another answer throws with the API's error and error_code.
     */
    public String request(Context context, String url, WeiboParameters params, String httpMethod,
            AccessToken token) throws WeiboException {
        AccessToken t = token != null ? token : accessToken;
        boolean post = "POST".equals(httpMethod);
        HttpURLConnection conn = null;
        try {
            String query = params.encode();
            conn = (HttpURLConnection) new URL(post || query.length() == 0 ? url : url + "?" + query)
                    .openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(httpMethod);
            if (Utility.getmAuth() != null && t != null) {
                conn.setRequestProperty("Authorization", Utility.getmAuth().getWeiboAuthHeader(t));
            }
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            String body = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
            if (status != 200) {
                throw error(body, status);
            }
            return body;
        } catch (IOException e) {
            throw new WeiboException(e.toString(), -1);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static WeiboException error(String body, int status) {
        try {
            JSONObject json = new JSONObject(body);
            return new WeiboException(json.optString("error", body),
                    json.optInt("error_code", status));
        } catch (JSONException e) {
            return new WeiboException(body, status);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * A web view on the authorize page that stops at the redirect URL.
     */
    private static class AuthDialog extends Dialog {
        private final String redirectUrl;
        private final WeiboDialogListener listener;
        private boolean done;

        AuthDialog(Context context, String url, String redirectUrl, WeiboDialogListener listener) {
            super(context);
            this.redirectUrl = redirectUrl;
            this.listener = listener;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            WebView webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return onRedirect(url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (onRedirect(url)) {
                        view.stopLoading();
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                        String failingUrl) {
                    if (finish()) {
                        AuthDialog.this.listener.onError(new DialogError(description));
                    }
                }
            });
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!done) {
                        done = true;
                        AuthDialog.this.listener.onCancel();
                    }
                }
            });
            setContentView(webView);
            webView.loadUrl(url);
        }

        /** Dismisses the dialog once; false when it was already done. */
        private boolean finish() {
            if (done) {
                return false;
            }
            done = true;
            dismiss();
            return true;
        }

        /** Handles a URL that leads to the redirect URL; false for any other. */
        private boolean onRedirect(String url) {
            if (redirectUrl == null || !url.startsWith(redirectUrl)) {
                return false;
            }
            if (!finish()) {
                return true;
            }
            Uri uri = Uri.parse(url);
            Bundle values = new Bundle();
            try {
                decode(uri.getEncodedQuery(), values);
                decode(uri.getEncodedFragment(), values);
            } catch (UnsupportedEncodingException e) {
                listener.onError(new DialogError(e.getMessage()));
                return true;
            }
            String error = values.getString("error");
            if (error == null) {
                listener.onComplete(values);
            } else if ("access_denied".equals(error)) {
                listener.onCancel();
            } else {
                int code;
                try {
                    code = Integer.parseInt(values.getString("error_code"));
                } catch (NumberFormatException e) {
                    code = -1;
                }
                String description = values.getString("error_description");
                listener.onWeiboException(new WeiboException(description != null ? description
                        : error, code));
            }
            return true;
        }

        private static void decode(String s, Bundle values) throws UnsupportedEncodingException {
            if (s == null) {
                return;
            }
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    values.putString(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
                            URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
    }
}
