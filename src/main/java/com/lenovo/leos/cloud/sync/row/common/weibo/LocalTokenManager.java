/*
 * Persists the Weibo token in settings under four keys and mirrors it into the Weibo singleton.
 * getToken rebuilds an AccessToken from those keys. saveToken writes it, and removeToken deletes
 * the keys and clears the in-memory token. The instance is created on the first getInstence call
 * and reused.
 */
package com.lenovo.leos.cloud.sync.row.common.weibo;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.AccessToken;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.Weibo;

public class LocalTokenManager implements TokenManager{
	
	private static LocalTokenManager token;
	
	public static LocalTokenManager getInstence(){
		if(token == null)
			token = new LocalTokenManager();
		return token;
	}
	
	private LocalTokenManager(){
		
	}

	@Override
	public AccessToken getToken(Object... objects) {
		AccessToken accessTokenObj = null;
		
		Context context = (Context) objects[0];
		String accessToken = SettingTools.readString(context, "ACCESS_TOKEN", null);
		String accessTokenSecret = SettingTools.readString(context, "TOKEN_SECRET", null);
		// A missing expiry reads as 0.
		long expiresIn = SettingTools.readLong(context, "EXPIRES_IN", 0);
		String refreshToken = SettingTools.readString(context, "REFRESH_TOKEN", null);
		
		// Expiry and refresh token are applied only when both token and secret exist; otherwise
		// null is returned.
		if(accessToken != null && accessTokenSecret != null){
			accessTokenObj = new AccessToken(accessToken, accessTokenSecret);
			accessTokenObj.setExpiresIn(expiresIn);
			accessTokenObj.setRefreshToken(refreshToken);
		}
		return accessTokenObj;
	}

	@Override
	public void saveToken(Object... objects) {
		Context context = (Context) objects[0];
		// Callers must pass a Context first and an AccessToken second.
		AccessToken token = (AccessToken) objects[1];
		
		// The in-memory token is replaced before the settings are written.
		Weibo.getInstance().setAccessToken(token);
		
		SettingTools.saveString(context, "ACCESS_TOKEN", token.getToken());
		SettingTools.saveString(context, "TOKEN_SECRET", token.getSecret());
		SettingTools.saveLong(context, "EXPIRES_IN", token.getExpiresIn());
		SettingTools.saveString(context, "REFRESH_TOKEN", token.getRefreshToken());
	}

	@Override
	public void removeToken(Object... objects) {
		Context context = (Context) objects[0];
		
		SettingTools.remove(context, "ACCESS_TOKEN");
		SettingTools.remove(context, "TOKEN_SECRET");
		SettingTools.remove(context, "EXPIRES_IN");
		SettingTools.remove(context, "REFRESH_TOKEN");
		
		// Clearing the singleton as well as settings keeps later Weibo requests from using the
		// removed token.
		Weibo.getInstance().setAccessToken(null);
	}

}
