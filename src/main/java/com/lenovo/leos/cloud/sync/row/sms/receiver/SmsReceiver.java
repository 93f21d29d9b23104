/*
 * Receives broadcasts but ignores every intent, because onReceive has an empty body.
 */
package com.lenovo.leos.cloud.sync.row.sms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
