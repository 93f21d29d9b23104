package com.lenovo.leos.cloud.sync.row.share.sina.weibo;

import android.content.Context;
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
 * Without a saved token it reports the authorization failure: authorizing needs an activity, and
 * a share holds only the application context.
 */
public class WeiboShare extends ShareBase {

    public WeiboShare(Context context, String content) {
        super(context, content);
    }

    @Override
    public void executeShare() {
        WeiboUtils.requestLocalToken(new TokenRequestCallback() {
            @Override
            public void onResultToken(AccessToken token) {
                if (token == null) {
                    toast(context.getString(R.string.weibo_error_auth_faild));
                    return;
                }
                WeiboUtils.publish(context, token, new OnSuccessCallback() {
                    @Override
                    public void onCallback(HttpResult result) {
                        toast(result != null && result.result == HttpResult.SUCCESS
                                ? context.getString(R.string.weibo_publish_success)
                                : HttpResultBuilder.buildPublishErrorMessage(context, result));
                    }
                }, content);
            }
        }, context);
    }

    private void toast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
