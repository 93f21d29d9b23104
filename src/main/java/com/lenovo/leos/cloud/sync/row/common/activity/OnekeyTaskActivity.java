/*
 * Base screen for confirming which items to back up to or restore from the SD card. onCreate reads
 * the operation type and builds the views: type 1 takes the backup branch and any other type the
 * restore branch. Subclasses supply the file names, time, app list and message hooks. The confirm
 * button refuses while the opposite task type is running, records the chosen items, and then
 * startTask opens a backup or restore dialog bound to one static SDCardHolder shared by all
 * instances. isWorking is set when the dialog opens and cleared by onFinish, and back presses are
 * ignored in between.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.OpDialog;
import com.lenovo.leos.cloud.sync.row.common.SdcardBackupDialog;
import com.lenovo.leos.cloud.sync.row.common.SdcardRestoreDialog;
import com.lenovo.leos.cloud.sync.row.common.activity.sdcardHolder.SDCardHolder;
import com.lenovo.leos.cloud.sync.row.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.row.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.common.view.SDcardAppExpandableAdatper;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsCheckUtil;

import java.util.Date;

public abstract class OnekeyTaskActivity extends SingleTaskActivity implements
		OpDialog.OnTaskFinishListenner {

	/**
	 * Static, so every instance and the static isTaskRunning see the same task state.
	 */
	private final static SDCardHolder sdcardHolder = new SDCardHolder();

	protected ExpandableListView appList;
	protected TextView timeBar;
	protected String[] fileNames;
	protected SDcardAppExpandableAdatper appAdatper;
	protected LinearLayout bottomLayout;
	protected Button backupButton;
	protected Button comfirmButton;
	protected View listLayout;
	private int operationType;
	/**
	 * True from startTask until the dialog calls onFinish; while it is true, onBackPressed does
	 * nothing.
	 */
	private boolean isWorking = false;

	@Override
	public void onBackPressed() {
		if (!isWorking) {
			// Leaving clears the holder's task and refreshes the adapter's SD card availability
			// before the screen closes.
			sdcardHolder.clearTask();
			appAdatper.updateSDAvailable();
			super.onBackPressed();
		}
	}

	@Override
	public void onFinish() {
		isWorking = false;
	}

	/**
	 * Returns true only when the holder has a current status whose taskType equals type and whose
	 * taskStatus is 1; a null status gives false.
	 */
	public final static boolean isTaskRunning(int type) {
		boolean isRunning = false;
		TaskStatus status = sdcardHolder.getCurrentStatus();
		if (status != null) {
			if (status.taskType == type
					&& status.taskStatus == 1)
				isRunning = true;
		}
		return isRunning;
	}

	/*********************************** 生命周期 *************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_key_comfirm_restore_layout);
		if(isFromOutStart()){
			AppInitWork.getInstance(this).setUiRuning(true);
		}

		// The intent extra overrides the subclass default; OnekeyRestoreActivity sends 2.
		operationType = this.getIntent().getIntExtra("operationType",
				getOperationType());
		initMainTopBar();
		initLeftForMainTopBar();
		initRightForMainTopBar();
		showTopBarLeftButton();
		hiddenTopBarRightButton();
		initView();

		// Types 1 and 2 label the screen as backup or restore selection; any other type sets no
		// name.
		if (operationType == 1) {
			setActivityName("sdcardBackupSelect");
		} else if (operationType == 2) {
			setActivityName("sdcardRestoreSelect");
		}
		setBottomButtonText();
	}
	
	protected boolean isReselectStorage() {
		return false;
	}

	/**
	 * Prefers the "isFromOutStart" extra passed by the restore list. When that extra is absent or
	 * false, it falls back to the same action checks the list uses, and a null intent gives false.
	 */
	private boolean isFromOutStart() {
		boolean isFromOutStart = true;
		Intent intent = getIntent();
		if (intent != null) {
			isFromOutStart = intent.getBooleanExtra("isFromOutStart", false);
			if (!isFromOutStart) {
				String action = intent.getAction();
				if (action == null || (!action.startsWith("com.lenovo.BackupRestore") && !action.contains("SDCARD_ONEKEY") && !action.contains("CLOUD_ONEKEY"))) {
					isFromOutStart = false;
				} else {
					isFromOutStart = true;
				}
			}
		} else {
			isFromOutStart = false;
		}
		return isFromOutStart;
	}

	/******************************* title **************************************************/
	@Override
	protected void initLeftForMainTopBar() {
		_mainTopBar.setOnClickLeftListener(false, new View.OnClickListener() {
			public void onClick(View clickTarget) {
				// Unlike onBackPressed, this clears the holder's task without checking isWorking.
				OnekeyTaskActivity.this.finish();
				sdcardHolder.clearTask();
			}
		}, R.string.top_bar_left_button);
	}

	@Override
	protected void initRightForMainTopBar() {
	}

	/******************************** view组件初始 **************************************************/

	protected void initBottom() {
		bottomLayout.setVisibility(View.VISIBLE);
	}

	protected void initView() {
		// fileNames is filled first; startTask later hands it to the dialog.
		initFileNames();
		timeBar = (TextView) this.findViewById(R.id.time_bar);
		timeBar.setText(ApplicationUtil.getFormatDateTime(getTime()));

		backupButton = (Button) this.findViewById(R.id.backupButton);
		backupButton.setOnClickListener(confirmButtonListener);
		setBottomButtonText();
		listLayout = this.findViewById(R.id.list_layout);
		bottomLayout = (LinearLayout) this.findViewById(R.id.retrive_bottom);
		appList = (ExpandableListView) findViewById(R.id.app_list);
		// Both layouts start hidden; showListView reveals both, and initBottom reveals only the
		// bottom one.
		listLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);

		// The subclass loads the items here, after all views have been found.
		getAppList();
	}

	protected void setBottomButtonText() {
	}

	protected abstract int getOperationType();

	protected abstract void getAppList();

	protected abstract Date getTime();

	protected abstract void initFileNames();

	protected int getDialogTitleResId() {
		return R.string.regain_sdcard;
	}

	protected int getDialogFinishTitleResId() {
		return R.string.restroe_report;
	}

	protected int getCountOfAddTextResId() {
		return R.string.new_in_phone1;
	}

	protected int getFinishConfirmTextResId() {
		return R.string.confirm;
	}

	protected int getSdCardLocationResId() {
		return R.string.sdcard_location;
	}

	protected abstract void updateOperationMsg(TaskInfo taskInfo,
			TextView addText);

	/**
	 * Hook applied to every progress message the dialogs build; by default it returns the message
	 * unchanged.
	 */
	protected String buildMsg(String msg) {
		return msg;
	}

	protected abstract void initFinishedTitle();

	protected abstract String getReaperAction();

	/******************************** listenner **************************************************/
	protected View.OnClickListener confirmButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Backup (type 1) is refused while task type 2 runs, and any other type is refused
			// while type 1 runs; a refusal shows a toast and closes the screen.
			int type = OnekeyTaskActivity.this.operationType;
			if (type == 1) {
				if (OnekeyTaskActivity.isTaskRunning(2)) {
					Toast.makeText(
							OnekeyTaskActivity.this,
							getString(R.string.restoreTaskRunningPleaseWait),
							Toast.LENGTH_SHORT).show();
					OnekeyTaskActivity.this.finish();
					return;
				}
			} else {
				if (OnekeyTaskActivity.isTaskRunning(1)) {
					Toast.makeText(
							OnekeyTaskActivity.this,
							getString(R.string.backupTaskRunningPleaseWait),
							Toast.LENGTH_SHORT).show();
					OnekeyTaskActivity.this.finish();
					return;
				}
			}

			if (appAdatper.isItemSelected()) {
				// Flags at index 0, 1 and 2 become item codes 1, 2 and 3, joined by commas; for
				// example, true, false, true gives "1,3", and no flags give an empty string.
				boolean[] hasCheckeds = getAdapterChecked();
				sdcardHolder.setChecked(hasCheckeds);
				StringBuilder itemBuilder = new StringBuilder();
				if (hasCheckeds[0]) {
					itemBuilder.append(1).append(",");
				}
				if (hasCheckeds[1]) {
					// Code 2 is added only on restore screens that hold SMS write permission.
					// Without that permission the click ends with nothing started, and on other
					// screens index 1 adds no code.
					if (OnekeyTaskActivity.this instanceof RestoreConfirmActivity) {
						// 如果是短信恢复的时候，判断是否有写短信的权限，如果没有就退出
						if (SmsCheckUtil.isWriteSmsPermission(OnekeyTaskActivity.this)) {
							itemBuilder.append(2).append(",");
						}else {
							return;
						}
					}
				}
				if (hasCheckeds[2]) {
					itemBuilder.append(3).append(",");
				}
				String selectString = "";
				// With at least one code the builder ends in a comma, which substring drops, so
				// "1," becomes "1".
				if (itemBuilder.length() > 1)
					selectString = itemBuilder.substring(0,
							itemBuilder.length() - 1);

				reaperRecord(selectString);

				OperationEnableTimer.disableOperation();
				startTask(null, null);

			} else {
				Toast.makeText(
						OnekeyTaskActivity.this,
						OnekeyTaskActivity.this
								.getString(R.string.muti_choose_tip),
						Toast.LENGTH_LONG).show();
			}

		}

	};

	@Override
	protected void startTask(String realm, String lpsust) {
		appAdatper.updateSDAvailable();
		if (operationType == 1) {
			SdcardBackupDialog dialog = new SdcardBackupDialog(this, 0,
					sdcardHolder) {

				@Override
				protected int getFinishConfirmTextResId() {
					return OnekeyTaskActivity.this.getFinishConfirmTextResId();
				}

				@Override
				protected int getSdCardLocationResId() {
					return OnekeyTaskActivity.this.getSdCardLocationResId();
				}

				@Override
				protected String updateOperationMsg(TaskInfo taskInfo) {
					String msg = super.updateOperationMsg(taskInfo);
					return OnekeyTaskActivity.this.buildMsg(msg);
				}

			};

			dialog.setArguments(fileNames, getAdapterChecked(),
					appAdatper.getSelectedApp());
			dialog.setFinishListenner(OnekeyTaskActivity.this);
			dialog.show();
		} else {
			SdcardRestoreDialog dialog = new SdcardRestoreDialog(this, 0,
					sdcardHolder) {

				@Override
				protected int getFinishTitleResId() {
					return OnekeyTaskActivity.this.getDialogFinishTitleResId();
				}

				@Override
				protected int getTitleResId() {
					return OnekeyTaskActivity.this.getDialogTitleResId();
				}

				@Override
				protected int getCountOfAddTextResId() {
					return OnekeyTaskActivity.this.getCountOfAddTextResId();
				}

				@Override
				protected String updateOperationMsg(TaskInfo taskInfo) {
					String msg = super.updateOperationMsg(taskInfo);
					return OnekeyTaskActivity.this.buildMsg(msg);

				}

				@Override
				protected int getFinishConfirmTextResId() {
					return OnekeyTaskActivity.this.getFinishConfirmTextResId();
				}

			};
			dialog.setArguments(fileNames, getAdapterChecked(),
					appAdatper.getSelectedApp());
			dialog.setFinishListenner(OnekeyTaskActivity.this);
			dialog.show();
		}
		// Check state is cleared only after getAdapterChecked has been handed to the dialog.
		isWorking = true;
		appAdatper.clearCheckState();
	}

	protected void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private boolean[] getAdapterChecked() {
		return appAdatper.getHasChecked();
	}

	/***************************** 统计 **************************************************/
	private void reaperRecord(String selectString) {
		// Records the start with the user name in slot 1 and the item codes in slot 2, then sends
		// a PCMSDcard event with the subclass's action and -1 as label and value.
		ReaperUtil.trackUserAction("sdcardBackupStart", "sdcardBackupSelect");
		ReaperUtil.setParam(1, "userName",
				Utility.getUserName(OnekeyTaskActivity.this));
		ReaperUtil.setParam(2, "checkItems", selectString);
		ReaperUtil.trackEvent("PCMSDcard", getReaperAction(),
				String.valueOf(-1), -1);
	}

	/*******************************	view组件复用 **************************************************/

	protected void showListView() {
		listLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initSyncButton() {
	}

	@Override
	protected void initStatisticsData() {
	}

	@Override
	protected void refreshCloudData() {
	}

	@Override
	protected void showAccountName(String userName) {
	}

	@Override
	protected void setCustomContentView() {
	}
}
