/*
 * Checked exception with only the default constructor, so it carries no message or cause and its
 * type is the whole signal.
 */
package com.lenovo.leos.cloud.sync.row.common.exception;

public class ResourceNotFoundException extends Exception {
	private static final long serialVersionUID = 1492518917118423838L;
}
