/*
 * Base for progress dialogs the user cannot close: it is non-cancelable, ignores the back key, and
 * leaves message text, progress updates and the cancel/confirm listeners to subclasses.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.view.View;

public abstract class AbstractProgressDialog extends Dialogs.SingleProgressDialog {
	protected Context context;

	public AbstractProgressDialog(Context context) {
		this(context, 0);
	}

	public AbstractProgressDialog(Context context, int theme) {
		super(context, 0);
		this.context = context;
		setCancelable(false);
		// init runs last, after the context field is set, so subclasses can use context there; a
		// subclass's own field initializers have not run yet at this point.
		init();
	}

	@Override
	public void onBackPressed() {
		
	}

	public abstract void setMessage(String msg);

	public abstract String getMessage();

	public abstract void setOnCancelYesClickListener(View.OnClickListener listener);

	public abstract void changeProgress(int max, String... messageFormat);

	public abstract void setOnCancelClickListener(View.OnClickListener listener);

	public abstract void setOnCancelNoClickListener(View.OnClickListener listener);

	protected abstract void init();
}
