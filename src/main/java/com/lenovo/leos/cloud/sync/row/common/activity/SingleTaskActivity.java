/*
 * Runs one backup or restore task at a time for a module picked by taskModuleValue and a kind
 * picked by taskTypeValue, and reports it through dialogs. startTask(int, int) checks the network
 * and a run gate, then calls execute. The startTask(String, String) override then starts the task
 * through TaskHoldersManager with a progress listener, or opens an SMS screen. Listener callbacks
 * post to the UI thread, where they move the progress dialog, refresh both int fields from the
 * current holder's status, build a TaskInfo and show a result dialog chosen by its result code.
 * Dialog buttons and cancels clear the current task and hide the result dialog.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.calllog.task.taskholder.CalllogTaskHolder;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.row.common.auto.backup.AutoTaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.row.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.util.AppManagerUtil;
import com.lenovo.leos.cloud.sync.row.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.row.common.view.LeProgressDialog;
import com.lenovo.leos.cloud.sync.row.common.view.NetworkTipDialog;
import com.lenovo.leos.cloud.sync.row.common.view.ResultDialog;
import com.lenovo.leos.cloud.sync.row.common.view.SingleTaskSuccessDialog;
import com.lenovo.leos.cloud.sync.row.common.view.SystemExceptionDialog;
import com.lenovo.leos.cloud.sync.row.contact.activity.ContactBackupFailedActivity;
import com.lenovo.leos.cloud.sync.row.contact.task.taskholder.ContactTaskHolder;
import com.lenovo.leos.cloud.sync.row.sms.task.taskholder.SmsTaskHolder;
import com.lenovo.leos.cloud.sync.row.smsv2.activity.SmsBackupActivity;
import com.lenovo.leos.cloud.sync.row.smsv2.activity.SmsOperateActivity;
import com.lenovo.leos.cloud.sync.row.smsv2.activity.SmsRestoreActivity;

/**
 * Base for screens that run a single sync task; subclasses set the two int fields before calling
 * startTask.
 */
public abstract class SingleTaskActivity extends AbstractSyncActivity {

	public static final String TAG = "SingleTaskActivity";

	/**
	 * Task kind. Type 1 is treated as backup in the title and button logic, and types 2 and 4 open
	 * the SMS restore and SMS operate screens for module 1; the value is overwritten from the
	 * current holder's status in getProgressDialogTitile and in both onFinish callbacks.
	 */
	protected int taskTypeValue;
	/**
	 * Module code. Case by case, 0 is contacts, 1 SMS, 2 call log and 6 MMS; like taskTypeValue,
	 * it is refreshed from the current holder's status.
	 */
	protected int taskModuleValue;
	/**
	 * Listener handed to TaskHoldersManager.start for module 2; the contact subclass below is used
	 * for module 0.
	 */
	public NewTaskProgressListener progressListeners = new NewTaskProgressListener();
	protected ContactTaskProgressListener contactProgressListener = new ContactTaskProgressListener();

	/**
	 * Created lazily and reused; dimissDialogs and hideProgressDialog only dismiss it and never
	 * null it.
	 */
	protected LeProgressDialog progressDialog = null;
	/**
	 * Replaced on every result and set to null by hideResultDialog, so at most one result dialog
	 * is held here.
	 */
	protected ResultDialog resultDialog = null;

	/**
	 * Result-dialog buttons for a successful task. The negative button opens either the cloud side
	 * (backup) or the phone's own app for the module (restore); any other button only clears the
	 * task and closes the dialog.
	 */
	private DialogInterface.OnClickListener successDialogClickListener = new DialogInterface.OnClickListener() {
		@SuppressWarnings("deprecation")
		public void onClick(DialogInterface dialog, int whichBtn) {
			if (whichBtn == DialogInterface.BUTTON_NEGATIVE) {
				// For type 1 and module 0 the button lists the contacts whose backup failed; the
				// return skips clearCurrentTask and hideResultDialog below, so the dialog stays open.
				if (taskTypeValue == 1) {
					if (taskModuleValue == 0) {
						if (dialog instanceof SingleTaskSuccessDialog) {
							SingleTaskSuccessDialog successDialog = (SingleTaskSuccessDialog) dialog;
							String tag = (String) successDialog
									.getButtonById(DialogInterface.BUTTON_NEGATIVE)
									.getTag(-1);
							startActivity(new Intent(SingleTaskActivity.this, ContactBackupFailedActivity.class)
									.putExtra("result", tag));
						}
						return;
					} else if (taskModuleValue == 6) {
					}
					// For backup of modules other than 0, login is checked first; on success the
					// returned token is passed to AppManagerUtil.requestCloud, and a failure goes
					// to processAuthFail with its code and message.
					loginAuthenticator.hasLogin("contact.cloud.example",
							new LoginAuthenticator.Callback() {
						@Override
						public void onSuccess(String lpsust, String realmId) {
							AppManagerUtil.requestCloud(SingleTaskActivity.this, lpsust);
						}

						@Override
						public void onFail(int errCode, String errMsg) {
							processAuthFail(errCode, errMsg);
						}

						@Override
						public void onServerUnReachable() {

						}
					});
				} else {
					Intent intent = null;
					String actionTitle = "";
					// Restore case: module 0 views the contacts list, modules 1 and 6 open the
					// messaging app by its MIME type, and module 2 opens the call log; any other
					// module leaves intent null and nothing is started.
					switch (taskModuleValue) {
					case 0:
						intent = new Intent(Intent.ACTION_VIEW,
								ContactsContract.Contacts.CONTENT_URI);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						actionTitle = getString(R.string.dialog_button_show_contact);
						break;
					case 1:
					case 6:
						intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setType("vnd.android-dir/mms-sms");
						actionTitle = getString(R.string.dialog_button_show_sms);
						break;
					case 2:
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setType(android.provider.CallLog.Calls.CONTENT_TYPE);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						actionTitle = getString(R.string.query_calllog);
						break;
					default:
						break;
					}
					// If no installed app handles the intent, the toast joins the action title
					// with the fail title, for example the show-SMS label followed by the fail
					// text.
					if (intent != null) {
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							String toastText = actionTitle
									+ getString(R.string.dialog_fail_title);
							Toast.makeText(SingleTaskActivity.this, toastText,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			// Reached after every button except the module-0 backup path, which returns above.
			TaskHoldersManager.clearCurrentTask();
			hideResultDialog();
		}
	};

	/**
	 * Back or outside-touch on any result dialog: the task is cancelled before it is cleared, so a
	 * holder still running is stopped rather than just dropped.
	 */
	private DialogInterface.OnCancelListener resultDialogCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface arg0) {

			TaskHoldersManager.cancelCurrentTask();
			TaskHoldersManager.clearCurrentTask();
			hideResultDialog();

		}
	};

	/**
	 * Plain close for the finish and system-exception dialogs.
	 */
	private DialogInterface.OnClickListener resultDialogClick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int whichBtn) {
			TaskHoldersManager.clearCurrentTask();
			hideResultDialog();
		}
	};
	/**
	 * Network-error dialog: closes like the others, then opens the device's network settings.
	 */
	private DialogInterface.OnClickListener networkErrDialogClick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int whichBtn) {
			TaskHoldersManager.clearCurrentTask();
			hideResultDialog();
			Networks.opentNetworkSettingActivity(SingleTaskActivity.this);
		}
	};

	/**
	 * Cancel button of the progress dialog. The loading dialog shown first stays up after the
	 * progress dialog is hidden, and hideLoadingDialog in onFinish removes it.
	 */
	private View.OnClickListener progressCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showLoadingDialog(R.string.cancel_dialog_text);
			TaskHoldersManager.cancelCurrentTask();
			TaskHoldersManager.clearCurrentTask();
			hideProgressDialog();
		}
	};

	protected void startTask(int operationType, int taskTypeId) {

		// With no network, only the network dialog is shown and no task is started or timed.
		if (!Utility.isNetworkConnected(this)) {
			Utility.getNetDialog(this).show();
			return;
		}
		if (!canRunning(taskTypeValue, taskModuleValue)) {
			Toast.makeText(this, getString(R.string.task_state_runing_message),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Disabling the timer before execute makes a second tap fail canRunning until
		// OperationEnableTimer enables operations again.
		OperationEnableTimer.disableOperation();
		execute(taskTypeValue, taskModuleValue);

	}

	/**
	 * Modules 3 and 4 skip the timer and may always start; every other module needs
	 * OperationEnableTimer.isEnable().
	 */
	protected boolean canRunning(int taskTypeValue, int taskModuleValue){
		if(taskModuleValue == 3 || taskModuleValue == 4){
			return true;
		}else{
			return OperationEnableTimer.isEnable();
		}
	}

	/**
	 * Modules 0 and 2 run here with the progress dialog shown; module 1 only opens the SMS screen
	 * for type 1, 2 or 4. Any other module or type does nothing.
	 */
	@Override
	protected void startTask(String realm, String lpsust) {
		if (taskModuleValue == 0) {
			// init must come before start so that start acts on the holder chosen for this type
			// and module.
			TaskHoldersManager.init(taskTypeValue, taskModuleValue);
			TaskHoldersManager.start(getApplicationContext(),
					contactProgressListener);
			showProgressDialog();
		} else if (taskModuleValue == 2) {
			TaskHoldersManager.init(taskTypeValue, taskModuleValue);
			TaskHoldersManager.start(getApplicationContext(), progressListeners);
			showProgressDialog();
		} else if (taskModuleValue == 1) {
			if (taskTypeValue == 1) {
				Intent intent = new Intent(this,
						SmsBackupActivity.class);
				startActivity(intent);
			} else if (taskTypeValue == 2) {
				Intent intent = new Intent(this,
						SmsRestoreActivity.class);
				startActivity(intent);
			} else if (taskTypeValue == 4) {
				Intent intent = new Intent(this,
						SmsOperateActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs are closed and the current task's listener is unregistered on pause; the task
		// itself is not cancelled.
		dimissDialogs();
		if (TaskHoldersManager.getCurrent() != null) {
			TaskHoldersManager.getCurrent().unRegisterListener();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Exceptions from dismiss are swallowed, and the fields keep their objects, so
	 * showProgressDialog can reuse the same progress dialog later.
	 */
	private void dimissDialogs() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (resultDialog != null) {
				resultDialog.dismiss();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * An empty or null message keeps the text already shown; only the percentage changes. For
	 * example, onFinish passes (100, null).
	 */
	public void changeProgress(final int progres, final String msg) {
		if (progressDialog != null) {
			if (!TextUtils.isEmpty(msg)) {
				progressDialog.setMessage(msg);
			}
			progressDialog.changeProgress(progres);
		}
	}

	/**
	 * Not cancelable, so back does not close it; only the cancel button's listener stops the task.
	 * Progress is reset to 0 each time the dialog is shown.
	 */
	public void initProgressDialog(LeProgressDialog progressDialog) {
		progressDialog.setCancelable(false);
		progressDialog.changeProgress(0, true);
		progressDialog.setMessage(getProgressDialogMessage());
		progressDialog.setTitle(getProgressDialogTitile());
	}

	private String getProgressDialogMessage() {
		return "";
	}

	/**
	 * Refreshes both int fields from the current holder's status first, so the title follows the
	 * running task. Example: type 1, module 2 gives backup_calllog; type 2, module 0 gives
	 * regain_contact; module 3 gives an empty title.
	 */
	protected String getProgressDialogTitile() {
		boolean isBackup = false;
		TaskHolder taskHolder = TaskHoldersManager.getCurrent();
		if (taskHolder != null) {
			taskTypeValue = taskHolder.getCurrentStatus().taskType;
			taskModuleValue = taskHolder.getCurrentStatus().module_id;
		}

		if (taskTypeValue == 1) {
			isBackup = true;
		}
		int titleResId;
		switch (taskModuleValue) {
		case 0:
			titleResId = isBackup ? R.string.backup_contact
					: R.string.regain_contact;
			break;
		case 1:
			titleResId = isBackup ? R.string.backup_sms : R.string.regain_sms;
			break;
		case 2:
			titleResId = isBackup ? R.string.backup_calllog
					: R.string.regain_calllog;
			break;
		case 6:
			titleResId = isBackup ? R.string.backup_mms : R.string.regain_mms;
			break;
		default:
			return "";
		}
		return getString(titleResId);
	}

	/**
	 * Wires the overridable cancel listener, then applies the same setup that showProgressDialog
	 * repeats before each show.
	 */
	private LeProgressDialog createProgressDialog() {
		LeProgressDialog onekeyProgressDialog = new LeProgressDialog(this);
		onekeyProgressDialog
				.setOnCancelYesClickListener(getProgressCancelListener());
		initProgressDialog(onekeyProgressDialog);
		return onekeyProgressDialog;
	}

	private SystemExceptionDialog createSystemExceptionDialog() {
		SystemExceptionDialog sysExceptionDialog = new SystemExceptionDialog(
				this);
		sysExceptionDialog.setButtonClickListener(resultDialogClick);
		sysExceptionDialog.setOnCancelListener(resultDialogCancelListener);
		return sysExceptionDialog;
	}

	/**
	 * Only code -3 replaces the message with the network-failure text; codes 3 and 6 keep the
	 * dialog's own message.
	 */
	private NetworkTipDialog createNetworkTipDialog(int netErrCode) {
		NetworkTipDialog networkTipDialog = new NetworkTipDialog(this);
		if (netErrCode == -3) {
			networkTipDialog.setMessage(getString(R.string.photo_network_failure));
		}
		networkTipDialog.setButtonClickListener(networkErrDialogClick);
		networkTipDialog.setOnCancelListener(resultDialogCancelListener);
		return networkTipDialog;
	}

	private SingleTaskSuccessDialog createSuccessDialog(int taskType) {
		SingleTaskSuccessDialog successDialog = new SingleTaskSuccessDialog(
				this, taskType, this.taskTypeValue);
		successDialog.setButtonClickListener(successDialogClickListener);
		successDialog.setOnCancelListener(resultDialogCancelListener);
		return successDialog;
	}

	private FinishDialog createFinishDialog() {
		FinishDialog finishDialog = new FinishDialog(this);
		finishDialog.setButtonClickListener(resultDialogClick);
		finishDialog.setOnCancelListener(resultDialogCancelListener);
		return finishDialog;
	}

	/**
	 * Maps the result code to a dialog: 0 is success; -2, 2 and 4 are system exceptions; -3, 3 and
	 * 6 are network errors; any other code, such as 5, gets the finish dialog.
	 */
	protected ResultDialog createResultDialog(TaskInfo taskInfo) {
		ResultDialog d;
		switch (taskInfo.result) {
		case 0:
			d = createSuccessDialog(taskInfo.taskType);
			break;
		case -2:
		case 2:
		case 4:
			d = createSystemExceptionDialog();
			break;
		case -3:
		case 3:
		case 6:
			d = createNetworkTipDialog(taskInfo.result);
			break;
		default:
			d = createFinishDialog();
			break;
		}
		return d;
	}

	protected View.OnClickListener getProgressCancelListener() {
		return progressCancelListener;
	}

	/**
	 * Nulling the field after dismiss lets the next result build a fresh dialog.
	 */
	public void hideResultDialog() {
		try {
			if (resultDialog != null) {
				resultDialog.dismiss();
				resultDialog = null;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Re-running initProgressDialog on a reused dialog resets progress to 0 and recomputes the
	 * title for the current task.
	 */
	public void showProgressDialog() {
		try {
			if (progressDialog == null) {
				progressDialog = createProgressDialog();
			}
			initProgressDialog(progressDialog);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideProgressDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * One-shot gate: acquire returns true for the first caller only, and later calls get false
	 * until release is called; both methods lock on the activity.
	 */
	private boolean showDlgSemaphore = true;

	protected synchronized boolean acquireShowDlgSemaphore() {
		if (showDlgSemaphore) {
			showDlgSemaphore = false;
			return true;
		}
		return false;
	}

	protected synchronized void releaseShowDlgSemaphore() {
		showDlgSemaphore = true;
	}

	/**
	 * Any earlier result dialog is dismissed first. Title and message are set only when non-empty,
	 * so the dialog's defaults stay otherwise. Exceptions are swallowed, so a failure here shows
	 * no dialog.
	 */
	public void newShowResultDialog(TaskInfo taskInfo) {
		try {
			if (resultDialog != null) {
				resultDialog.dismiss();
			}
			resultDialog = createResultDialog(taskInfo);
			Messagebuilder taskMsgBuilder = Messagebuilder
					.newMessageBuilder(getApplicationContext());
			String message = taskMsgBuilder.buildResultMessage(taskInfo);
			String title = taskMsgBuilder.buildResultTitle(taskInfo);
			if (!TextUtils.isEmpty(title)) {
				resultDialog.setTitle(title);
			}
			if (!TextUtils.isEmpty(message)) {
				resultDialog.setMessage(message);
			}
			resultDialog.show();
		} catch (Exception e) {

		}
	}

	public void resetUIAfterFinish() {

	}

	/**
	 * 如果此时存在正在执行的自动备份，不可以执行本操作
	 */
	protected boolean checkExistsAutoTask(int mode) {
		// Only the running auto task's holder type is compared with mode: mode 0 needs a
		// ContactTaskHolder, 1 an SmsTaskHolder, and 2 a CalllogTaskHolder. Example: mode 1 while
		// an SmsTaskHolder runs shows "<sms label> <doing> <wait>" and returns true; mode 2 in the
		// same state returns false.
		if (AutoTaskHoldersManager.getCurrent() != null) {
			TaskHolder th = AutoTaskHoldersManager.getCurrent();
			boolean isExists = false;
			StringBuilder sb = new StringBuilder();
			if (mode == 0
					&& th instanceof ContactTaskHolder) {
				sb.append(getString(R.string.head_contact));
				isExists = true;
			} else if (mode == 1
					&& th instanceof SmsTaskHolder) {
				sb.append(getString(R.string.onekey_module_sms));
				isExists = true;
			} else if (mode == 2
					&& th instanceof CalllogTaskHolder) {
				sb.append(getString(R.string.onekey_module_calllog));
				isExists = true;
			}
			if (isExists) {
				sb.append(" ");
				sb.append(getString(R.string.tip_auto_backup_doing)).append(
						" ").append(
						getString(R.string.tip_auto_backup_doing_pls_wait));
				Toast.makeText(this, sb.toString(), Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		return false;
	}

	/**
	 * Task callbacks are posted to the UI thread with runOnUiThread before any dialog is touched.
	 */
	public class NewTaskProgressListener implements ProgressListener {

		@Override
		public void onProgress(final int status, final int[] progressFactor,
				Bundle data) {
			// A null bundle is ignored. Otherwise progressFactor[0] is taken as the percentage and
			// must exist; the "message" value may be missing, and changeProgress then keeps the
			// old text.
			if (data != null) {
				final String msg = data.getString("message");
				final int progress = progressFactor[0];
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						changeProgress(progress, msg);
					}
				});

			}
		}

		@Override
		public void onTransferProgress(int status, int[] progressFactor,
				Bundle data) {

		}

		@Override
		public void onFinish(final Bundle data) {
			// A null bundle leaves every dialog, including the loading one, as it is.
			if (data != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						changeProgress(100, null);
						hideProgressDialog();
						hideLoadingDialog();

						if (SingleTaskActivity.this instanceof NewOneKeyActivity) {
							((NewOneKeyActivity) SingleTaskActivity.this).invisibleSlideView();
						}
						// The fields and the TaskInfo come from the current holder's status.
						// Result 1 shows no dialog, and neither does any result when this activity
						// is not on top of the stack.
						if (TaskHoldersManager.getCurrent() != null) {
							taskModuleValue = TaskHoldersManager.getCurrent()
									.getCurrentStatus().module_id;
							taskTypeValue = TaskHoldersManager.getCurrent()
									.getCurrentStatus().taskType;
							TaskInfo taskInfo = TaskInfoBuilder.build(data,
									TaskHoldersManager.getCurrent()
											.getCurrentStatus().module_id,
									TaskHoldersManager.getCurrent()
											.getCurrentStatus().taskType);
							if (taskInfo.result != 1
									&& isStackTop()) {
								newShowResultDialog(taskInfo);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Contact variant: it reloads the local contact count on the calling thread before posting,
	 * and shows a result dialog that can list the contacts that failed.
	 */
	public class ContactTaskProgressListener extends NewTaskProgressListener {

		@Override
		public void onFinish(final Bundle data) {
			if (data != null) {
				StatisticsInfoDataSource.getInstance(getApplicationContext()).loadLocalContactNumber();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						changeProgress(100, null);
						hideProgressDialog();
						hideLoadingDialog();
						if (SingleTaskActivity.this instanceof NewOneKeyActivity) {
							((NewOneKeyActivity) SingleTaskActivity.this).invisibleSlideView();
						}
						if (TaskHoldersManager.getCurrent() != null) {
							taskModuleValue = TaskHoldersManager.getCurrent()
									.getCurrentStatus().module_id;
							taskTypeValue = TaskHoldersManager.getCurrent()
									.getCurrentStatus().taskType;
							TaskInfo taskInfo = TaskInfoBuilder.build(data,
									TaskHoldersManager.getCurrent()
											.getCurrentStatus().module_id,
									TaskHoldersManager.getCurrent()
											.getCurrentStatus().taskType);
							if (taskInfo.result != 1
									&& isStackTop()) {
								showContactResultDialog(taskInfo, data);
							}
						}
					}
				});
			}

		}

		/**
		 * Same as newShowResultDialog, except that for a success dialog the negative button is
		 * hidden when countOfFailed is 0. Otherwise the button carries dataOfFailed under tag key
		 * -1, which successDialogClickListener reads back as the "result" extra for
		 * ContactBackupFailedActivity.
		 */
		public void showContactResultDialog(TaskInfo taskInfo, Bundle taskInfoBundle) {
			try {
				if (resultDialog != null) {
					resultDialog.dismiss();
				}
				resultDialog = createResultDialog(taskInfo);
                SingleTaskSuccessDialog successDialog = null;
                if (resultDialog instanceof SingleTaskSuccessDialog) {
                    successDialog = (SingleTaskSuccessDialog) resultDialog;
                }
				if (successDialog != null) {
					View view = successDialog.getButtonById(DialogInterface.BUTTON_NEGATIVE);
					if (taskInfo.countOfFailed == 0) {
						view.setVisibility(View.GONE);
					} else {
               Log.d(TAG,"taskInfo dataOfFailed:"+taskInfo.dataOfFailed);
						view.setVisibility(View.VISIBLE);
						view.setTag(-1, taskInfo.dataOfFailed);
					}
				}
				Messagebuilder taskMsgBuilder = Messagebuilder
						.newMessageBuilder(getApplicationContext());
				// The message is built from both the TaskInfo and the raw finish bundle, unlike
				// the generic result dialog.
				String message = taskMsgBuilder.buildContactResultMessage(
                        taskInfo, taskInfoBundle);
				String title = taskMsgBuilder.buildResultTitle(taskInfo);
				if (!TextUtils.isEmpty(title)) {
					resultDialog.setTitle(title);
				}
				if (!TextUtils.isEmpty(message)) {
					resultDialog.setMessage(message);
				}
				resultDialog.show();
			} catch (Exception e) {
				// Unlike newShowResultDialog, failures here are passed to ReaperUtil rather than
				// silently dropped.
				ReaperUtil.traceThrowableLog(e);
			}
		}
	}
}
