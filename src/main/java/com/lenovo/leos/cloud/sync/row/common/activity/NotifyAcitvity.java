/*
 * Shows one confirm dialog built from the launching intent, then finishes when that dialog closes.
 * The boolean extra HASNEWVERSION picks between a message dialog and an update dialog; the JSON in
 * VERSION_PARAM is parsed in onCreate into updateVersionInfo, which the update dialog reads. Every
 * close path ends in finish() through the dismiss or cancel listener. The negative button and
 * cancel also clear the AppInitWork notify-running flag and kill the background process, and
 * onDestroy clears that flag on every exit.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.Config;
import com.lenovo.leos.cloud.sync.row.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.view.Dialogs;

import java.net.URLDecoder;

import org.json.JSONObject;

public class NotifyAcitvity extends Activity {

	/**
	 * Intent extra keys: VERSION_PARAM carries the update info as a JSON string, and HASNEWVERSION
	 * selects the update dialog when true.
	 */
	public static final String VERSION_PARAM = "Version_param",
			HASNEWVERSION = "hasNewVersion";

	public static final String TAG = "NotifyAcitvity";

	private AlertDialog dialog;

	/**
	 * Keeps the dialog built by showDialog so onDestroy can dismiss it if it is still showing.
	 */
	private Dialog shownDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notifyabout);

		notify_Text_Intent = getIntent();
		// With the extra absent, or holding text that is not valid JSON, updateVersionInfo keeps
		// the empty object it was initialised with; a parse error is only printed.
		if (notify_Text_Intent.getStringExtra(VERSION_PARAM) != null) {
			String param = notify_Text_Intent.getStringExtra(VERSION_PARAM);// 接收参数
			try {
				updateVersionInfo = new JSONObject(param);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "NotifyAcitvity onCreate");
		// Must run after notify_Text_Intent is assigned, because both dialog branches and their
		// listeners read extras from it.
		showDialog();
	}

	private void showDialog() {
		Dialog dialog;
		// A missing HASNEWVERSION extra counts as false, so the plain message dialog is the
		// default.
		if (!notify_Text_Intent.getBooleanExtra(HASNEWVERSION, false)) {
			Log.d(TAG, "NotifyAcitvity dialog notify_Text_Intent");
			dialog = Dialogs.createCommonConfirmDialog(NotifyAcitvity.this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// DEFAULT_ITEM is saved as read; it is null when the intent did
								// not carry it. show_firstNotify is set to false before the splash
								// activity is started.
								String defaultItem = notify_Text_Intent
										.getStringExtra("DEFAULT_ITEM");
								SettingTools
										.saveString(
												NotifyAcitvity.this
														.getApplicationContext(),
												"DEFAULT_ITEM",
												defaultItem);
								SettingTools.saveBoolean(NotifyAcitvity.this,
										"show_firstNotify", false);
								Intent intentToMainActivity = new Intent(
										NotifyAcitvity.this,
										Config.splashActivity);
								startActivity(intentToMainActivity);
								// Dismissing triggers the dismiss listener below, which finishes
								// this activity once the splash screen has been started.
								dialog.dismiss();
							} else {
								dialog.dismiss();
								AppInitWork.getInstance(NotifyAcitvity.this)
										.setNotifyRuning(false);
								ApplicationUtil
										.killBackgroudProcess(NotifyAcitvity.this);
							}
						}

					}, getString(R.string.notify_title),
					notify_Text_Intent.getStringExtra("notify_Text"),
					getString(R.string.notify_activity_message1),
					getString(R.string.cancel));

		} else {
			Log.d(TAG, "NotifyAcitvity dialog updateVersionInfo");
			dialog = Dialogs.createCommonConfirmDialog(NotifyAcitvity.this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								try {

									String content = null;

									// getString throws when a key is missing, for example on the
									// empty object left by a failed parse. The catch then skips
									// the remaining keys and the notification cancel.
									content = updateVersionInfo
											.getString("DownloadURL");
									if (content != null && content.length() > 0) {
										URLDecoder.decode(content);
									}
									content = updateVersionInfo
											.getString("Size");
									if (content != null && content.length() > 0) {
										URLDecoder.decode(content);

									}
									content = updateVersionInfo
											.getString("FileName");
									if (content != null && content.length() > 0) {
										URLDecoder.decode(content);

									}
									content = updateVersionInfo
											.getString("PackageId");
									if (content != null && content.length() > 0) {
										URLDecoder.decode(content);

									}
									content = updateVersionInfo
											.getString("ChannelKey");
									if (content != null && content.length() > 0) {
										URLDecoder.decode(content);

									}
									// Removes the notification this app posted with id 101.
									NotificationManager updateNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
									updateNotificationMgr
											.cancel(101);

								} catch (Exception e) {
									e.printStackTrace();
								}

							} else {
								dialog.dismiss();
								AppInitWork.getInstance(NotifyAcitvity.this)
										.setNotifyRuning(false);
								ApplicationUtil
										.killBackgroudProcess(NotifyAcitvity.this);

							}
						}

					}, getString(R.string.notify_title),
					notify_Text_Intent.getStringExtra("notify_Text"),
					getString(R.string.update_download),
					getString(R.string.cancel));
		}
		// Any key event, the back key included, dismisses the dialog and so finishes the activity.
		// Returning false leaves the event to default handling as well.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				dialog.dismiss();
				return false;
			}
		});
		// Outside touches are ignored, so only the buttons or a key can close the dialog.
		dialog.setCanceledOnTouchOutside(false);
		// Each dismissal, from either button or a key, finishes the activity, so it is never left
		// on screen without its dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				NotifyAcitvity.this.finish();
			}
		});
		// Cancel gets the same cleanup as the negative button: it clears the running flag and
		// kills the background process.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				NotifyAcitvity.this.finish();
				AppInitWork.getInstance(NotifyAcitvity.this).setNotifyRuning(
						false);
				ApplicationUtil.killBackgroudProcess(NotifyAcitvity.this);

			}
		});
		shownDialog = dialog;
		dialog.show();
	}

	/**
	 * Any touch that reaches the activity window closes it, and returning true marks the event as
	 * consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected void onStop() {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		// Called after the try block, so the superclass still runs even when dismiss throws.
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Runs on every exit path, including the positive buttons, so the notify-running flag is
		// always cleared. A dialog still showing is dismissed so its window does not leak.
		AppInitWork.getInstance(this).setNotifyRuning(false);
		if (shownDialog != null && shownDialog.isShowing()) {
			shownDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Assigned in onCreate before showDialog runs; every listener in showDialog reads it later.
	 */
	private Intent notify_Text_Intent = null;
	JSONObject updateVersionInfo = new JSONObject();
}
