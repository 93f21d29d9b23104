/*
 * Shows a fixed system-error title and message with one confirm button, reusing the base dialog's
 * text view and button lookup. The dialog acts as its own button listener: a negative click
 * cancels it and any other click dismisses it.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.row.R;

public class SystemExceptionDialog extends MessageResultDialog implements DialogInterface.OnClickListener {

    public SystemExceptionDialog(Context context) {
        super(context, R.style.Theme_Sync_Dialog);
        setMessageGravity(Gravity.CENTER_VERTICAL);
        setTitle(context.getString(R.string.tip_system_error));
        setMessage(context.getString(R.string.system_exception_dialog_message));
        setPositiveButton(context.getString(R.string.dialog_confirm), this);
    }

    private void setMessageGravity(int gravity) {
        mText.setGravity(gravity);
    }

    /**
     * Exposes the positive button so callers can change it after the dialog is built.
     */
    public Button getConfirmButton() {
        return getButtonById(DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only a positive button is set here, so the dismiss branch is the one that normally runs;
        // cancel would also fire any cancel listener.
        if (DialogInterface.BUTTON_NEGATIVE == which) {
            dialog.cancel();
        } else {
            dialog.dismiss();
        }
    }
}
