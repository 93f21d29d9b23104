/*
 * Outcome of a Weibo call: success carries the raw JSON, failure carries a code and message.
 */
package com.lenovo.leos.cloud.sync.row.common.weibo;

public class HttpResult {
    public static final int SUCCESS = 1;
    public static final int FAIL = 0;
    
    /**
     * Set to SUCCESS or FAIL by HttpResultBuilder.
     */
    public int result;
    /**
     * 发送成功时返回的运行结果
     */
    public String jsonData;
    /**
     * 发送失败时返回的code
     */
    public int errorCode;
    /**
     * 发送失败时返回的错误信息
     */
    public String errorMessage;
}
