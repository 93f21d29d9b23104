/*
 * Indeterminate, non-cancelable loading dialog showing the cancel text, which closes itself 15
 * seconds after each show. Every show cancels any earlier timer and starts a new one, so only the
 * countdown from the latest show can dismiss it.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lenovo.leos.cloud.sync.row.R;

import java.util.Timer;
import java.util.TimerTask;

public class CancelLoadingDialog extends ProgressDialog {
	private Context context;
	private Timer showTimer;

	private void init() {
		setMessage(context.getString(R.string.cancel_dialog_text));
		setIndeterminate(true);
		setCancelable(false);
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (showTimer != null) {
					showTimer.cancel();
				}
				final Timer timer = new Timer();
				showTimer = timer;
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the timer thread; errors from dismiss are caught and logged, and
						// the timer is cancelled afterwards so its thread ends.
						if (CancelLoadingDialog.this != null
								&& CancelLoadingDialog.this.isShowing()) {
							try {
								CancelLoadingDialog.this.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						timer.cancel();
					}
				}, 15000);
			}
		});
	}

	public CancelLoadingDialog(Context context) {
		super(context);
		this.context = context;
		init();
	}
}
