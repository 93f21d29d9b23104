// Stand-in for the WeChat open SDK (libammsdk), package com.tencent.mm.sdk.openapi: the client
// API. Only the members the app calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    /** The SDK level of the installed WeChat, 0 when it is not installed. */
    int getWXAppSupportAPI();

    boolean sendReq(BaseReq req);
}
