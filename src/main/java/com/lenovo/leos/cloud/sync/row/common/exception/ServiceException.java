/*
 * Checked exception created either empty or wrapping a cause; it has no constructor that takes a
 * message.
 */
package com.lenovo.leos.cloud.sync.row.common.exception;

public class ServiceException extends Exception {
    private static final long serialVersionUID = 6711140409718099400L;

    public ServiceException() {
        super();
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
