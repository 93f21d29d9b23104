/*
 * Callback that receives the HttpResult of a finished Weibo request.
 */
package com.lenovo.leos.cloud.sync.row.common.weibo;

public interface OnSuccessCallback {

	void onCallback(HttpResult result);
	
}
