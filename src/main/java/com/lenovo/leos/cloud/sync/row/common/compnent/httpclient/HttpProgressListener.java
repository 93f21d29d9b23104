/*
 * Callback for reporting transfer progress as a current amount out of a total.
 */
package com.lenovo.leos.cloud.sync.row.common.compnent.httpclient;

public interface HttpProgressListener {
	
	/**
	 * 传输进度回调，实现者设置进度的显示等
	 */
	public void onTransferProgress(int current, int total);
}
