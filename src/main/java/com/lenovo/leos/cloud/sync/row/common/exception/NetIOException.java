/*
 * IOException subtype with an optional message, so any handler already catching IOException also
 * catches it.
 */
package com.lenovo.leos.cloud.sync.row.common.exception;

import java.io.IOException;

public class NetIOException extends IOException {
    private static final long serialVersionUID = -3677839570694076101L;

    public NetIOException() {
    }

    public NetIOException(String detailMessage) {
        super(detailMessage);
    }
}
