/*
 * Drives the regain page's group 6 list. executeOperation starts a restore task through the
 * holder, tagged "APP_DATA_BACKUP_MOD", with this fragment as the ProgressListener, and switches
 * the page into its operating state. The task then reports back: onProgress refreshes the list and
 * button when an item starts or ends, onTransferProgress moves one item's progress bar, and
 * onFinish resets the page, shows a result toast and notifies the state listener.
 * processLastBundle hands its bundle to onFinish. On a device that is not rooted, the normal state
 * swaps the list for a no-root message.
 */
package com.lenovo.leos.cloud.sync.row.app.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.row.app.http.result.RemoteResult;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.row.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;

import java.util.List;

public class UnRestoreDataFragment extends BaseRaginFragment implements ProgressListener {

	@Override
	protected int getGroupId() {
		return 6;
	}

	@Override
	protected void setBlankTips(TextView tipsView) {
		tipsView.setText(R.string.app_not_updatable_message);
	}

	@Override
	protected int getOperationText() {
		return R.string.regain_app_button_text;
	}

	@Override
	public void onPageEntered() {
		super.onPageEntered();
		getAppContext().setCurrentGroup(6);
		TaskStatus status = holder.getCurrentStatus();
		// If the holder reports task status 1 and the page is not in state 2 when it is entered
		// again, the page switches to the operating state so its buttons match the task.
		if (status.taskStatus == 1
				&& mCurrentState != 2) {
			intoOperatingState();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The busybox check runs only on rooted devices, because intoNormalState hides the list
		// when the device is not rooted.
		if (RootUtils.isRooted()) {
			checkIfBusyboxExists();
		}
	}

	@Override
	protected void executeOperation(List<ListItem> selectedItems) {
		// The extra tag is the only difference from the three-argument call in
		// UpdatableRegainFragment; the task runs on the selected items and reports back to this
		// fragment.
		holder.startRestoreTask(getActivity(), selectedItems, this, "APP_DATA_BACKUP_MOD");
		intoOperatingState();
		update();
	}

	@Override
	public void intoNormalState() {
		super.intoNormalState();
		// super.intoNormalState runs first, then this override changes its layout: while the
		// holder still reports status 1, the cancel bar stays visible instead of the operation
		// bar.
		if (holder.getCurrentStatus().taskStatus == 1) {
			mCancelLayout.setVisibility(View.VISIBLE);
			mOperationLayout.setVisibility(View.GONE);
		}
		// This step runs after the status check, so on a device that is not rooted the blank
		// no-root message and the learn-more link replace the list whatever the task status is.
		if (!RootUtils.isRooted()) {
			mListContainer.setVisibility(View.GONE);
			mBlankLayout.setVisibility(View.VISIBLE);
			blanckText.setText(R.string.no_root_right);
			learnMore.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onProgress(int taskStatus, int[] progressFactor, Bundle extra) {
		if (extra != null) {
			String itemStatus = extra.getString("item_status");
			if ("start".equals(itemStatus)) {
				update();
				updateButtonText();
			}
			// Both "start" and "end" refresh the list and the button, but only "end" also notifies
			// the state listener, and only when the fragment is visible.
			if ("end".equals(itemStatus)) {
				if (isVisible()) {
					OnStateListener stateListener = getStateListener();
					if (stateListener != null) {
						stateListener.onFragmentUpdate();
					}
				}
				update();
				updateButtonText();
			}
		}
	}

	@Override
	protected void trackUserActionCancel() {
		ReaperUtil.trackUserAction("appDataRestoreCancel",
				"appRestoreSelect");
	}
	
	@Override
	protected void trackUserActionStart() {
		ReaperUtil.trackUserAction("appDataRestoreStart",
				"appRestoreSelect");
	}

	@Override
	protected void trackUserActionReturn() {
		ReaperUtil.trackUserAction("appDataRestoreReturn",
				"appRestoreSelect");
	}
	
	@Override
	protected void trackUserActionFinish() {
		ReaperUtil.trackUserAction("appRestoreFinish",
				"appRestoreSelect");
	}

	@Override
	protected void processLastBundle(Bundle extra) {
		onFinish(extra);
	}

	@Override
	public void onTransferProgress(int result, int[] progressFactor,
			Bundle extra) {
		String pn = extra.getString("item_id");
		// progressFactor[0] is passed as a value out of 100 for the row whose package name is in
		// "item_id".
		ListItemLayout.findAndUpdateProgress(mListView, pn, progressFactor[0], 100);
	}

	@Override
	public void onFinish(Bundle extra) {
		// The bundle is read only while the fragment is still attached to an activity. Missing
		// keys read as 0 through Bundle.getInt.
		if (extra != null && getActivity() != null) {
			int successCount = extra.getInt("countOfAdd");
			int failedCount = extra.getInt("failedCount");
			int result = extra.getInt("result");
			// The finish event is tracked for every result except RESULT_OK_LIMIT.
			if(result != RemoteResult.RESULT_OK_LIMIT) {
				trackUserActionFinish();
			}
			setTaskRunning(false);
			update();
			intoNormalState();
			// When onNetwordOrAuthErrorFinish returns true, no toast is shown, and the cancel bar
			// is swapped back for the operation bar.
			if (!onNetwordOrAuthErrorFinish(extra)) {
				// RESULT_OK_LIMIT wins over the counts, then any failures, then successes. For
				// example, countOfAdd 3, failedCount 1 and result 0 show the failure toast with 1.
				if (result == RemoteResult.RESULT_OK_LIMIT) {
					Toasts.toast(mContext, R.string.photo_finish_dialog_cancel);
				} else if (failedCount > 0) {
					Toasts.toast(getActivity(), getString(
							R.string.app_and_data_download_failed, failedCount));
				} else if (successCount > 0) {
					Toasts.toast(getActivity(), getString(
							R.string.app_and_data_download_completed, successCount));
				}
			} else {
				mCancelLayout.setVisibility(View.GONE);
				mOperationLayout.setVisibility(View.VISIBLE);
			}
			// With the same example, countOfAdd 3 sends state 10 to the listener, even though one
			// item failed.
			if(successCount > 0 || RemoteResult.RESULT_OK_LIMIT == result) {
					getStateListener().onStateChanged(10);
			}
		}
	}
}
