/*
 * Holds the shared JSON key names and operation values used by this package's requests and
 * responses. It extends the common task Protocol, which is where the toBytes that implementers
 * override is declared.
 */
package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

public interface Protocol extends com.lenovo.leos.cloud.sync.row.common.task.Protocol{
	String KEY_COUNT = "count";
	String KEY_DEVICE_ID = "device_id";
    String KEY_PID = "pid";
    
    
    String KEY_CONTACT = "ct";
    String KEY_SID = "sid";
    String KEY_STARED = "st";
    String KEY_FIELD = "fs";
    
    String KEY_FLAG = "f";
    String KEY_MIMIETYPE = "t";
    String KEY_VALUE = "v";
    
    String KEY_GROUP = "cg";    
    String KEY_CID = "cid";
    /**
     * KEY_NAME and KEY_TITLE hold the same value, so they name one JSON key and cannot be told
     * apart in a message.
     */
    String KEY_NAME = "n";
    String KEY_TITLE = "n";
    String KEY_OPERATION = "op";
    
    /**
     * ContactRestoreResponse compares these operation values ignoring case, while
     * GroupBackupRequest writes the same strings as literals.
     */
    String VAL_ADD = "add";
    String VAL_UPDATE = "update";
    String VAL_DELETE = "delete";
    
    /**
     * Has the same text as VAL_DELETE, but is used as a key in ContactPrepareOperationResponse
     * rather than as an operation value.
     */
    String KEY_DELETE = "delete";
    
    String KEY_ERROR_CT = "error_ct";
    
    String KEY_ADLER = "adler";
    String KEY_LIMIT = "limit";
    String KEY_OFFSET = "offset";
    String KEY_VERSION = "version";
    String KEY_KEYWORD = "keyword";

    String KEY_DIFF = "diff";
    String KEY_DUP = "dup";
    
    String KEY_S_DELETE = "s_delete";
    String KEY_S_ADD = "s_add";
    String KEY_C_ADD = "c_add";
    
    String KEY_ERROR = "error";
    String KEY_PORTRAIT = "pt";
    String KEY_PORTRAIT_LENGTH = "len";
    String KEY_PORTRAIT_NAME = "img";
    String KEY_PHONE = "phone";
    
	int VAL_RESULT_0K = 0;
	/**
	 * Read by the responses' getResult methods, which return -1 when this key is absent.
	 */
	String KEY_RESULT = "result";
	String KEY_CRC = "crc";
	
	String KEY_MERGER_CONTACT = "mc";
	String KEY_MERGER_COUNT = "mcc";
	
	String KEY_LENGTH = "length";
	String KEY_RET_LENGTH = "retLength";
	
	String KEY_PHOTO = "p";
	String KEY_FAIL = "fails";
	
	String KEY_STATE = "state";
	String PREPARE_TYPE_ADD = "ptadd";
	String PREPARE_TYPE_MODIF = "ptmodif";
	String PREPARE_TYPE_DEL = "ptdelete";
	String PREPARE_KEY_NAME = "name";
	String PREPARE_KEY_EMAIL = "email";
}
