/*
 * Two-button confirm dialog with centred message text whose cancel button simply dismisses it.
 * Buttons are looked up by the standard positive and negative ids, and the text setters do nothing
 * when a button is missing.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

public class ConfirmDialog extends Dialogs.ConfirmDialog {
	public ConfirmDialog(Context context) {
		this(context, 0);
	}

	public ConfirmDialog(Context context, int theme) {
		super(context, 0);
		// mText is the message view of the parent dialog.
		mText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// Callers can replace this dismiss-only handler through getCancelButton.
		getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public Button getCancelButton() {
		return getButtonById(DialogInterface.BUTTON_NEGATIVE);
	}

	public Button getConfirmButton() {
		return getButtonById(DialogInterface.BUTTON_POSITIVE);
	}

	public void setConfirmButtonText(String text) {
		Button button = getConfirmButton();
		if (button != null) {
			button.setText(text);
		}
	}

	public void setCancelButtonText(String text) {
		Button button = getCancelButton();
		if (button != null) {
			button.setText(text);
		}
	}
}
