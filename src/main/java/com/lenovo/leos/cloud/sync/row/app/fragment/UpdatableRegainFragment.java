/*
 * Runs the same regain flow as UnRestoreDataFragment for group 4. executeOperation starts a
 * restore task through the holder, with no extra tag, and this fragment as the listener. Progress
 * callbacks refresh the list, the button and the per-item progress bars, and onFinish (also
 * reached through processLastBundle) resets the page. This page has no root handling, and on
 * finish it only toasts the number of successes.
 */
package com.lenovo.leos.cloud.sync.row.app.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.http.result.RemoteResult;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.row.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;

import java.util.List;

public class UpdatableRegainFragment extends BaseRaginFragment implements ProgressListener {

	@Override
	protected int getGroupId() {
		return 4;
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
		getAppContext().setCurrentGroup(4);
		TaskStatus status = holder.getCurrentStatus();
		// Re-entering the page while the holder reports status 1 and the page is not in state 2
		// puts the page back into the operating state.
		if (status.taskStatus == 1
				&& mCurrentState != 2) {
			intoOperatingState();
		}
	}

	@Override
	protected void executeOperation(List<ListItem> selectedItems) {
		holder.startRestoreTask(getActivity(), selectedItems, this);
		// The order matters: the task is started before the UI switches to the operating state and
		// the list is refreshed.
		intoOperatingState();
		update();
	}

	@Override
	public void intoNormalState() {
		super.intoNormalState();
		// After the base reset, a status of 1 keeps the cancel bar showing and hides the operation
		// bar.
		if (holder.getCurrentStatus().taskStatus == 1) {
			mCancelLayout.setVisibility(View.VISIBLE);
			mOperationLayout.setVisibility(View.GONE);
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
			// Only the "end" event notifies the state listener, and only when the fragment is
			// visible and a listener is set.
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
	protected void processLastBundle(Bundle extra) {
		onFinish(extra);
	}

	@Override
	public void onTransferProgress(int result, int[] progressFactor,
			Bundle extra) {
		String pn = extra.getString("item_id");
		// The progress is drawn out of 100 on the row matching "item_id".
		ListItemLayout.findAndUpdateProgress(mListView, pn, progressFactor[0], 100);
	}

	@Override
	public void onFinish(Bundle extra) {
		if (extra != null && getActivity() != null) {
			int successCount = extra.getInt("countOfAdd");
			int result = extra.getInt("result");
			if(result != RemoteResult.RESULT_OK_LIMIT) {
				trackUserActionFinish();
			}
			setTaskRunning(false);
			update();
			intoNormalState();
			// Failures are not counted here. Without a network or auth error, a toast appears only
			// when countOfAdd is above 0.
			if (!onNetwordOrAuthErrorFinish(extra)) {
				if (successCount > 0) {
					Toasts.toast(getActivity(), getString(
							R.string.app_download_completed, successCount));
				}
			} else {
				mCancelLayout.setVisibility(View.GONE);
				mOperationLayout.setVisibility(View.VISIBLE);
			}
			// State 10 is sent when at least one item succeeded or when the result is
			// RESULT_OK_LIMIT.
			if(successCount > 0 || RemoteResult.RESULT_OK_LIMIT == result) {
					getStateListener().onStateChanged(10);
			}
		}
	}
}
