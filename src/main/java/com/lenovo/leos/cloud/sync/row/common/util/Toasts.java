/*
 * Subclasses `Toast` to keep handles on its layout and first text child, and adds static helpers
 * that show a plain toast with a chosen gravity. The one-argument helper centres the toast.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Toasts extends Toast {

    LinearLayout rootView ;
    TextView message = null;
    public Toasts(Context c) {
        super(c);
        // When `getView` returns null, as it does before any view is set, both `rootView` and
        // `message` stay null.
        rootView = (LinearLayout)getView();
        message = rootView == null ? null : (TextView)rootView.getChildAt(0);
    }
    
    /**
     * Shows the toast centred, with no offset.
     */
    public static void showToast(Context context,CharSequence msg,int duration){
        showToast(context, msg, duration, Gravity.CENTER);
    }
    
    public static void showToast(Context context,CharSequence msg,int duration,int gravity){
        // makeText supplies the view that setText needs
        Toast toast = Toast.makeText(context, msg, duration);
        // Zero x and y offsets place the toast exactly at the given gravity.
        toast.setGravity(gravity , 0, 0);
        toast.setDuration(duration);
        toast.setText(msg);
        toast.show();
    }
}
