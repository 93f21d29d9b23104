/*
 * Checked exception with only the default constructor, so it carries no message or cause.
 */
package com.lenovo.leos.cloud.sync.row.common.exception;

public class SmsWritePermissionException extends Exception {
    private static final long serialVersionUID = -7919009371789304368L;
}
