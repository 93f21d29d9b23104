/*
 * Posts a simple status-bar notification whose tap opens the app's splash activity in the same way
 * a launcher start would.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.Config;

public final class NotificationUtil {
    private NotificationUtil() {

    }

    /**
     * Ids for the auto-install outcome notifications; posting again with the same id replaces the
     * one already shown.
     */
    public static final int ID_AUTO_INSTALL_SUCCESS = 2001;
    public static final int ID_AUTO_INSTALL_FAILED = 2002;

    public static void showNotification(Context context, int id, String tickerText, String title, String desc) {
        try {
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setComponent(new ComponentName(context, Config.splashActivity));
            intent.addCategory("android.intent.category.LAUNCHER");
            // SINGLE_TOP reuses the splash activity when it is already on top, and
            // RESET_TASK_IF_NEEDED lets the system reset the task as a launcher start does.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent,
            // so the newest intent is the one delivered.
            PendingIntent theIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            final Notification.Builder notificationBuilder = new Notification.Builder(context);
            final Notification notification = notificationBuilder//
                            .setContentTitle(title)//
                            .setSmallIcon(R.drawable.notification_logo)//
                            .setTicker(tickerText)//
                            .setContentText(desc) //
                            .build();

            notification.contentIntent = theIntent;
            notification.defaults = Notification.DEFAULT_LIGHTS;
            // FLAG_AUTO_CANCEL removes the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            nm.notify(id, notification);

        } catch (Exception e) {
            // Any failure is only logged, so callers never see an exception from this method.
            Log.d("butnet", "NotificationUtil.showNotification exception", e);
        }

    }

}
