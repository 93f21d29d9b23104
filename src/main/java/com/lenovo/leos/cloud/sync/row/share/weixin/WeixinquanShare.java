package com.lenovo.leos.cloud.sync.row.share.weixin;

import android.content.Context;

import com.tencent.mm.sdk.openapi.SendMessageToWX;

/**
 * Posts the text to the WeChat timeline (Moments).
 */
public class WeixinquanShare extends WeixinShare {

    public WeixinquanShare(Context context, String content) {
        super(context, content, SendMessageToWX.Req.WXSceneTimeline);
    }
}
