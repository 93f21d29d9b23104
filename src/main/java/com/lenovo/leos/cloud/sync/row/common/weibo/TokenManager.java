/*
 * Common contract for loading, saving and removing an AccessToken, with implementation-specific
 * varargs.
 */
package com.lenovo.leos.cloud.sync.row.common.weibo;

import com.lenovo.leos.cloud.sync.row.share.sina.weibo.AccessToken;

public interface TokenManager {
	
	AccessToken getToken(Object... objects) throws Exception;
	void saveToken(Object... objects) throws Exception;
	void removeToken(Object... objects);
	
}
