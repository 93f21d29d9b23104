/*
 * Callback that receives an AccessToken once one is obtained.
 */
package com.lenovo.leos.cloud.sync.row.common.weibo;

import com.lenovo.leos.cloud.sync.row.share.sina.weibo.AccessToken;

public interface TokenRequestCallback {
	void onResultToken(AccessToken token);
}
