/*
 * Singleton TokenManager that only reads the stored token and secret from settings. saveToken does
 * nothing, and removeToken throws RuntimeException.
 */
package com.lenovo.leos.cloud.sync.row.common.weibo;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.AccessToken;

public class HttpTokenManager implements TokenManager{
	
	private static HttpTokenManager token;
	
	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static HttpTokenManager getInstence(){
		if(token == null)
			token = new HttpTokenManager();
		return token;
	}
	
	private HttpTokenManager(){
		
	}

	@Override
	public AccessToken getToken(Object... objects) throws Exception {
		// objects[0] must be a Context; an empty array or a wrong type throws.
		Context context = (Context) objects[0];
		
		String accessToken = SettingTools.readString(context, "ACCESS_TOKEN", null);
		String accessTokenSecret = SettingTools.readString(context, "TOKEN_SECRET", null);
		
		// Both values are required; if either is missing the result is null. Expiry and refresh
		// token are not loaded.
		if(accessToken != null && accessTokenSecret != null){
			return new AccessToken(accessToken, accessTokenSecret);
		}else{
			return null;
		}
		
	}

	@Override
	public void saveToken(Object... objects) throws Exception {
		
	}

	@Override
	public void removeToken(Object... objects) {
		throw new RuntimeException();
	}

}
