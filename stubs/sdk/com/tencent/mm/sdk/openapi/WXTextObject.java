// Stand-in for the WeChat open SDK (libammsdk), package com.tencent.mm.sdk.openapi: the text
// carried by a message.
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    public WXTextObject(String text) {
        this.text = text;
    }
}
