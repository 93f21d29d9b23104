/*
 * Describes a result dialog that can be shown and hidden, given a message and a title from text or
 * resource ids, and given one button click listener. setMessage returns Dialogs.MessageDialog, so
 * calls can be chained on its result.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.DialogInterface;

public interface ResultDialog extends DialogInterface{
	public abstract void show();
	public abstract void hide();
	public abstract Dialogs.MessageDialog setMessage(CharSequence message);
	public abstract Dialogs.MessageDialog setMessage(int messageId);
	public abstract void setTitle(CharSequence title);
	public abstract void setTitle(int title);
	public abstract void setButtonClickListener(OnClickListener listener);
}
