/*
 * Single-choice dialog for the SMS auto-backup interval with the same four choices: off as "-1"
 * and 3, 24 or 168 hours. The stored period is matched against item values to check one item, and
 * the selected value is parsed back to an int.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.row.R;

public class BackupSmsPeriodDialog extends Dialogs.ListDialog {

    private ListItem[] listItems;

    public BackupSmsPeriodDialog(Context context) {
        this(context, 0);
    }

    public BackupSmsPeriodDialog(Context context, int theme) {
        super(context, 0);
        initItems(context);
        setTitle(R.string.automsgbackupperiod_dialog_title);
        getButton().setText(R.string.exit_dialog_confirm);
    }

    @Override
    public ListItem[] getListItems() {
        initItems(getContext());
        return listItems;
    }

    private void initItems(Context context) {
        if (listItems == null) {
            // Values are hours as text; initBackupup compares them with Integer.toString of the
            // stored period.
            listItems = new ListItem[] {
                    new ListItem(context.getString(R.string.close_hours_interval), "-1", true),
                    new ListItem(context.getString(R.string.three_hours_interval), "3", false),
                    new ListItem(context.getString(R.string.one_day_interval), "24", false),
                    new ListItem(context.getString(R.string.one_week_interval),    "168", false),
            };
        }
    }

    public void initBackupup(int period) {
        String periodStr = Integer.toString(period);
        // Updates the superclass's items; an unknown period such as 48 leaves all of them
        // unchecked.
        for (ListItem item : mListItems) {
            item.setChecked(TextUtils.equals(item.getValue(), periodStr));
        }
    }

    public int getBackupPeriod() {
        ListItem li = getSelected();
        // The three-hour item gives 3; when nothing is selected the result is -1, the same value
        // as the off item.
        return li != null ? Integer.valueOf(li.getValue()) : -1;
    }

    public Button getButton() {
        return super.getButtonById(DialogInterface.BUTTON_POSITIVE);
    }

}
