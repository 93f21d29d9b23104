/*
 * Callback that receives a follow-check outcome as one of three int constants.
 */
package com.lenovo.leos.cloud.sync.row.common.weibo;

public interface CheckAttenionCallback {
	int ATTENTIONED = 0;
	int UNATTENTION = 1;
	int TOKKEN_INVALID = 2;
	void onCallback(int attendtion);
}
