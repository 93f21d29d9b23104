// Stand-in for the WeChat open SDK (libammsdk), package com.tencent.mm.sdk.openapi: the factory
// of IWXAPI. Here WeChat is never installed: registering and sending fail, the SDK level is 0.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public int getWXAppSupportAPI() {
                return 0;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }
        };
    }
}
