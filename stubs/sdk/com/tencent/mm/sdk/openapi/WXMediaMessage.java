// Stand-in for the WeChat open SDK (libammsdk), package com.tencent.mm.sdk.openapi: a message and
// the object it carries.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
    public String description;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public interface IMediaObject {
    }
}
