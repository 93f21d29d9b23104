package com.lenovo.leos.cloud.sync.row.share.sina.weibo;

/**
 * Holds the Authorization header that {@link Weibo#request} puts on every request; none is sent
 * while it is unset.
 */
public class Utility {
    private static Oauth2AccessTokenHeader mAuth;

    public static Oauth2AccessTokenHeader getmAuth() {
        return mAuth;
    }

    public static void setAuthorization(Oauth2AccessTokenHeader auth) {
        mAuth = auth;
    }
}
