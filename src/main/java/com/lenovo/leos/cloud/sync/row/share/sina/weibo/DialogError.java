package com.lenovo.leos.cloud.sync.row.share.sina.weibo;

/**
 * The authorize page could not be loaded.
 */
public class DialogError extends Exception {

    public DialogError(String message) {
        super(message);
    }
}
