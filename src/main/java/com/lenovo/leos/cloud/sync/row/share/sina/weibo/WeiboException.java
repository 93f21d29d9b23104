package com.lenovo.leos.cloud.sync.row.share.sina.weibo;

/**
 * A failed Weibo call: the API's error text with its error_code, the HTTP status when the answer
 * holds no error_code, or -1 when no answer came.
 */
public class WeiboException extends Exception {
    private final int statusCode;

    public WeiboException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
