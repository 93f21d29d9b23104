/*
 * Runs the screen that starts backups to, and restores from, external card storage. Its two main
 * buttons send messages to syncSelectHandler, which checks the stored backup location and opens a
 * backup or restore activity unless the opposite operation is running. When the selector dialog is
 * confirmed, the chosen items are stored in a static OnekeyTaskManager, the matching progress bars
 * are shown, and the tasks start; TaskProgressListener sends progress and completion back to that
 * manager. Because the manager is static it outlives any one instance, so onCreate and onResume
 * re-attach the current activity, and onResume redraws the progress or result drawer from the
 * manager's step.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.common.view.v4.MainButton;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.OnekeyTaskManager;
import com.lenovo.leos.cloud.sync.row.common.compnent.SyncButton;
import com.lenovo.leos.cloud.sync.row.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.row.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.common.view.OneKeySlidingDrawer;
import com.lenovo.leos.cloud.sync.row.common.view.OnekeyFinishedView;
import com.lenovo.leos.cloud.sync.row.common.view.OnekeyProgressView;
import com.lenovo.leos.cloud.sync.row.common.view.OnekeySelectorDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public class NewOneKeyActivity extends SingleTaskActivity {
	/**
	 * Dialog id passed to showDialog and dismissDialog and recognized in onCreateDialog; any other
	 * id falls through to the superclass.
	 */
	private static final int DIALOG_TASK_SELECT = 100;
	// 在UI线程中记录当前 同步状态 等信息
	private static OnekeyTaskManager runningKeeper = new OnekeyTaskManager(
			new OnekeyTaskManager.NetBuilder());

	/**
	 * Created by onCreateDialog on the first showDialog call and null until then, which
	 * showSelectDialog and hideSelectDialog both check.
	 */
	private OnekeySelectorDialog selectDialog = null;
	private Button comfirmButton, cancelButton;

	private OnekeyFinishedView onekeyFinishedView;
	private OnekeyProgressView onekeyProgressView;
	private OneKeySlidingDrawer popupSlidingDrawer;
	private TextView newContact, newDial, newSMS, finishedTitle;

	// 设置备份文件名
	private String[] fileNames = new String[] { "0", "0", "0" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.new_onekey_layout);
		this.initMainTopBar();
		this.initDrawerView();
		this.showTopBarLeftButton();
		this.hiddenTopBarRightButton();
		this.initSyncButton();
		// Binds this instance to the shared static manager so that its callbacks reach the screen
		// now showing.
		runningKeeper.setActivity(this);
		setActivityName("sdcardMain");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-bound on every resume because the static manager may still hold an earlier instance.
		// Step 1 redraws the progress drawer and step 3 the result report; any other step leaves
		// the layout as it is.
		runningKeeper.setActivity(this);

		switch (runningKeeper.getStep()) {
		case 1:
			resetUIOnTaskRunning();
			break;
		case 3:
			resetUIAfterFinish();
			break;
		}
	}

	// 3个模块结果报告
	private void initDrawerView() {
		popupSlidingDrawer = new OneKeySlidingDrawer(this, R.id.onekey_drawer,
				R.id.one_key_drawer);
		onekeyFinishedView = (OnekeyFinishedView) popupSlidingDrawer
				.getContentAfterView();
		onekeyProgressView = (OnekeyProgressView) popupSlidingDrawer
				.getContentProgressView();

		// FinishedView
		comfirmButton = (Button) onekeyFinishedView
				.findViewById(R.id.finished_comfirm_button);
		comfirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses the report: clears the bars, closes the drawer and hides every row, so
				// the next run shows only the rows its own selection turns on. It then restores
				// the top-bar background that showProgress and showFinishDialog hide.
				onekeyProgressView.clearProgress();
				popupSlidingDrawer.close();

				onekeyFinishedView.invisibleAll();
				onekeyProgressView.invisibleAll();

				_mainTopBar.visibileBgSmooth();
			}
		});

		finishedTitle = (TextView) onekeyFinishedView
				.findViewById(R.id.finished_title);

		// DrawView
		cancelButton = (Button) onekeyProgressView
				.findViewById(R.id.one_key_cancel_button);
		cancelButton.setOnClickListener(cancelListener);

		// TextView
		newContact = (TextView) findViewById(R.id.new_contact);
		newDial = (TextView) findViewById(R.id.new_dial);
		newSMS = (TextView) findViewById(R.id.new_message);
	}

	@Override
	protected void initSyncButton() {
		MainButton backupBtn = this.fillSyncButton(this,
				R.id.backupOnekeyBtn, new SyncButton.Field(R.drawable.item_onekey_backup,
						R.string.backup_sdcard, R.string.backup_onekey_desc2));
		// Both buttons pass clicks to syncSelectHandler, which tells them apart by comparing
		// msg.what with the button ids.
		backupBtn.setHandler(syncSelectHandler, "sdcard");

		MainButton restoreBtn = this.fillSyncButton(this,
				R.id.restoreOnekeyBtn, new SyncButton.Field(R.drawable.item_onekey_regain,
						R.string.regain_sdcard, R.string.regain_onekey_desc2));
		restoreBtn.setHandler(syncSelectHandler, "sdcard");
	}

	/***
	 * 日常备份恢复页面，备份到sdcard或从sdcard恢复的监听
	 */
	private Handler syncSelectHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The storage check runs before either action. The stored location, possibly null, is
			// applied as the root. If the resolved root no longer starts with that stored path,
			// the setting is removed. A FileNotFoundException from the lookup shows the no-card
			// toast and starts nothing.
			try {
				// 判断该用户是否已经使用过新sdcard的备份地址。
				String lps = SettingTools.readString(NewOneKeyActivity.this,
						"sdcard_backup_location", null);
				SDCardBackupUtil.setRootPath(lps);
				File lpsr = SDCardBackupUtil.getFileRootRetry();
				String realLps = lpsr.getAbsolutePath();
				if (lps != null && !realLps.startsWith(lps)) {
					// 移除不正确的sdcard地址。
					SettingTools.remove(NewOneKeyActivity.this,
							"sdcard_backup_location");
				}
			} catch (FileNotFoundException e2) {
				Toasts.toast(NewOneKeyActivity.this, R.string.no_sdcard);
				return;
			}
			Intent intent = new Intent();
			// 备份按钮
			if (msg.what == R.id.backupOnekeyBtn) {
				// Backup is refused while an operation of type 2 is running, the type the restore
				// branch sends, so the two never start over each other.
				if (OnekeyTaskActivity
						.isTaskRunning(2)) {
					// 恢复任务正在执行的时候不要执行备份。
					Toast.makeText(
							NewOneKeyActivity.this,
							NewOneKeyActivity.this
									.getString(R.string.restoreTaskRunningPleaseWait),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// 用于ReaperUtil中埋点
				ReaperUtil
						.trackUserAction(
								"sdcardBackupBtn",
								"sdcardMain");
				// 备份
				intent.putExtra("operationType",
						1);
				intent.setClass(NewOneKeyActivity.this,
						OnekeyBackupActivity.class);

			} else if (msg.what == R.id.restoreOnekeyBtn) {
				// Restore is refused while a type 1 operation, the backup type, is running.
				if (OnekeyTaskActivity
						.isTaskRunning(1)) {
					// 备份任务正在执行的时候不要执行恢复。
					Toast.makeText(
							NewOneKeyActivity.this,
							NewOneKeyActivity.this
									.getString(R.string.backupTaskRunningPleaseWait),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// 用于ReaperUtil中埋点
				ReaperUtil
						.trackUserAction(
								"sdcardRestoreBtn",
								"sdcardMain");
				// 恢复
				intent.putExtra("operationType",
						2);
				intent.setClass(NewOneKeyActivity.this,
						OnekeyRestoreActivity.class);
			}

			startActivity(intent);

		}
	};

	/**
	 * 弹出选择Dialog
	 */

	public void showSelectDialog() {
		try {
			// onCreateDialog runs only on the first showDialog for an id, so a dialog kept from
			// earlier is re-initialized from the manager before it is shown again. Any exception
			// is printed and swallowed.
			if (selectDialog != null) {
				runningKeeper.initSelectDialog(selectDialog);
			}
			this.showDialog(DIALOG_TASK_SELECT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 启动备份或恢复任务
	 */
	@Override
	protected void startTask(String pin, String passwd) {
		String tmp = "";
		// Available space below 500, in whatever unit ExternalStorage reports, blocks the start;
		// tmp only flags that case. pin and passwd are not read here.
		if (ExternalStorage.getStorageAvailableSpace() < 500)
			tmp = "<<";

		// 检测到空间不足时,提醒无法一键备份
		if (tmp.length() != 0) {
			Toast.makeText(this, this.getString(R.string.cannot_sdcard_backup),
					Toast.LENGTH_SHORT).show();

		} else {
			// The left button stays hidden while tasks run; initFinshBar shows it again once the
			// report is drawn.
			this.hiddenTopBarLeftButton();
			onekeyProgressView.initTitle(runningKeeper.operationType);
			showProgress();
			runningKeeper.startTasks(this, fileNames);
		}
	}

	/**
	 * 选择框确认后，记录所选项并启动任务
	 */

	private OnekeySelectorDialog.OnCheckClickListener selectListener = new OnekeySelectorDialog.OnCheckClickListener() {

		@Override
		public void onCheckClick(boolean[] hasCheckeds) {
			hideSelectDialog();

			runningKeeper.setChecked(hasCheckeds);

			// Builds the item list for tracking; for example, the flags {true, false, true} append
			// "1," and then "3,", giving "1,3,".
			StringBuilder itemBuilder = new StringBuilder();

			if (hasCheckeds[0]) {
				itemBuilder.append(1).append(",");
			}
			if (hasCheckeds[1]) {
				itemBuilder.append(2).append(",");
			}
			if (hasCheckeds[2]) {
				itemBuilder.append(3).append(",");
			}

			String selectString = "";
			// Each appended item adds two characters, so any selection passes this test. "1,3," is
			// trimmed to "1,3", and no selection leaves an empty string.
			if (itemBuilder.length() > 1) {
				selectString = itemBuilder
						.substring(0, itemBuilder.length() - 1);
			}
			ReaperUtil.setParam(1, "userName", Utility
					.getUserName(NewOneKeyActivity.this));
			ReaperUtil.setParam(2, "checkItems", selectString);
			ReaperUtil.trackEvent("PCMSDcard", "SDB", String
					.valueOf(-1), -1);

			// All bars and rows are hidden first so that only the newly chosen ones become
			// visible.
			onekeyFinishedView.invisibleAll();
			onekeyProgressView.invisibleAll();

			// 根据选择框显示对应的进度条
			setVisibilityOfProgress(hasCheckeds);
			// 记录点击的时间，不能连续点击
			OperationEnableTimer.disableOperation();
			// 启动任务
			startTask(null, null);

		}

	};

	private View.OnClickListener cancelListener = new View.OnClickListener() {

		public void onClick(View v) {
			// The loading dialog stays up until resetUIAfterFinish hides it once the manager
			// reports step 3.
			showLoadingDialog(R.string.cancel_dialog_text);
			runningKeeper.cancel();

			onekeyProgressView.invisibleAll();
			onekeyFinishedView.invisibleAll();
			if (onekeyFinishedView != null) {
				onekeyFinishedView.invisibleAll();
			}
			// The drawer and top-bar buttons are restored at once, without waiting for the cancel
			// to complete.
			popupSlidingDrawer.closeProgress();
			_mainTopBar.showButtons();
			_mainTopBar.unvisibilityRightButton();

			_mainTopBar.visibileBgSmooth();
		}
	};

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog;
		// 选择对话框
		if (id == DIALOG_TASK_SELECT) {
			// The listener and the manager's state are attached here at creation; later shows
			// reuse this same instance.
			selectDialog = createSelectorDialog();
			dialog = selectDialog;
		} else {
			dialog = super.onCreateDialog(id, bundle);
		}
		return dialog;
	}

	public void hideSelectDialog() {
		// Any exception from dismissing is swallowed, and a dialog that was never created is
		// skipped by the null check.
		try {
			if (selectDialog != null && selectDialog.isShowing()) {
				dismissDialog(DIALOG_TASK_SELECT);
			}
		} catch (Exception e) {
		}
	}

	private OnekeySelectorDialog createSelectorDialog() {
		OnekeySelectorDialog dialog = new OnekeySelectorDialog(
				NewOneKeyActivity.this, null);
		dialog.setOnButtonClickListener(selectListener);
		runningKeeper.initSelectDialog(dialog);

		return dialog;
	}

	private void setVisibilityOfProgress(boolean[] hasCheckeds) {
		// Each true flag shows one bar: index 0 contacts, 1 SMS, 2 call log. The array must hold
		// at least three entries.
		if (hasCheckeds[0]) {
			onekeyProgressView.visibleContactProgress();
		}

		if (hasCheckeds[1]) {
			onekeyProgressView.visibleSMSProgress();
		}

		if (hasCheckeds[2]) {
			onekeyProgressView.visibleDialProgress();
		}
	}

	public void resetUIOnTaskRunning() {
		// 判断在最顶处的Activity
		if (this.isStackTop() && runningKeeper.getStep() == 1) {
			showProgress();
		}

	}

	@Override
	public void resetUIAfterFinish() {
		// Same guard for step 3. reset runs only inside it, so a skipped call leaves the manager's
		// result in place for a later onResume to draw.
		if (this.isStackTop() && runningKeeper.getStep() == 3) {
			this.hideLoadingDialog();
			// hide progress
			if (runningKeeper.hasCancelledTask()) {
				onekeyProgressView.clearProgress();
				onekeyProgressView.invisibleAll();
				onekeyFinishedView.invisibleAll();
			} else {
				initFinishedTitle(runningKeeper.getOperationType());
				showFinishDialog();
				initTaskResultMessage();
				initFinshBar();
			}
			runningKeeper.reset();
		}
	}

	private void initTaskResultMessage() {
		// Task info is read by index: 0 fills the contact line, 1 the SMS line and 2 the call-log
		// line. A line changes only if its item was checked, and a result code with no branch
		// leaves its text as it was.
		TaskInfo contactTaskInfo = this.runningKeeper
				.getTaskInfo(0);

		TaskInfo smsTaskInfo = this.runningKeeper
				.getTaskInfo(1);

		TaskInfo calllogTaskInfo = this.runningKeeper
				.getTaskInfo(2);

		if (contactTaskInfo.checked) {
			if (contactTaskInfo.result == 0) {
				// Operation type 1 appends the bare added count, so 5 contacts gives the
				// new_contact_in_sdcard text followed by 5. Other types describe both adds and
				// updates through buildMessage.
				if (runningKeeper.getOperationType() == 1) {
					newContact.setText(getResources().getString(
							R.string.new_contact_in_sdcard)
							+ contactTaskInfo.countOfAdd);
				} else {
					initContactFinishedMessage(contactTaskInfo.countOfAdd,
							contactTaskInfo.countOfUpdate);
				}
			} else if (contactTaskInfo.result == 7) {
				newContact.setText(R.string.file_not_exist);
			} else if (contactTaskInfo.result == 110) {
				newContact.setText(getResources().getString(
						R.string.contact_text)
						+ getResources().getString(R.string.no_data_exist));
			}
		}

		if (smsTaskInfo.checked) {
			if (smsTaskInfo.result == 0) {
				if (runningKeeper.getOperationType() == 1) {
					newSMS.setText(getResources().getString(
							R.string.new_sms_in_sdcard)
							+ smsTaskInfo.countOfAdd);
				} else {
					// SMS uses only countOfAdd for this type; zero picks the no-change text.
					if (smsTaskInfo.countOfAdd == 0) {
						newSMS.setText(R.string.no_change_sms);
					} else {
						newSMS.setText(getResources().getString(
								R.string.new_sms_in_phone)
								+ smsTaskInfo.countOfAdd);
					}
				}
			} else if (smsTaskInfo.result == 7) {
				newSMS.setText(R.string.file_not_exist);
			} else if (smsTaskInfo.result == 110) {
				newSMS.setText(getResources().getString(R.string.sms_text)
						+ getResources().getString(R.string.no_data_exist));
			}
		}

		if (calllogTaskInfo.checked) {
			// The call-log line also handles result codes 2 and 1, which the other two lines leave
			// unchanged.
			if (calllogTaskInfo.result == 0) {
				if (runningKeeper.getOperationType() == 1) {
					newDial.setText(getResources().getString(
							R.string.new_calllog_in_sdcard)
							+ calllogTaskInfo.countOfAdd);
				} else {
					newDial.setText(buildMessage(R.string.head_calllog,
							calllogTaskInfo.countOfAdd,
							calllogTaskInfo.countOfUpdate));
				}
			} else if (calllogTaskInfo.result == 2) {
				newDial.setText(R.string.unknown_exception);
			} else if (calllogTaskInfo.result == 7) {
				newDial.setText(R.string.file_not_exist);
			} else if (calllogTaskInfo.result == 1) {
				newDial.setText(R.string.photo_finish_dialog_cancel);
			} else if (calllogTaskInfo.result == 110) {
				newDial.setText(getResources().getString(
						R.string.calllog_text)
						+ getResources().getString(R.string.no_data_exist));
			}
		}
	}

	private void initFinishedTitle(int operationType) {
		// Type 1 gets the finish title; every other type gets the restore report title.
		if (operationType == 1) {
			finishedTitle.setText(R.string.photo_finish_title);
		} else {
			finishedTitle.setText(R.string.restroe_report);
		}
	}

	private void initFinshBar() {
		this.showTopBarLeftButton();

		// Rows appear only when no task was cancelled, in the order contact, call log, SMS.
		if (!this.runningKeeper.hasCancelledTask()) {

			if (runningKeeper.isTaskChecked(0)) {
				onekeyFinishedView.visibleContactRow();
			}

			if (runningKeeper.isTaskChecked(2)) {
				onekeyFinishedView.visibleDialRow();
			}

			if (runningKeeper.isTaskChecked(1)) {
				onekeyFinishedView.visibleSMSRow();
			}

		}

	}
	
	private String buildMessage(int messageRes, int addCount,
			int updateCount) {
		String modelName = getString(messageRes);
		// 英文环境下转为小写并去掉末尾的s
		if (Utility.isEnglish(getResources()) && !"SMS".equals( modelName)) {
			modelName = modelName.toLowerCase(Locale.ENGLISH);
			if (modelName.endsWith("s")) {
				modelName = modelName.substring(0, modelName.length() - 1);
			}
		}

		String message = "";
		// Both counts zero picks the no-change text. Otherwise each non-zero count gets its own
		// fragment, and the comma goes in only when both fragments exist. For example, addCount 3
		// and updateCount 0 give the new_in_phone1 fragment for 3, an empty separator and an empty
		// update part, all passed into in_phone.
		if (addCount == 0 && updateCount == 0) {
			message = this.getString(R.string.no_change_in_phone, modelName);
		} else {
			String modelNameStr = modelName;
			String addCountStr = "";
			String changeModelKeywords = "";
			String updateCountStr = "";
			if (addCount != 0) {
				addCountStr = this.getString(R.string.new_in_phone1, addCount,
						modelNameStr);
			}
			if (updateCount != 0) {
				updateCountStr = this.getString(R.string.changed_in_phone1,
						updateCount, modelNameStr);
			}
			if (!TextUtils.isEmpty(addCountStr)
					&& !TextUtils.isEmpty(updateCountStr)) {
				changeModelKeywords = ", ";
			}
			message = this.getString(R.string.in_phone, modelNameStr,
					addCountStr, changeModelKeywords, updateCountStr);

		}
		return message;
	}

	// 初始化联系人界面提示的信息
	private void initContactFinishedMessage(int addCount, int updateCount) {
		newContact.setText(buildMessage(R.string.head_contact, addCount,
				updateCount));
	}

	private void initSMSFinishedMessage(int addCount, int updateCount) {
		newSMS
				.setText(buildMessage(R.string.head_sms, addCount, updateCount));
	}

	public void changeProgress(int type, int progres) {
		// The type selects the bar: 0 contacts, 1 SMS, 2 call log. Other values are ignored.
		switch (type) {
		case 0:
			onekeyProgressView.setContactProgressing(progres);
			break;

		case 1:
			onekeyProgressView.setSMSProgressing(progres);
			break;

		case 2:
			onekeyProgressView.setDialProgressing(progres);
			break;
		}
	}

	// 把NewOneKeyActivity中监听的进度传到runningKeeper中保存
	public class TaskProgressListener implements ProgressListener {
		/**
		 * Index of the task this listener reports for, passed unchanged to the manager on every
		 * callback.
		 */
		private int taskId;

		public TaskProgressListener(int taskId) {
			this.taskId = taskId;
		}

		@Override
		public void onProgress(int progres, int[] progresers, Bundle bundle) {
			// Only the first element of progresers is stored, so the array must not be empty; the
			// progres argument is not read.
			runningKeeper.setTaskProgress(taskId, progresers[0]);
		}

		@Override
		public void onTransferProgress(int block, int[] blocker, Bundle bundle) {
			// NOT USED
		}

		@Override
		public void onFinish(Bundle bundle) {
			// Completion and its bundle go to the manager under this task's index.
			runningKeeper.taskFinish(taskId, bundle);
		}
	}

	public void showProgress() {
		// The top-bar background is hidden while the drawer shows; the confirm and cancel handlers
		// restore it.
		_mainTopBar.unvisibilityBgSmooth();
		popupSlidingDrawer.progress();
		popupSlidingDrawer.show();
	}

	
	public void showFinishDialog() {
		_mainTopBar.unvisibilityBgSmooth();
		popupSlidingDrawer.finished();
		popupSlidingDrawer.show();
	}

	public void invisibleSlideView() {
		onekeyProgressView.invisibleAll();
		onekeyFinishedView.invisibleAll();
	}

	private Handler updateVersionHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 2 shows the network dialog; other codes do nothing.
			switch (msg.what) {
			// 设置网络
			case 2:
				Utility.getNetDialog(NewOneKeyActivity.this).show();
				break;
			}
		}
	};

	@Override
	protected void initStatisticsData() {

	}

	@Override
	protected void refreshCloudData() {

	}

	@Override
	protected void showAccountName(String name) {

	}

	@Override
	protected void setCustomContentView() {

	}

	@Override
	protected void initMainTopBarTitle() {
		// Uses the third title, so the array must hold at least three entries.
		String[] titles = getResources().getStringArray(R.array.box_item_titles);
		this._mainTopBar.setTitle(titles[2]);
	}

	@Override
	protected void initRightForMainTopBar() {
		// The right button gets a background and empty text. Like initLeftForMainTopBar, this also
		// installs a left listener that finishes the activity.
		this._mainTopBar
				.setRightButtonBackground(R.drawable.main_top_bar_right_button_bg);
		this._mainTopBar.setRightButtonText("");
		this._mainTopBar.setOnClickLeftListener(true,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				}, R.string.top_bar_left_button);
	}

	@Override
	protected void initLeftForMainTopBar() {
		this._mainTopBar.setOnClickLeftListener(true,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				}, R.string.top_bar_left_button);
	}

}
