/*
 * Shared key names for the version 2 SMS protocol; the request and response classes implement it
 * to read and write their JSON bodies with the same strings.
 */
package com.lenovo.leos.cloud.sync.row.sms.protocol.v2;

import com.lenovo.leos.cloud.sync.row.common.task.Protocol;

/**
 * 2.0短信数据数据协议基类,协议字段定义
 * 
 */
public interface SmsProtocol extends Protocol {

    String KEY_OFFSET = "offset";
    
    String KEY_LIMIT = "limit";
    
    String KEY_DEVICE_ID = "device_id";

    String KEY_PID = "pid";
    
    /**
     * Written by ChecksumRequest.addPhotoList.
     */
    String KEY_PHONELIST = "phonelist";
    
    String KEY_SORTBY_IMPORTANT = "sortby_important";

    String KEY_TYPE = "type";
    
    String KEY_MONTH = "month";
    
    String KEY_PHONE = "phone";
    
    String KEY_TIMESUM = "timesum";
    
    String KEY_NUMS = "nums";
    
    String KEY_LOCKED = "locked";
    
    String KEY_PHONES = "phones";
    
    String KEY_COUNT = "count";
    
    String KEY_CONTINUE = "continue";
    
    /**
     * s_add, c_add and diff are the three month-grouped arrays read by ChecksumResponse.
     */
    String KEY_S_ADD = "s_add";
    
    String KEY_C_ADD = "c_add";
    
    String KEY_DIFF = "diff";
    
    String KEY_KEYWORD = "keyword";
    
    String KEY_STIME = "stime";
    
    String KEY_ETIME = "etime";

    String KEY_DATA = "data";

    String KEY_CLIENT_ID = "client_id";

    String KEY_ADDRESS = "address";

    String KEY_DATE = "date";

    String KEY_STATUS = "status";

    String KEY_SUBJECT = "subject";

    String KEY_BODY = "body";

    String KEY_READ = "read";

    String KEY_SERVICE_CENTER = "service_center";

    String KEY_SID = "sid";
    
    String KEY_REJECT_SID = "reject_sid";
    
    String KEY_REJECT_PHONE = "reject_phone";

    String KEY_RESULT = "result";

    String KEY_ERROR = "error";
    
    String KEY_ADD_NUM = "add_num";
    
    String KEY_UPDATE_NUM = "update_num";
    
    /**
     * Blacklist requests use "add" and "del" as their two phone arrays.
     */
    String KEY_BLACKLIST_ADD = "add";
    
    String KEY_BLACKLIST_DEL = "del";

    /**
     * Unlike its neighbours this is an int value, not a key name.
     */
    int KEY_SUCCESS = 0;
    
    /**
     * The three local keys are set on a backup request's root by its put methods.
     */
    String LOCAL_NUMBER = "local_number";
    
    String LOCAL_TIME = "local_time";
    
    String LOCAL_CATOGARY = "local_catogary";
    
    /**
     * Written under "type" by every blacklist request.
     */
    String SMS_BLACKLIST_TYPE = "sms";
    

}
