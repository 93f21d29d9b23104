/*
 * A message dialog preset with a finish title, a vertically centered message and a confirm button
 * whose label setButtonTest can change.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.row.R;

public class FinishDialog extends MessageResultDialog {
	public FinishDialog(Context context) {
		this(context, 0);
	}
	public FinishDialog(Context context, int theme) {
		// A theme of 0 makes LenovoDialog fall back to its default theme.
		super(context, theme);
		setTitle(context.getString(R.string.dialog_finish_title));
		setMessageGravity(Gravity.CENTER_VERTICAL);
		setPositiveButton(context.getString(R.string.dialog_confirm), null);
	}

	/**
	 * Leaves the dialog unchanged when no confirm button exists, and returns this for chaining.
	 */
	public FinishDialog setButtonTest(String str) {
		Button btn = getConfirmButton();
		if (btn != null) {
			btn.setText(str);
		}
		return this;
	}
	private void setMessageGravity(int messageGravity) {
		mText.setGravity(messageGravity);
	}

	public Button getConfirmButton() {
		return getButtonById(BUTTON_POSITIVE);
	}
}
