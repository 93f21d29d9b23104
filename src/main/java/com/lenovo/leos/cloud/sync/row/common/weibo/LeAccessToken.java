/*
 * Pairs an AccessToken with a user id; the one-argument constructor leaves uid null.
 */
package com.lenovo.leos.cloud.sync.row.common.weibo;

import com.lenovo.leos.cloud.sync.row.share.sina.weibo.AccessToken;

public class LeAccessToken {
    public AccessToken accessToken;
    public String uid;
    public LeAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
    public LeAccessToken(AccessToken accessToken,String uid){
    	this.accessToken = accessToken;
    	this.uid = uid;
    }
}
