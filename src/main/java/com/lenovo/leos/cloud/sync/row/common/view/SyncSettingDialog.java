/*
 * Presents a non-cancelable dialog for automatic sync settings, inflated from a layout, and closed
 * by its OK button. initBodyView builds the view, wires up OK, hands three view ids with matching
 * keys and flags to an AutoSyncSettingHelper, and calls init on it. Pressing OK stores true under
 * EASY_SYNC_SETTING_AUTO_SYNC, calls write on the same helper, and then dismisses the dialog.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.Config;
import com.lenovo.leos.cloud.sync.row.common.util.AutoSyncSettingHelper;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;

public class SyncSettingDialog extends Dialog{
    public static final String TAG     = "tag";
    public static final String TYPE    = "TYPE";
    public static final String TITLE   = "TITLE";
    public static final String ICON1   = "ICON1";
    public static final String ICON2   = "ICON2";
    public static final String TEXT    = "TEXT";
    public static final String VALUE   = "value";
    public static final int    TITLE_TYPE = 0;
    public static final int    ITEM_TYPE = 1;

    private AutoSyncSettingHelper helper;

    public SyncSettingDialog(Context context, int theme) {
        super(context, R.style.v4_Dialog);
        initBodyView(context);
    }

    private void initBodyView(Context context) {
        View dlgView = LayoutInflater.from(context).inflate(R.layout.lenovo_sync_setting_dialog,null);
        setContentView(dlgView);

        ((TextView) (dlgView.findViewById(R.id.sync_setting_dialog_title))).setText(R.string.new_notify_title);

        Button btn = (Button)dlgView.findViewById(R.id.sync_setting_dialog_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings are saved before dismiss, so they are written while the dialog and
                // its views are still in place.
                buttonOKAction();
                dismiss();
            }
        });

        // Back and outside touches cannot close the dialog, so the OK button is the way out.
        setCancelable(false);

        // The three arrays line up by index for contacts, SMS and call log. The SMS and call-log
        // keys become null when Config reports that feature disabled, and the booleans are true,
        // false and false in the same order.
        helper = new AutoSyncSettingHelper(dlgView,
                new int[]{R.id.contact_setting_aotu_sync_wifi,
                        R.id.sms_setting_aotu_sync_wifi,
                        R.id.calllog_setting_aotu_sync_wifi},
                new String[]{"CONTACT_IS_AUTO_SYNC",
                        Config.isSmsEnabled() ? "SMS_IS_AUTO_SYNC" : null,
                        Config.isCalllogEnabled() ? "CALLLOG_IS_AUTO_SYNC" : null},
                new boolean[]{true, false, false});
        // This call runs once the view is inflated; the OK handler later calls write on this same
        // helper instance.
        helper.init();
    }

    private void buttonOKAction() {
        SettingTools.saveBoolean(getContext(),"EASY_SYNC_SETTING_AUTO_SYNC",true);
        helper.write();
    }
}
