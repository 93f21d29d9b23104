/*
 * Offers a list dialog for the automatic photo backup period with two items whose values are "6"
 * and "10", the second checked by default. initBackupup checks the item matching a stored period,
 * and getBackupPeriod turns the selected item's value back into an int, or -1 when nothing is
 * selected. The positive button is relabelled with the confirm text.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.row.R;

public class PhotoBackupDialog extends Dialogs.ListDialog{

	private ListItem[] listItems;
	public PhotoBackupDialog(Context context) {
		this(context, 0);
	}

    public PhotoBackupDialog(Context context, int theme){
        super(context, theme);
        initItems(context);
        setTitle(R.string.sync_setting_autophotobackup);
		getButton().setText(R.string.exit_dialog_confirm);
    }

	/**
	 * Builds the items on demand, so a caller gets them whether or not the constructor's own
	 * initItems call has run yet.
	 */
	@Override
	public ListItem[] getListItems() {
		initItems(getContext());
		return listItems ;
	}

	/**
	 * Builds the two items only once; later calls keep the same array and its check states.
	 */
	private void initItems(Context context){
		if(listItems == null){
			listItems = new ListItem[]{
				 new ListItem(getContext().getString(R.string.sync_setting_text1), "6", false),		
				 new ListItem(getContext().getString(R.string.sync_setting_text2), "10", true)
			};
		}
	}
	/**
	 * Checks the item whose value equals the period as a decimal string and unchecks the rest;
	 * period 6 checks the "6" item, and a period such as 7 leaves all unchecked.
	 */
	public void initBackupup(int period){
		String periodValue = Integer.toString(period);
		for(ListItem item : mListItems){
			item.setChecked(TextUtils.equals(item.getValue(), periodValue));
		}
	}
	public int getBackupPeriod(){
		ListItem selected = getSelected();
		// Integer.valueOf parses the selected value, so "10" gives 10.
		return (selected != null) ? Integer.valueOf(selected.getValue()) : -1;
	}
	public Button getButton(){
		return getButtonById(DialogInterface.BUTTON_POSITIVE);
	}
}
