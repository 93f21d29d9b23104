// Stand-in for the WeChat open SDK (libammsdk), package com.tencent.mm.sdk.openapi: the base of
// the requests sent to WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
}
