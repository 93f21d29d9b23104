package com.lenovo.leos.cloud.sync.row.share.qzone;

import android.content.Context;
import android.content.Intent;

import com.lenovo.leos.cloud.sync.row.share.base.ShareBase;

/**
 * Hands the text to the app the user picks to post it (QZone); no QQ SDK is used.
 */
public class QzoneShare extends ShareBase {

    public QzoneShare(Context context, String content) {
        super(context, content);
    }

    @Override
    public void executeShare() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
