/*
 * Restore form of the one-key dialog. It keeps the parent's task registration, result building and
 * dismissal, but it registers as operation type 2, starts a restore task with the same module
 * keys, and shows restore titles.
 */
package com.lenovo.leos.cloud.sync.row.common;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;

public class CloudRestoreDialog extends CloudBackupDialog {
    public static final String TAG = "CloudRestoreDialog";

    public CloudRestoreDialog(Context context, int theme) {
        // 2: one-key restore
        super(context, theme, 2);
    }

    @Override
    protected void startAction() {
        // Takes the same arguments as the backup path; only the holder method differs.
        holder.startRestoreTask(mContext, param, this);
    }

    @Override
    protected void setFinishTitle() {
        setTitle(com.lenovo.leos.cloud.sync.row.R.string.restroe_report);
        ((Button) mBody.findViewById(com.lenovo.leos.cloud.sync.row.R.id.button1)).setText(com.lenovo.leos.cloud.sync.row.R.string.confirm);
    }

    @Override
    protected void initBodyView(Context context) {
        super.initBodyView(context);
        setTitle(R.string.main_regain_onekey);
        ((TextView) mBody.findViewById(R.id.handle_title)).setText(R.string.regain_onekey_dialog_success_message);
    }

}
