/*
 * Lets caller code report whether a client request has been cancelled.
 */
package com.lenovo.leos.cloud.sync.row.common.compnent.httpclient;

public interface CancelListener {
	
	/**
	 * 判断是否已经取消了客户端请求，由调用者实现。
	 */
	public boolean isCanneled();
}
