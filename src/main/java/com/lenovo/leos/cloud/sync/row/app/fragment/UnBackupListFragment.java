/*
 * Backup page for group 1 that backs up the selected entries through the backup task holder, with
 * isBackup set to true. executeOperation enters the operating state and starts the task at once,
 * with no confirm step. ProgressListener callbacks refresh the list and individual rows. onFinish,
 * also used for the last bundle, refreshes the list, returns to normal state, and reloads
 * statistics and shows a summary dialog when at least one entry was added. When nothing was added,
 * it sends STATE_INTO_LOADING to the state listener only if result is 1.
 */
package com.lenovo.leos.cloud.sync.row.app.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.row.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.constants.SyncConstants;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.row.common.view.FinishDialog;

import java.util.List;

public class UnBackupListFragment extends BaseFragment implements ProgressListener {
	public UnBackupListFragment() {
		super();
		isBackup = true;
	}

	@Override
	protected int getGroupId() {
		return 1;
	}

	@Override
	protected AppTaskHolder getHolder() {
		return AppTaskHolder.getBackupTaskHolder();
	}
	@Override
	protected AppContext getAppContext(){
		return getHolder().getAppContext();
	}

	@Override
	protected void setBlankTips(TextView listBlankView) {
		listBlankView.setText(R.string.app_not_unbackup_message);
	}

	@Override
	protected void executeOperation(List<ListItem> selected) {
		intoOperatingState();
		// The operating state is entered before the task starts, so the UI is already in that
		// state when the first progress callbacks arrive.
		holder.startBackupTask(getActivity(), selected, this);
		update();
	}

	@Override
	public void onPageEntered() {
		super.onPageEntered();

		getAppContext().setCurrentGroup(1);

		TaskStatus status = holder.getCurrentStatus();
		// A status of 1 means a backup is still running; re-entry rejoins the operating state
		// unless mCurrentState is already 2.
		if (status.taskStatus == 1 && mCurrentState != 2) {
			intoOperatingState();
		}
	}

	@Override
	public void onProgress(int totalSize, int currentSize[],  Bundle data) {
		if (data != null) {
			String status = data.getString("item_status");
			if ("start".equals(status)) {
				update();
				updateButtonText();
			}
			if ("end".equals(status)) {
				// Unlike the delete pages, at end a visible page only notifies the listener and a
				// hidden page only refreshes itself.
				if (!isVisible()) {
					update();
					updateButtonText();
				} else {
					OnStateListener listener = getStateListener();
					if (listener != null) {
						listener.onFragmentUpdate();
					}
				}

			}
		}
	}

	@Override
	public void onTransferProgress(int totalSize, int[] currentSizeAndLeftCount, Bundle data) {
		final String pn = data.getString("item_id");
		// The row matching item_id shows the first array element out of 100, so {20, 5} draws 20
		// of 100.
		ListItemLayout.findAndUpdateProgress(mListView, pn, currentSizeAndLeftCount[0], 100);        

	}

	@Override
	public void intoNormalState() {
		super.intoNormalState();
		// A running task keeps the cancel bar visible after the return to normal state.
		if (holder.getCurrentStatus().taskStatus == 1) {
			mCancelLayout.setVisibility(View.VISIBLE);
			mOperationLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the summary from the success count line, a blank line, then either the no-traffic
	 * line when realFlow is 0 or the text SyncConstants.appendRealFluxMessage gives for flow and
	 * realFlow. For example, successCount 3 with realFlow 0 yields the count message, two newlines
	 * and the no-flow message; the listener is bound to the positive button.
	 */
	void showFinishCloadDialog(int successCount, int realFlow,int flow, final DialogInterface.OnClickListener listener) {
		Context context = getActivity();
		FinishDialog dialog = new FinishDialog(context);
		StringBuffer buffer = new StringBuffer();
		buffer.append(getString(R.string.app_cloud_backup_message, successCount));
		buffer.append("\n\n");
		if (realFlow == 0) {
			buffer.append(getString(R.string.app_cloud_no_flow_backup_message));
		} else {
			String message = SyncConstants.appendRealFluxMessage(context, "BACKUP_OPERATION", flow, realFlow);
			buffer.append(message);
		}

		dialog.setMessage(buffer.toString());
		dialog.setTitle(R.string.app_cloud_backup_title);
		dialog.setPositiveButton(R.string.exit_dialog_confirm, listener);
		dialog.show();

	}

	@Override
	protected void processLastBundle(Bundle value) {
		onFinish(value);
	}
	@Override
	public void onFinish(Bundle data) {
		// With a null bundle or no Activity, nothing changes, including the running flag.
		if (data != null && getActivity() != null) {
			setTaskRunning(false);
			// Both traffic values are read as long and cast to int when passed to the dialog.
			long flow = data.getLong("flow");
			long realFlow = data.getLong("realFlow");
			int successCount = data.getInt("countOfAdd");
			int result = data.getInt("result");
			if (result != 1) {
				trackUserActionFinish();
			}
			update();
			intoNormalState();
			// When onNetwordOrAuthErrorFinish returns true, the operation bar replaces any cancel
			// bar that intoNormalState left visible.
			boolean flag = onNetwordOrAuthErrorFinish(data);
			if (flag) {
				mCancelLayout.setVisibility(View.GONE);
				mOperationLayout.setVisibility(View.VISIBLE);
			}
			// With at least one entry added, statistics are reloaded and STATE_INTO_LOADING is
			// sent only when the user confirms the dialog. With none added, it is sent at once but
			// only if result is 1, so a result of 0 with no additions sends nothing.
			if (successCount > 0) {
				
		        StatisticsInfoDataSource sids = StatisticsInfoDataSource.getInstance(getActivity());
		        sids.reloadAppData();
		        
				showFinishCloadDialog(successCount, (int) realFlow, (int) flow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						OnStateListener listener = getStateListener();
						if (listener != null) {
							listener.onStateChanged(OnStateListener.STATE_INTO_LOADING);
						}
						dialog.dismiss();

					}
				});
			} else if (1 == result) {
				OnStateListener listener = getStateListener();
				if (listener != null) {
					listener.onStateChanged(OnStateListener.STATE_INTO_LOADING);
				}
			}
		}
	}
}
