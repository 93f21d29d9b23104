package com.lenovo.leos.cloud.sync.row.share.base;

import android.content.Context;

/**
 * One way of sharing a text. It holds the application context, so it outlives the screen that
 * started it.
 */
public abstract class ShareBase {
    protected final Context context;
    protected final String content;

    public ShareBase(Context context, String content) {
        this.context = context;
        this.content = content;
    }

    public abstract void executeShare();
}
