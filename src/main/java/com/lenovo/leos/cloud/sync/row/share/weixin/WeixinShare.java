package com.lenovo.leos.cloud.sync.row.share.weixin;

import android.content.Context;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.share.base.ShareBase;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

/**
 * Sends the text to a WeChat friend through the WeChat app; says so when WeChat is not installed.
 */
public class WeixinShare extends ShareBase {
    private static final String APP_ID = "YOUR_WEIXIN_APP_ID";
    private final int scene;

    public WeixinShare(Context context, String content) {
        this(context, content, SendMessageToWX.Req.WXSceneSession);
    }

    protected WeixinShare(Context context, String content, int scene) {
        super(context, content);
        this.scene = scene;
    }

    @Override
    public void executeShare() {
        IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID);
        api.registerApp(APP_ID);
        WXMediaMessage msg = new WXMediaMessage(new WXTextObject(content));
        msg.description = content;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.scene = scene;
        // The SDK refuses the request when WeChat is not installed.
        if (!api.sendReq(req)) {
            Toast.makeText(context, R.string.share_weixin_not_installed, Toast.LENGTH_SHORT).show();
        }
    }
}
