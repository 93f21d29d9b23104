/*
 * Shows a success result dialog with a title, a vertically centred message, a confirm button and a
 * cancel button. The second constructor then relabels or hides the negative button based on an
 * operation type and a task type. Both constructors call init first, so the default buttons
 * already exist when the type-based branches look up the negative button and override its label.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.row.R;

public class SingleTaskSuccessDialog extends ConfirmResultDialog {
    /**
     * Activity passed to the constructor; init stores it and uses it to load the title and button
     * strings.
     */
    protected Activity mActivity;

    public SingleTaskSuccessDialog(Activity context) {
        super(context, R.style.Theme_Sync_Dialog);
        init(context);
    }

    /**
     * Picks a negative-button label from opType and taskType, after init has built the default
     * buttons. For example, opType 2 with taskType 2 gives R.string.navigation_calllog, and opType
     * 3 gives the contact label whatever the task type is.
     */
    public SingleTaskSuccessDialog(Activity context, int taskType, int opType) {
        super(context, R.style.Theme_Sync_Dialog);
        init(context);

        int negativeBtnTextId = 0;

        // For opType 1 the label is set to the cloud text, but for task types 0, 1, 2 and 6 the
        // negative button is hidden.
        if (opType == 1) {
            negativeBtnTextId = R.string.contact_flag_cloud;
            if (taskType == 6
                    || taskType == 1
                    || taskType == 2) {
                Button negtiveBtn = getButtonById(DialogInterface.BUTTON_NEGATIVE);
                negtiveBtn.setVisibility(View.GONE);
            } else if (taskType == 0) {
                Button negtiveBtn = getButtonById(DialogInterface.BUTTON_NEGATIVE);
                negtiveBtn.setVisibility(View.GONE);
            }
        } else if (opType == 2) {
            switch (taskType) {
                case 0:
                    negativeBtnTextId = R.string.navigation_contact;
                    break;
                case 1:
                    negativeBtnTextId = R.string.navigation_sms;
                    break;
                case 2:
                    negativeBtnTextId = R.string.navigation_calllog;
                    break;
                case 6:
                    negativeBtnTextId = R.string.onekey_module_mms;
                    break;
            }
        } else if (opType == 3) {
            negativeBtnTextId = R.string.navigation_contact;
        }

        // negativeBtnTextId stays 0 when opType is not 1, 2 or 3, or when opType is 2 and taskType
        // is not 0, 1, 2 or 6.
        setNegativeButtonText(negativeBtnTextId);
    }

    private void init(Activity context) {
        mActivity = context;
        // mText is inherited from ConfirmResultDialog and must already exist when this runs from
        // the constructor.
        mText.setGravity(Gravity.CENTER_VERTICAL);

        String title = mActivity.getString(R.string.regain_dialog_succsee_title);
        setTitle(title);
        setCancelable(true);
        setPositiveButton(mActivity.getString(R.string.dialog_confirm), null);
        // The negative button starts with the cancel text and a null listener; the three-argument
        // constructor replaces this label afterwards.
        setNegativeButton(mActivity.getString(R.string.cancel), null);
    }
}
