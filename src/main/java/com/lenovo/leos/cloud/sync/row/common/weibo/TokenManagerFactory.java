/*
 * Static access to the singleton token managers; each call returns the same instance.
 */
package com.lenovo.leos.cloud.sync.row.common.weibo;

public abstract class TokenManagerFactory {
	public static HttpTokenManager getHttpTokenRequest(){
		return HttpTokenManager.getInstence();
	}
	
	public static  LocalTokenManager getLocalTokenRequest(){
		return LocalTokenManager.getInstence();
	}
}
