/*
 * An IOException marking a network request cancelled by the user, so cancellation passes through
 * ordinary IO error handling paths.
 */
package com.lenovo.leos.cloud.sync.row.common.compnent.httpclient;

import java.io.IOException;

/**
 *
 *	用户取消了网络请求。
 *
 */
public class HttpCancelException extends IOException {
	private static final long serialVersionUID = -8655599437717429347L;
	
	public HttpCancelException() {
		super("User cancel");
	}
	
	public HttpCancelException(String msg) {
		super(msg);
	}
	
	/**
	 * A fixed numeric code associated with this cancellation exception.
	 */
	public static final int CODE = -200;
}
