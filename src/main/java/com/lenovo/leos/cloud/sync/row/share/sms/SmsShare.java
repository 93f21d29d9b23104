package com.lenovo.leos.cloud.sync.row.share.sms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lenovo.leos.cloud.sync.row.share.base.ShareBase;

/**
 * Opens the SMS composer with the text filled in; the user picks the recipients.
 */
public class SmsShare extends ShareBase {

    public SmsShare(Context context, String content) {
        super(context, content);
    }

    @Override
    public void executeShare() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", content);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
