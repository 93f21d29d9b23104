/*
 * Lists SD card backup sets found by an asynchronous scan and lets the user open one for restore
 * or delete it. onCreate refuses to start while task type 1 is running in OnekeyTaskActivity.
 * Otherwise it shows a loading view and calls initVersions, whose callback builds a new adapter
 * and takes dataList from it. Item clicks and the delete dialog both index dataList by list
 * position, so it must stay in step with the adapter. A background-task counter in ApplicationUtil
 * is raised on create and restart and lowered on stop, with sBackgroundTaskEnabled keeping each
 * raise paired with one lowering.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.Config;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.BackupLocationHelper;
import com.lenovo.leos.cloud.sync.row.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.row.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.row.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.row.common.view.OnekeyRestoreListAdapter;

import java.util.ArrayList;
import java.util.List;

public class OnekeyRestoreActivity extends SingleTaskActivity {
	private RelativeLayout noBackupLayout;
	private RelativeLayout progressLoadingLayout;
	private ListView versionList;
	private TextView titleText;
	private OnekeyRestoreListAdapter adapter;
	private Context mContext;
	/**
	 * Backup entries shown in the list; it is replaced by the adapter's list after each scan, and
	 * positions from the click callbacks index into it.
	 */
	private List<Object> dataList = new ArrayList<Object>();
	// //////////////////////////////////删除用
	private Dialog deleteDialog;
	/**
	 * Position of the entry chosen by a long click, kept until the delete dialog's positive button
	 * acts on it.
	 */
	private int list_position;
	/**
	 * Entry the delete task works on; it is set on the UI thread before BackupHistoryDeleteTask
	 * runs and read by deleteHistory in the background.
	 */
	Object waitForDeleteObject = null;
	/**
	 * True while this screen holds one count in ApplicationUtil's background-task counter; every
	 * increase and decrease checks it so they stay paired.
	 */
	private boolean sBackgroundTaskEnabled = false;
	@Override
	protected void onStop() {
		// Lowers the counter only if this screen raised it, so repeated stops do not drive it down
		// twice.
		if (sBackgroundTaskEnabled) {
			sBackgroundTaskEnabled = false;
			ApplicationUtil.decreaseBackgroundTask(this);
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from the stopped state takes back the count that onStop released.
		if (!sBackgroundTaskEnabled) {
			sBackgroundTaskEnabled = true;
			ApplicationUtil.increaseBackgroundTask();
		}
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

	/******************* 流程 ******************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Raises the count only when this screen does not already hold it.
		if (!sBackgroundTaskEnabled) {
			sBackgroundTaskEnabled = true;
			ApplicationUtil.increaseBackgroundTask();
		}
		// Task type 1 is the one whose toast reports a running backup; while it runs, the screen
		// closes before any layout is set.
		if (OnekeyTaskActivity.isTaskRunning(1)) {
			Toast.makeText(this, getString(R.string.backupTaskRunningPleaseWait), Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			// Screens started by an outside action tell AppInitWork that the UI is running.
			if (isFromOutStart()) {
				AppInitWork.getInstance(this).setUiRuning(true);
			}
			setContentView(R.layout.onekey_backup_layout);
			initMainTopBar();
			showTopBarLeftButton();
			hiddenTopBarRightButton();
			versionList = (ListView) findViewById(R.id.version_list);
			versionList.setOnItemClickListener(listener);
			versionList.setOnItemLongClickListener(longClickListener);
			noBackupLayout = (RelativeLayout) findViewById(R.id.no_backup_layout);
			titleText = (TextView) findViewById(R.id.backup_title_bar);
			progressLoadingLayout = (RelativeLayout) findViewById(R.id.progress_loading);
			/** 删除历史 */
			deleteDialog = Dialogs.createDeleteListItemDialog(this,
					onDialogClickedListener);
			// The location button stays hidden until findBackupLocation reports two or more
			// locations.
			_mainTopBar.unvisibilityRightButton();
			// The loading view is shown and the list hidden until the scan callback in
			// initVersions decides which view to show.
			progressLoadingLayout.setVisibility(View.VISIBLE);
			versionList.setVisibility(View.GONE);
			initVersions();
		}
	}
	
	/**
	 * 是不是由外部启动的
	 */
	private boolean isFromOutStart(){
		// Returns true when the launching intent's action starts with "com.lenovo.BackupRestore"
		// or contains "SDCARD_ONEKEY" or "CLOUD_ONEKEY"; a null intent or null action gives false.
		boolean isFromOutStart = false;
		Intent intent = getIntent();
		if(intent != null){
			String action = intent.getAction();
			if(action != null && (action.startsWith("com.lenovo.BackupRestore") || action.contains("SDCARD_ONEKEY") || action.contains("CLOUD_ONEKEY"))){
				isFromOutStart = true;
			}
		}
		return isFromOutStart;
	}

	@Override
	protected void initMainTopBarTitle() {
		_mainTopBar.setTitle(R.string.onekey_regain_title);
	}

	@Override
	protected void initLeftForMainTopBar() {
		_mainTopBar.setOnClickLeftListener(false, new View.OnClickListener() {
			public void onClick(View clickTarget) {
				OnekeyRestoreActivity.this.finish();
			}
		}, R.string.top_bar_left_button);
	}

	@Override
	protected void initRightForMainTopBar() {
		_mainTopBar.setRightButtonBackground();
		_mainTopBar.setOnClickRightListener(false, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passing true asks BackupLocationHelper to let the user pick a location again.
				findBackupLocation(true);
			}
		}, R.string.sdcard_backup_location);
		_mainTopBar.unvisibilityRightButton();
	}

	/**
	 * Runs BackupLocationHelper and reacts on the UI thread to the number of locations it reports:
	 * a null count does nothing, fewer than two hides the location button, and two or more shows
	 * it and rescans the backups through initVersions.
	 */
	private void findBackupLocation(boolean reSelect) {
		BackupLocationHelper locationHelper = new BackupLocationHelper(mContext, false, 
				new BackupLocationHelper.BackupLocationChangeListener() {
			@Override
			public void onChange(final Integer locationCount) {
				if (locationCount != null) {
					ThreadUtil.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(locationCount < 2) {
								_mainTopBar.unvisibilityRightButton();
							} else {
								_mainTopBar.visibilityRightButton();
								initVersions();
							}
						}
					});
				} 
			}
		});
		locationHelper.findBackupLocation(this, reSelect);
	}

	// 读取SD卡的导入文件
	private void initVersions() {
		// Scan results arrive on another thread, so every view change is posted with
		// ThreadUtil.runOnUiThread. A null or empty result shows the no-backup layout with the
		// backup_first title. Otherwise a fresh adapter is built over the messages, and dataList
		// is taken from it so list positions match dataList indexes.
		SDCardBackupUtil.scanAndGetImportFile(this,
				new FileReadFinishMessage.FileVisitor() {
					@Override
					public boolean onfinish(
							final List<FileReadFinishMessage> messages) {
						ThreadUtil.runOnUiThread(new Runnable() {
							public void run() {
								if (messages == null || messages.isEmpty()) {
									progressLoadingLayout
											.setVisibility(View.GONE);
									versionList.setVisibility(View.GONE);
									noBackupLayout
											.setVisibility(View.VISIBLE);
									titleText.setText(R.string.backup_first);
								} else {
									dataList.clear();
									progressLoadingLayout
											.setVisibility(View.GONE);
									versionList.setVisibility(View.VISIBLE);
									titleText.setText(R.string.select_version);
									adapter = new OnekeyRestoreListAdapter(
											messages, OnekeyRestoreActivity.this,
											versionList, noBackupLayout,
											titleText);
									versionList.setAdapter(adapter);
									dataList = adapter.getDataList();
									noBackupLayout.setVisibility(View.GONE);
								}
							}
						});
						return false;
					}
				});
	}
	
	/**
	 * Hook for the confirm screen opened on an item click; OnekeyRestoreOutsideActivity returns a
	 * different class.
	 */
	protected Class<? extends RestoreConfirmActivity> getRestoreConfirmActivityClass() {
		return RestoreConfirmActivity.class;
	}
	
	/********************** listener **********************/
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				                  long id) {
			// OperationEnableTimer gates taps: a tap that gets through calls
			// disableOperation(200L) at the end, so isEnable rejects quick repeats.
			if (OperationEnableTimer.isEnable()) {
				if (OnekeyTaskActivity.isTaskRunning(1)) {
					Toast.makeText(
							OnekeyRestoreActivity.this,
							getString(R.string.backupTaskRunningPleaseWait),
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(OnekeyRestoreActivity.this,
							getRestoreConfirmActivityClass());
					//将是否从外部启动传递进入子intent
					intent.putExtra("isFromOutStart", isFromOutStart());
					Object data = dataList.get(position);
					if (data instanceof FileReadFinishMessage) {
						// When call logs are disabled, a backup whose only content is call logs is
						// not restored. For example, counts of calllog 5, app 0, contact 0 and sms
						// 0 show the no_calllog_moduel toast and return before the timer is
						// disabled.
						if(!Config.isCalllogEnabled()){
							FileReadFinishMessage message = (FileReadFinishMessage) data;
							int calllogCount = getCountFromSdData(message.getCalllogCount());
							int appCount = getCountFromSdData(message.getAppCount());
							int contactCount = getCountFromSdData(message.getContactCount());
							int smsCount = getCountFromSdData(message.getSMSCount());
							if(calllogCount > 0 && appCount == 0 && contactCount == 0 && smsCount == 0){
								Toast.makeText(mContext, getString(R.string.no_calllog_moduel), Toast.LENGTH_SHORT).show();
								return ;
							}
						}
						intent.putExtra("itemMessage", (FileReadFinishMessage) dataList.get(position));
						// Operation type 2 sends OnekeyTaskActivity down its restore branch,
						// because any type other than 1 opens SdcardRestoreDialog.
						intent.putExtra("operationType", 2);
						startActivityForResult(intent, 0);
					}
					OperationEnableTimer.disableOperation(200L);
				}
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				                             int position, long id) {
			// The click is consumed only when the timer allows it; otherwise returning false
			// leaves the event to the list's normal handling.
			boolean consumed = false;
			if (OperationEnableTimer.isEnable()) {
				Object data = dataList.get(position);
				if (data instanceof FileReadFinishMessage) {
					list_position = position;
					deleteDialog.show();
				}
				OperationEnableTimer.disableOperation(200L);
				consumed = true;
			}
			return consumed;
		}
	};
	
	private DialogInterface.OnClickListener onDialogClickedListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button deletes: the entry is taken from dataList, removed from the
			// adapter at once, and its files are deleted by BackupHistoryDeleteTask off the UI
			// thread. The dialog is dismissed whichever button is pressed.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				waitForDeleteObject = dataList.get(list_position);
				if (list_position >= 0) {
					adapter.removeItem(list_position, false);
					new BackupHistoryDeleteTask().execute();
				}
				if (dataList.size() == 0) {
					adapter.showNoDataView();
					adapter.notifyDataSetChanged();
				}
			}
			deleteDialog.dismiss();
		}
	};
	
	/**
	 * Runs deleteHistory in doInBackground, then on the UI thread shows the adapter's no-data view
	 * when dataList is empty, or refreshes the list otherwise.
	 */
	class BackupHistoryDeleteTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			deleteHistory();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dataList.size() == 0) {
				adapter.showNoDataView();
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void setCustomContentView() {
	}
	
	@Override
	protected void showAccountName(String userName) {
	}
	
	/**
	 * Parses a count string from the backup data; anything Integer.parseInt rejects, including
	 * null, counts as 0, so "12" gives 12 and "abc" gives 0.
	 */
	private int getCountFromSdData(String data) {
		int count = 0;
		try {
			count = Integer.parseInt(data);
		} catch (Exception e) {
		}
		return count;
	}
	
	/**
	 * Deletes each of the entry's four backup files whose name is not null, then drops the entry
	 * from dataList; it does nothing when no entry is waiting.
	 */
	private void deleteHistory() {
		if (waitForDeleteObject != null) {
			String smsFilename = ((FileReadFinishMessage) waitForDeleteObject)
					.getSMSFileName();
			String diallogFilename = ((FileReadFinishMessage) waitForDeleteObject)
					.getCalllogFileName();
			String contactFilename = ((FileReadFinishMessage) waitForDeleteObject)
					.getContactFileName();
			String appFilename = ((FileReadFinishMessage) waitForDeleteObject)
					.getAppFileName();
			if (smsFilename != null) {
				SDCardBackupUtil.deleteFile(smsFilename);
			}
			if (diallogFilename != null) {
				SDCardBackupUtil.deleteFile(diallogFilename);
			}
			if (contactFilename != null) {
				SDCardBackupUtil.deleteFile(contactFilename);
			}
			if (appFilename != null) {
				SDCardBackupUtil.deleteFile(appFilename);
			}
			dataList.remove(waitForDeleteObject);
		}
	}

}
