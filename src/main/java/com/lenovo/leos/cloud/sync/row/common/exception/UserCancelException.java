/*
 * Checked exception with only the default constructor; its type alone tells the caller what
 * happened.
 */
package com.lenovo.leos.cloud.sync.row.common.exception;

/**
 *用户取消操作时抛出
 */
public class UserCancelException extends Exception {
    private static final long serialVersionUID = 1L;

}
