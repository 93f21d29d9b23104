package com.lenovo.leos.cloud.sync.row.share.qzone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lenovo.leos.cloud.sync.row.share.base.ShareBase;

/**
 * Opens QZone's web share page in the browser with the text as the summary and the app's store
 * page as the shared link; no QQ SDK is needed.
 */
public class QzoneShare extends ShareBase {
    private static final String SHARE_URL = "https://sns.qzone.qq.com/cgi-bin/qzshare/cgi_qzshare_onekey";

    public QzoneShare(Context context, String content) {
        super(context, content);
    }

    @Override
    public void executeShare() {
        Uri uri = Uri.parse(SHARE_URL).buildUpon()
                .appendQueryParameter("url",
                        "https://play.google.com/store/apps/details?id=" + context.getPackageName())
                .appendQueryParameter("summary", content)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
