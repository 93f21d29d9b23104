/*
 * Fits the message dialog to the result-dialog interface by storing the given listener as the
 * positive button's tag instead of setting it directly.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.content.DialogInterface;

public class MessageResultDialog extends Dialogs.MessageDialog implements ResultDialog {

	public MessageResultDialog(Context context, int theme) {
		super(context, theme);
	}
	
	@Override
	public void setButtonClickListener(DialogInterface.OnClickListener buttonListener){
		this.getButtonById(DialogInterface.BUTTON_POSITIVE).setTag(buttonListener);
	}
}
