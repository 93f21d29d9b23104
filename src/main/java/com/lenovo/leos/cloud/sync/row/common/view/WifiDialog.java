/*
 * Offers two choices through buttons that share one listener. Positive calls the registered
 * OnGoingListener, negative opens the network settings screen through Networks, and the dialog
 * dismisses itself in both cases. Callers attach what happens next with setOnGoingListener;
 * without one, the positive button only closes the dialog.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.content.DialogInterface;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

public class WifiDialog extends Dialogs.ConfirmDialog {
    private Context context;
    private OnGoingListener onGoingListener;

    public WifiDialog(Context context) {
        super(context, 0);
        this.context = context;
        this.setTitle(context.getString(R.string.setting_network));
        this.setMessage(Devices.replaceWLAN( context, R.string.photo_dialog_wifi_model));
        this.setPositiveButton(context.getString(R.string.exit_dialog_continue), onWifiListener);
        this.setNegativeButton(context.getString(R.string.photo_dialog_setting_net), onWifiListener);
    }
    /**
     * This field initializer runs right after the super call and before the constructor body, so
     * the listener is non-null when the buttons receive it.
     */
    private DialogInterface.OnClickListener onWifiListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (onGoingListener != null) {
                        onGoingListener.onGoing();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Networks.opentNetworkSettingActivity(context);
                    break;
            }
            // Dismiss runs for every click value, including ones neither case handles.
            WifiDialog.this.dismiss();
        }
    };
    public interface OnGoingListener{
        public void onGoing();
    }

    public void setOnGoingListener(OnGoingListener onGoingListener) {
        this.onGoingListener = onGoingListener;
    }
}
