/*
 * IOException subtype that can be built empty, from a message or from a cause, so IOException
 * handlers catch it too.
 */
package com.lenovo.leos.cloud.sync.row.common.exception;

import java.io.IOException;

public class STAuthorizationException extends IOException {
	private static final long serialVersionUID = 1L;

	public STAuthorizationException() {
		super();
	}

	public STAuthorizationException(String msg) {
		super(msg);
	}

	public STAuthorizationException(Throwable th) {
		super(th);
	}
}
