/*
 * JSON key names shared by the call-log requests and responses, added to the common task protocol.
 * Interface fields are implicitly public static final constants.
 */
package com.lenovo.leos.cloud.sync.row.calllog.protocol.v2;

public interface Protocol extends com.lenovo.leos.cloud.sync.row.common.task.Protocol {
    // key names
    String KEY_DEVICE_ID = "device_id";
    String KEY_PID = "pid";
    String KEY_DATA = "data";
    String KEY_PHONE = "phone";
    String KEY_RESULT = "result";
    String KEY_DIFF = "diff";
    String KEY_NUMS = "nums";
    String KEY_S_ADD = "s_add";
	String KEY_C_ADD = "c_add";
	String KEY_TIMESUM = "timesum";
    String KEY_CLIENT_ID = "client_id";
    String KEY_ERROR = "error";
    String KEY_MONTH = "month";
    String KEY_ADD_NUM = "add_num";
	String KEY_UPDATE_NUM = "update_num";
	
	/**
	 * Root-level keys: the backup request writes all three, and the restore response reads
	 * LOCAL_NUMBER.
	 */
	String LOCAL_NUMBER = "local_number";
	String LOCAL_TIME = "local_time";
	String LOCAL_CATOGARY = "local_catogary";
    String KEY_LOCKED="locked";
    
    /**
     * Per-entry keys used in each data array element; the two-way mapping to Calllog fields is in
     * addCalllog and getAllCalllog.
     */
    public String KEY_NUMBER = "number"; 
	public String KEY_DATE = "date"; 
	public String KEY_TYPE = "type";
	public String KEY_DURATION = "duration";
	/**
	 * Carries Calllog.isNew.
	 */
	public String KEY_NEW = "new";
	public String KEY_IS_READ = "is_read";
	public String KEY_CACHED_NAME = "cached_name";
	public String KEY_CACHED_NUMBER_TYPE = "cached_number_type";
	public String KEY_CACHED_NUMBER_LABEL = "cached_number_label";
	public String KEY_CONTENT_TYPE="content_type";
	public String KEY_DEFAULT_SORT_ORDER="default_sort_order";
	
	
    
}
