/*
 * Confirm dialog that also serves as a ResultDialog: it keeps one DialogInterface listener on both
 * buttons and lets callers set each button's text from a string resource.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.content.DialogInterface;

public class ConfirmResultDialog extends ConfirmDialog implements ResultDialog {

    public ConfirmResultDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setButtonClickListener(DialogInterface.OnClickListener buttonListener) {
        // The listener is stored as each button's tag; it is not registered as a click listener
        // here.
        getButtonById(DialogInterface.BUTTON_NEGATIVE).setTag(buttonListener);
        getButtonById(DialogInterface.BUTTON_POSITIVE).setTag(buttonListener);
    }

    public void setPositiveButtonText(int stringId) {
        // Expects the button to exist; unlike the text setters in ConfirmDialog, there is no null
        // check.
        getButtonById(DialogInterface.BUTTON_POSITIVE).setText(stringId);
    }

    public void setNegativeButtonText(int stringId) {
        getButtonById(DialogInterface.BUTTON_NEGATIVE).setText(stringId);
    }

}
