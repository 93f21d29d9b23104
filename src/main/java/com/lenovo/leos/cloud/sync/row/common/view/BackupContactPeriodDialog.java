/*
 * Single-choice dialog for the contact auto-backup interval, offering off, three hours, one day
 * and one week. Each item's value is the interval in hours as a string, with "-1" for off;
 * initBackupup checks the item that matches a stored period, and getBackupPeriod reads the
 * selection back as an int.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.row.R;

public class BackupContactPeriodDialog extends Dialogs.ListDialog {
    /**
     * Hour counts are kept as strings because item values are compared and parsed as text.
     */
    public static final String CONTACT_BACKUP_ONE = "3"; // 3个小时
    public static final String CONTACT_BACKUP_TWO = "24"; // 一天
    public static final String CONTACT_BACKUP_THREE = "168"; // 一周
    private ListItem[] listItems;
    public BackupContactPeriodDialog(Context context) {
        this(context, 0);
    }

    public BackupContactPeriodDialog(Context context, int theme) {
        super(context, 0);
        initItems(context);
        setTitle(R.string.automsgbackupperiod_dialog_title);
        getButton().setText(R.string.exit_dialog_confirm);
    }
    
    @Override
    public ListItem[] getListItems() {
        // initItems builds the array only once, so repeated calls return the same items with their
        // checked states intact.
        initItems(getContext());
        return listItems;
    }
    
    private void initItems(Context context){
        if (listItems == null){
            listItems = new ListItem[] {
            new ListItem(getContext().getString(R.string.close_hours_interval), "-1", true),
                    new ListItem(getContext().getString(R.string.three_hours_interval), CONTACT_BACKUP_ONE, false),
                    new ListItem(getContext().getString(R.string.one_day_interval), CONTACT_BACKUP_TWO, false),
                    new ListItem(getContext().getString(R.string.one_week_interval), CONTACT_BACKUP_THREE, false),
            };
        }
    }
    
    public void initBackupup(int period){
        String periodStr = Integer.toString(period);
        // Walks the superclass's mListItems; a period that matches no value, such as 12, leaves
        // every item unchecked.
        for (ListItem item: mListItems){
            item.setChecked(TextUtils.equals(item.getValue(), periodStr));
        }
    }
    
    public int getBackupPeriod(){
        ListItem li = getSelected();
        // The one-day item yields 24; with nothing selected the result is -1, the same value as
        // the off item.
        return li != null ? Integer.valueOf(li.getValue()) : -1;
    }
    
    public Button getButton() {
        // The positive button, whose text the constructor sets to the confirm string.
        return super.getButtonById(DialogInterface.BUTTON_POSITIVE);
    }

}
