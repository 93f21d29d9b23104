/*
 * Drives one-key backup and restore of contacts, SMS and call log from a sliding drawer over the
 * main pager. The backup and restore buttons set taskType and isBackup and open the drawer; the
 * drawer's button then starts or cancels a task through TaskHoldersManager, passing the checked
 * module keys and progressListener. The listener forwards per-module progress to the progress
 * view, sends the 999 value to onFinishSingleTask, and routes the final callback to
 * onFinishAllTask before reopening the drawer. resumeTaskStatus rebuilds the same UI from a stored
 * OnekeyTaskStatus, and progressView.selection (0 contact, 1 SMS, 2 call log) is shared by the
 * checkboxes, task start and finished rows.
 */
package com.lenovo.leos.cloud.sync.row.onekey.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.common.view.v4.MainButton;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.calllog.task.taskholder.CalllogTaskHolder;
import com.lenovo.leos.cloud.sync.row.common.activity.BaseBoxActivity;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.auto.backup.AutoTaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.compnent.SyncButton;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.row.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.common.view.OneKeyCloudSlidingDrawer;
import com.lenovo.leos.cloud.sync.row.common.view.OnekeyToCloudFinishedView;
import com.lenovo.leos.cloud.sync.row.common.view.OnekeyToCloudProgressView;
import com.lenovo.leos.cloud.sync.row.contact.task.taskholder.ContactTaskHolder;
import com.lenovo.leos.cloud.sync.row.onekey.holder.OnekeyTaskStatus;
import com.lenovo.leos.cloud.sync.row.sms.task.taskholder.SmsTaskHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Deprecated
public class OnekeyMainActivity extends BaseBoxActivity {
	private OnekeyToCloudProgressView progressView;
	private OneKeyCloudSlidingDrawer drawer;
	private OnekeyToCloudFinishedView finishedView;

	@Override
	protected MainButton getRestoreSyncButton() {
		return fillSyncButton(R.id.restore_button, new SyncButton.Field(
				R.drawable.item_onekey_cloud_regain, R.string.main_regain_onekey,
				R.string.main_regain_onekey_desc));
	}

	@Override
	protected MainButton getBackupSyncButton() {
		return fillSyncButton(R.id.backup_button, new SyncButton.Field(
				R.drawable.item_onekey_cloud_backup, R.string.main_backup_onekey,
				R.string.main_backup_onekey_desc));
	}

	/**
	 * Returns 0 for both counts, so no resource is supplied for the local or cloud number.
	 */
	protected int getLocalNumberRes() {
		return 0;
	}

	protected int getCloudNumberRes() {
		return 0;
	}

	protected int getTitleRes() { 
		return R.string.onekey_module_sync;
	}

	/**
	 * The drawer button toggles on progressView.isProgress: while a task runs it cancels and shows
	 * a loading dialog that onFinishAllTask hides once the canceled bundle arrives; otherwise it
	 * starts only if at least one module is checked and the network is connected.
	 */
	private View.OnClickListener progressButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (progressView.isProgress) {
				progressView.isProgress = false;
				if (isBackup) {
					ReaperUtil.trackUserAction("onekeyBackupCancel",
							"onekeyBackupSelect");
					progressView.setButtonText(R.string.backup_all);
				} else {
					ReaperUtil.trackUserAction("onekeyRestoreCancel",
							"onekeyRestoreSelect");
					progressView.setButtonText(R.string.restore_all);
				}
				mainTopBar.visibilityLeftButton();
				showMainPager();
				showLoadingDialog(R.string.cancel_dialog_text);
				onCancelOnekeyTask();
			} else {
				if (progressView.checkSelect()) {
					if (!Utility.isNetworkConnected(OnekeyMainActivity.this)) {
						Utility.getNetDialog(OnekeyMainActivity.this).show();
					} else {
						if (isBackup) {
							startTask();
							ReaperUtil.trackUserAction("onekeyBackupStart",
									"onekeyBackupSelect");
						} else {
							ReaperUtil.trackUserAction("onekeyRestoreStart",
									"onekeyRestoreSelect");
							startTask();
						}
					}
				} else {
					Toast.makeText(OnekeyMainActivity.this,
							R.string.muti_choose_tip, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	};

	/**
	 * Leaving the finished view drops the current task so resumeTaskStatus will not replay it.
	 */
	private View.OnClickListener finishedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showMainPager();
			TaskHoldersManager.clearCurrentTask();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDrawer();
		initOnekeyButton();
		Intent intent = getIntent();
		if (intent != null) {
			// Kept until onResume, which turns it into a button press once.
			mIntentAction = intent.getAction();
		}
	}
	
	@Override
	protected void initMainTopbar() {
		super.initMainTopbar();
		// While the drawer is open and not animating, the left button returns to the main pager
		// and drops the task; in any other state it closes the activity.
		mainTopBar.setOnClickLeftListener(false, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!drawer.isMoving() && drawer.isShow()) {
					TaskHoldersManager.clearCurrentTask();
					showMainPager(); 
					ReaperUtil.trackPage("onekeyMain");
					progressView.visibleAllRow();
				} else {
					finish();
				}
			}
		}, R.string.top_bar_left_button);
	}
	
	@Override
	protected int getContentViewRes() {
		return R.layout.v4_main_pager;
	}

	@Override
	protected void onRefreshCloudData(Map<String, String> statisticsData) {
	}

	/**
	 * Set by onStartBackup, onStartRestore and resumeTaskStatus; chooses the start method, the
	 * tracking names and which results onFinishSingleTask accepts.
	 */
	private boolean isBackup;

	private void initDrawer() {
		addContentView(getLayoutInflater().inflate(R.layout.onekey_backup_to_cloud_drawer, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		drawer = new OneKeyCloudSlidingDrawer(this, android.R.id.content, R.id.one_key_cloud_drawer);
		progressView = (OnekeyToCloudProgressView) drawer.getContentProgressView();
		finishedView = (OnekeyToCloudFinishedView) drawer.getContentAfterView();
		progressView.setOnCancelListener(progressButtonListener);
		finishedView.setFinishButtonListener(finishedListener);
	}

	/**
	 * Must run after initDrawer because it uses progressView; at this point isBackup still holds
	 * its default false. Each row click flips its checkbox and mirrors it into selection, with the
	 * dial row writing index 2 and the SMS row index 1.
	 */
	private void initOnekeyButton() {
		progressView.setCheckBoxListener(isBackup,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = v.getId();
						if (id == R.id.contact_progress_layout) {
							progressView.contactCheckBox
									.setChecked(!progressView.contactCheckBox
											.isChecked());
							progressView.selection[0] = progressView.contactCheckBox
									.isChecked();
						} else if (id == R.id.dial_progress_layout) {
							progressView.dialCheckBox
									.setChecked(!progressView.dialCheckBox
											.isChecked());
							progressView.selection[2] = progressView.dialCheckBox
									.isChecked();
						} else if (id == R.id.sms_progress_layout) {
							progressView.smsCheckBox
									.setChecked(!progressView.smsCheckBox
											.isChecked());
							progressView.selection[1] = progressView.smsCheckBox
									.isChecked();
						}
						progressView.setChecked();
					}
				});
	}

	/**
	 * Resets the progress view to its selection state and closes the drawer; the button text is
	 * set to backup_all in both modes, and showDrawer replaces it on the next open.
	 */
	private void showMainPager() {
		ReaperUtil.trackPage("onekeyMain");
		progressView.isProgress = false;
		mainTopBar.setTitle(getTitleRes());
		mainTopBar.visibilityLeftButton();
		progressView.clearProgress();
		progressView.setProgressVisibility(false, isBackup);
		progressView.isProgress = false;
		progressView.setButtonText(R.string.backup_all);
		progressView.visibleAllRow();
		progressView.setSpacing(false);
		progressView.setButtonText(R.string.backup_all);
		if (drawer != null) {
			drawer.close();
		}
	}

	/**
	 * The 5000 ms block is what onStartBackup checks through OperationEnableTimer.isEnable.
	 */
	private void onCancelOnekeyTask() {
		TaskHoldersManager.cancelCurrentTask();
		TaskHoldersManager.clearCurrentTask();
		OperationEnableTimer.disableOperation(5000);
	}

	/**
	 * 1 means backup and 2 restore, matching OnekeyTaskStatus.taskType and the first argument of
	 * TaskHoldersManager.init.
	 */
	private int taskType;

	@Override
	protected void onStartRestore() {
		ReaperUtil.trackUserAction("onekeyRestoreBtn", "onekeyMain");
		taskType = 2;
		isBackup = false;
		OperationEnableTimer.disableOperation(5000);
		showDrawer();
	}

	@Override
	protected void onStartBackup() {
		ReaperUtil.trackUserAction("onekeyBackupBtn", "onekeyMain");
		taskType = 1;
		isBackup = true;
		// A backup press within 5000 ms of a cancel or of opening either mode only shows the
		// running-task toast.
		if (!OperationEnableTimer.isEnable()) {
			Toast.makeText(OnekeyMainActivity.this,
					getString(R.string.task_state_runing_message),
					Toast.LENGTH_SHORT).show();
		} else {
			OperationEnableTimer.disableOperation(5000);
			showDrawer();
		}
	};

	private ProgressListener progressListener = new ProgressListener() {
		@Override
		public void onTransferProgress(int status, final int[] progressFactor,
				final Bundle bundle) {

		}

		// progressFactor[0] is either a percentage or 999, which marks one module as done; the
		// update is posted to progressView so view changes happen on its thread, and moduleKey
		// picks the row.
		@Override
		public void onProgress(int status, final int[] progressFactor,
				final Bundle bundle) {
			final String identifier = bundle.getString("moduleKey");
			final int progress = progressFactor[0];
			if (progressView != null) {
				progressView.post(new Runnable() {
					@Override
					public void run() {
						if (progress == 999) {// 单个任务完成通知
							onFinishSingleTask(identifier, bundle);
						} else { // 进度通知
							if (identifier.equals("contact")) {
								progressView.setContactProgressing(progress);
							} else if (identifier
									.equals("sms")) {
								progressView.setSMSProgressing(progress);
							} else if (identifier
									.equals("calllog")) {
								progressView.setDialProgressing(progress);
							}
						}
					}
				});
			}
		}

		@Override
		public void onFinish(final Bundle bundle) {
			onFinishAllTask(bundle);
			ThreadUtil.runOnUiThread(new Runnable() {
				public void run() {
					boolean isCancel = bundle.getBoolean(
							"task_iscanceled", false);
					if (!isCancel) {
						showDrawer();
					}
				}
			});
		}
	};

	/**
	 * The UI switches to the running state before the task starts, so progress callbacks find the
	 * rows visible.
	 */
	protected void startTask() {
		refreshUIOnStartTask();
		startOnekeyTask();
	}

	private void refreshUIOnStartTask() {
		progressView.clearProgress();
		progressView.setProgressVisibility(true, isBackup);
		progressView.isProgress = true;
		progressView.setButtonText(R.string.cancel);
		progressView.setSpacing(true);
		mainTopBar.unvisibilityLeftButton();
	}

	/**
	 * If an automatic task of a checked module is running, a toast appears and nothing starts;
	 * only the first such module, in contact, SMS, call log order, is tested. Otherwise the keys
	 * keep that order, e.g. selection {true,false,true} gives ["contact","calllog"].
	 */
	private void startOnekeyTask() {
		boolean[] checks = progressView.selection;
		List<String> operates = new ArrayList<String>();

		if (checks[0] && checkExistsAutoTask(0)) {
			showMainPager();
		} else if (checks[1] && checkExistsAutoTask(1)) {
			showMainPager();
		} else if (checks[2] && checkExistsAutoTask(2)) {
			showMainPager();
		} else {
			if (checks[0]) {
				operates.add("contact");
			}
			if (checks[1]) {
				operates.add("sms");
			}
			if (checks[2]) {
				operates.add("calllog");
			}
			String[] operateKeys = new String[operates.size()];
			operates.toArray(operateKeys);
			if (isBackup) {
				TaskHoldersManager.init(1, 5);
				if (TaskHoldersManager.getCurrent() != null) {
					TaskHoldersManager.getCurrent().startBackupTask(
							getApplicationContext(), operateKeys,
							progressListener);
				}
			} else {
				TaskHoldersManager.init(2, 5);
				if (TaskHoldersManager.getCurrent() != null) {
					TaskHoldersManager.getCurrent().startRestoreTask(
							getApplicationContext(), operateKeys,
							progressListener);
				}
			}
		}
	}

	/**
	 * Modes 0, 1 and 2 map to the contact, SMS and call log holders; returns true and shows the
	 * toast only when the current automatic holder has the matching type.
	 */
	protected boolean checkExistsAutoTask(int mode) {

		if (AutoTaskHoldersManager.getCurrent() != null) {
			TaskHolder th = AutoTaskHoldersManager.getCurrent();
			boolean exist = false;
			StringBuilder tip = new StringBuilder();
			if (mode == 0) {
				if (th instanceof ContactTaskHolder) {
					tip.append(getString(R.string.head_contact));
					exist = true;
				}
			} else if (mode == 1) {
				if (th instanceof SmsTaskHolder) {
					tip.append(getString(R.string.onekey_module_sms));
					exist = true;
				}
			} else if (mode == 2) {
				if (th instanceof CalllogTaskHolder) {
					tip.append(getString(R.string.onekey_module_calllog));
					exist = true;
				}
			}

			if (exist) {
				tip.append(" ");
				tip.append(getString(R.string.tip_auto_backup_doing))
						.append(" ")
						.append(getString(R.string.tip_auto_backup_doing_pls_wait));

				Toast.makeText(this, tip.toString(), Toast.LENGTH_SHORT)
						.show();
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mIntentAction != null) {
			int id = R.id.backup_button;
			if (mIntentAction.endsWith("CLOUD_RESTORE")) {
				id = R.id.restore_button;
			} 
			syncExecuteHandler.obtainMessage(id).sendToTarget();
			mIntentAction = null;
		}
	}

	@Override
	protected void resumeTaskStatus() {
		TaskStatus taskStatus = TaskHoldersManager.getCurrent()
				.getCurrentStatus();
		if (taskStatus instanceof OnekeyTaskStatus) {
			OnekeyTaskStatus onekeyStatus = (OnekeyTaskStatus) taskStatus;
			isBackup = onekeyStatus.taskType == 1;
			taskType = onekeyStatus.taskType;
			if (onekeyStatus.taskStatus == 1) {
				showDrawer();
				refreshUIOnStartTask();
				progressView.invisibleAll();
				for (Bundle oneBundle : onekeyStatus.taskIdentifiersProgress
						.values()) {
					refreshProgressViewSelection(oneBundle
							.getString("moduleKey"));
					progressListener.onProgress(0, new int[] { oneBundle
							.getInt("taskProgress") }, oneBundle);
				}
				TaskHoldersManager.getCurrent().registerListener(
						progressListener);
			} else if (onekeyStatus.taskStatus == 2) {
				progressView.invisibleAll();
				for (Bundle oneBundle : onekeyStatus.taskIdentifiersProgress
						.values()) {
					refreshProgressViewSelection(oneBundle
							.getString("moduleKey"));
					onFinishSingleTask(oneBundle.getString("moduleKey"),
							oneBundle);
				}
				progressListener.onFinish(onekeyStatus.bundle);
			}
		}
	}

	/**
	 * Unknown module names leave every row hidden.
	 */
	private void refreshProgressViewSelection(String moduleName) {
		if (moduleName.equals("contact")) {
			progressView.visibleContactProgress();
		} else if (moduleName.equals("sms")) {
			progressView.visibleSMSProgress();
		} else if (moduleName.equals("calllog")) {
			progressView.visibleDialProgress();
		}
	}

	/**
	 * Does nothing when the drawer is missing or already shown; taskType, not isBackup, chooses
	 * the title, button text and tracked page.
	 */
	private void showDrawer() {
		if (drawer == null || drawer.isShow()) {
			return;
		}
		progressView.setVisibility(View.VISIBLE);
		progressView.setSpacing(true);
		mainTopBar.unvisibilityRightButton();
		mainTopBar.visibilityLeftButton();
		if (finishedView != null) {
			finishedView.invisibleAll();
		}
		boolean isBackUp = (taskType == 1);
		if (isBackUp) {
			mainTopBar.setTitle(R.string.main_backup_onekey);
			progressView.setButtonText(R.string.backup_all);
			ReaperUtil.trackPage("onekeyBackupSelect");
		} else {
			mainTopBar.setTitle(R.string.main_regain_onekey);
			progressView.setButtonText(R.string.contact_recovery);
			ReaperUtil.trackPage("onekeyRestoreSelect");
		}
		progressView.setProgressVisibility(false, isBackUp);
		drawer.setVisibility(View.VISIBLE);
		drawer.show();
	}

	@Override
	public void onBackPressed() {
		if (drawer != null && drawer.isShow()) {
			if (!progressView.isProgress) {
				showMainPager();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Results with result 1 or a cancel flag are dropped before any row is touched.
	 */
	public void onFinishSingleTask(final String identifier,
			final Bundle resultBundle) {

		if (finishedView != null) {
			int result = resultBundle
					.getInt("result");
			if (result == 1) {
				return;
			}
			Boolean isCancel = resultBundle
					.getBoolean("task_iscanceled");
			if (isCancel != null && isCancel) {
				return;
			}
			int operateType = resultBundle
					.getInt("operateType");
			// results of the opposite operation type are ignored
			if (isBackup
					&& operateType == 2) {
				return;
			}
			if (!isBackup
					&& operateType == 1) {
				return;
			}
			final String message = resultBundle
					.getString("resultMessage");
			// Row updates are posted, but reloadUIData below runs at once on the calling thread.
			finishedView.post(new Runnable() {
				@Override
				public void run() {
					Log.d("MainActivity", "id:" + identifier + ", msg:"
							+ message);
					if (identifier.equals("contact")) {
						progressView.setContactProgressing(100);
						finishedView.setContactFinishMessage(message);
						finishedView.visibleContactRow();
						Log.d("MainActivity",
								"in onAllFinishSingleTask ---contact:"
										+ resultBundle);

					} else if (identifier.equals("sms")) {
						progressView.setSMSProgressing(100);
						finishedView.setSmsFinishMessage(message);
						finishedView.visibleSMSRow();
						Log.d("MainActivity",
								"in onAllFinishSingleTask ---sms:"
										+ resultBundle);
					} else if (identifier.equals("calllog")) {
						Log.d("MainActivity",
								"in onAllFinishSingleTask --- calllog:"
										+ resultBundle);
						progressView.setDialProgressing(100);
						finishedView.setDialFinishMessage(message);
						finishedView.visibleDialRow();

					}}
					
				});
				reloadUIData(identifier);
				
			}
		}

	 
	/**
	 * The three checks are independent; an unknown identifier reloads nothing.
	 */
	public void reloadUIData(String identifier) {
		if (identifier.equals("contact")) {
			StatisticsInfoDataSource.getInstance(this).reloadContactData();
		}

		if (identifier.equals("sms")) {
			StatisticsInfoDataSource.getInstance(this).reloadSmsData();
		}

		if (identifier.equals("calllog")) {
			StatisticsInfoDataSource.getInstance(this).reloadCalllogData();
		}
	}

	 

	/**
	 * True when there is no current task or its status is neither 1 (running) nor 2 (finished).
	 */
	private boolean isTaskNotStartAndCancel() {
		TaskHolder taskHolder = TaskHoldersManager.getCurrent();
		boolean taskCancel = true;
		if (taskHolder != null) {
			int status = taskHolder.getCurrentStatus().taskStatus;
			if ((status == 1)
					|| (status == 2)) {
				taskCancel = false;
			}
		}
		return taskCancel;
	}

	/**
	 * A canceled run only hides the loading dialog; with no running or finished task nothing
	 * happens; otherwise the finished view shows one row per selected module and the flow split,
	 * e.g. flow 500 and realFlow 200 give flowTextSet(200, 300, true), while realFlow 0 passes
	 * false.
	 */
	public void onFinishAllTask(final Bundle bundle) {
		if (finishedView != null) {
			final long flow = bundle
					.getLong("flow");
			final long realFlow = bundle
					.getLong("realFlow");
			finishedView.post(new Runnable() {
				public void run() {
					if (bundle.getBoolean("task_iscanceled", false)) {
						OnekeyMainActivity.this.hideLoadingDialog();
					} else if (isTaskNotStartAndCancel()) {
						return;
					} else {
						drawer.finished();
						mainTopBar.visibilityLeftButton();
						finishedView
								.setVisibilityOFRow(progressView.selection);
						if (realFlow == 0) {
							finishedView.flowTextSet(realFlow, flow - realFlow,
									false);
						} else {
							finishedView.flowTextSet(realFlow, flow - realFlow,
									true);
						}
						if (isBackup) {
							ReaperUtil.trackUserAction("onekeyBackupFinish",
									"onekeyBackupSelect");
						} else {
							ReaperUtil.trackUserAction("onekeyRestoreFinish",
									"onekeyRestoreSelect");
						}
					}
				}
			});
		}
	}

	private String mIntentAction;

}
