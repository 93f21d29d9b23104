/*
 * String keys for file protocol messages; a class implementing this interface inherits them along
 * with whatever Protocol declares.
 */
package com.lenovo.leos.cloud.sync.row.file.protocol;

import com.lenovo.leos.cloud.sync.row.common.task.Protocol;

public interface FileProtocol extends Protocol {

	/**
	 * KEY_RESULT, KEY_ERROR, KEY_NAME and KEY_TYPE share names with constants in BlaclistProtocol,
	 * so a class implementing both interfaces must qualify them, or the reference is ambiguous and
	 * will not compile.
	 */
	public static final String KEY_RESULT = "result";
	public static final String KEY_DOCLIST = "doclist";
	public static final String KEY_LASTMODIF = "lastModify";
	public static final String KEY_DATA = "data";
	public static final String KEY_URL = "url";
	public static final String KEY_SIZE = "size";
	public static final String KEY_FOLDER = "folder";
	public static final String KEY_NAME = "name";
	public static final String KEY_PATH = "path";
	public static final String KEY_ERROR = "error";
	public static final String KEY_TYPE = "type";
	public static final String KEY_ID = "id";
	
}
