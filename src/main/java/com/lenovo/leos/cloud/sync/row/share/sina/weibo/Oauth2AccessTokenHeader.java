package com.lenovo.leos.cloud.sync.row.share.sina.weibo;

/**
 * The Authorization header of the Weibo API v2: "OAuth2 " and the access token.
 */
public class Oauth2AccessTokenHeader {

    String getWeiboAuthHeader(AccessToken token) {
        return "OAuth2 " + token.getToken();
    }
}
