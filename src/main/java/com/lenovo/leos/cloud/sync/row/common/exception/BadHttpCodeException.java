/*
 * Checked exception built empty or with a message, so callers must declare or catch it.
 */
package com.lenovo.leos.cloud.sync.row.common.exception;

public class BadHttpCodeException extends Exception {
	private static final long serialVersionUID = 1L;

	public BadHttpCodeException() {
		super();
	}

	public BadHttpCodeException(String msg) {
		super(msg);
	}
}
