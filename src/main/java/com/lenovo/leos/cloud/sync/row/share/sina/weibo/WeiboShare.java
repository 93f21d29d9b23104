package com.lenovo.leos.cloud.sync.row.share.sina.weibo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.weibo.HttpResult;
import com.lenovo.leos.cloud.sync.row.common.weibo.HttpResultBuilder;
import com.lenovo.leos.cloud.sync.row.common.weibo.OnSuccessCallback;
import com.lenovo.leos.cloud.sync.row.common.weibo.TokenRequestCallback;
import com.lenovo.leos.cloud.sync.row.common.weibo.WeiboUtils;
import com.lenovo.leos.cloud.sync.row.share.base.ShareBase;

/**
 * Posts the text as a Weibo status with the token saved on this device and toasts the outcome.
 * Without a saved token it opens Weibo's web share page instead: authorizing needs an activity,
 * and a share holds only the application context.
 */
public class WeiboShare extends ShareBase {
    private static final String WEB_SHARE_URL = "https://service.weibo.com/share/share.php";

    public WeiboShare(Context context, String content) {
        super(context, content);
    }

    @Override
    public void executeShare() {
        WeiboUtils.requestLocalToken(new TokenRequestCallback() {
            @Override
            public void onResultToken(AccessToken token) {
                if (token == null) {
                    openWebShare();
                    return;
                }
                WeiboUtils.publish(context, token, new OnSuccessCallback() {
                    @Override
                    public void onCallback(HttpResult result) {
                        String msg = result != null && result.result == HttpResult.SUCCESS
                                ? context.getString(R.string.weibo_publish_success)
                                : HttpResultBuilder.buildPublishErrorMessage(context, result);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }, content);
            }
        }, context);
    }

    private void openWebShare() {
        Uri uri = Uri.parse(WEB_SHARE_URL).buildUpon().appendQueryParameter("title", content).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
