/*
 * List page for group 4 that deletes the chosen entries through the delete task holder.
 * executeOperation keeps the selection and shows a confirm dialog. The positive button starts the
 * task without a mode string, opens a loading dialog and enters the operating state, and
 * dismissing the dialog in any way re-enables the operation through its dismiss listener. Progress
 * arrives via ProgressListener: onProgress refreshes the list and button on item start and end,
 * and onTransferProgress moves one row's bar. onFinish, also used for the last bundle, hides the
 * loading dialog, toasts the message and swaps the cancel bar back for the operation bar.
 */
package com.lenovo.leos.cloud.sync.row.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.row.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.row.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.common.view.Dialogs;

import java.util.List;

public class DelAppFragment extends BaseRaginFragment implements ProgressListener {

	@Override
	protected int getGroupId() {
		return 4;
	}

	@Override
	protected void setBlankTips(TextView listBlankView) {
		listBlankView.setText(R.string.no_app_to_operate);
	}

	@Override
	protected int getOperationText() {
		return R.string.del_app_button_text;
	}

	protected void batchDelete(List<ListItem> selected) {
	    this.selected = selected;
		confirmDialog = Dialogs.createDeleteConfirmDialog(mContext, dialogsListener,R.string.action_operate,R.string.operate_batch_delete_message);
		// Re-enabling is tied to dismissal, so it runs after either button and also when the
		// dialog is cancelled, since cancelling a Dialog dismisses it.
		confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                setOperationEnabled(true);
            }
		});
		confirmDialog.show();
	}

	@Override
    protected boolean prepareOperation(List<ListItem> list) {
        // Unlike the app-and-data page, this leaves the operation button alone and simply allows
        // the operation.
        return true;
    }

    @Override
	public void onPageEntered(){
		super.onPageEntered();
		// Same value as getGroupId; writing it here makes the app context follow this page.
		getAppContext().setCurrentGroup(4);
		TaskStatus status = holder.getCurrentStatus();
		if (status.taskStatus == 1 && mCurrentState != 2) {
			intoOperatingState();
		}
	}
	
	@Override
	protected AppTaskHolder getHolder() {
		// Replaces the regain holder of the base class, so getAppContext and getCurrentStatus also
		// resolve through the delete holder.
		return AppTaskHolder.getDeleteTaskHolder();
	}

	@Override
	protected void executeOperation(List<ListItem> selected) {
		batchDelete(selected);
	}

	@Override
	public void intoNormalState() {
		super.intoNormalState();
		// A status of 1 means a task is still running, so the cancel bar stays in place of the
		// operation bar.
		if (holder.getCurrentStatus().taskStatus == 1) {
			mCancelLayout.setVisibility(View.VISIBLE);
			mOperationLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onProgress(int totalSize, int[] currentSizeAndLeftCount, Bundle data) {
		if (data != null) {
			// At end, a visible page notifies the state listener before refreshing, while a hidden
			// page only refreshes.
			String status = data.getString("item_status");
			if ("start".equals(status)) {
				update();
				updateButtonText();
			}
			if ("end".equals(status)) {
				if (isVisible()) {
					OnStateListener listener = getStateListener();
					if (listener != null) {
						listener.onFragmentUpdate();
					}
				}
				update();
				updateButtonText();
			}
		}
	}

	@Override
	protected void processLastBundle(Bundle value) {
		onFinish(value);
	}
	@Override
	public void onTransferProgress(int totalSize, int[] currentSizeAndLeftCount, Bundle data) {
		final String pn = data.getString("item_id");
		// Only the first array element is drawn, against a fixed maximum of 100; for example, {75,
		// 1} shows 75 of 100 on the row matching item_id.
		ListItemLayout.findAndUpdateProgress(mListView, pn, currentSizeAndLeftCount[0], 100);      
	}
	@Override
	public void onFinish(Bundle data) {
		hideLoadingDialog();
		if (data != null && getActivity() != null) {
			int ret = data.getInt("result");
			// Finish tracking is skipped only when result is 1.
			if (ret != 1) {
				trackUserActionFinish();
			}

			setTaskRunning(false);
			String message = data.getString("message");
			Toasts.toast(getActivity(), message);
			// The layout swap and listener call run on the UI thread; if either layout field is
			// null, only the listener is notified.
			ThreadUtil.runOnUiThread(new Runnable() {

				public void run() {
					if (mCancelLayout != null && mOperationLayout != null) {
						mCancelLayout.setVisibility(View.GONE);
						mOperationLayout.setVisibility(View.VISIBLE);
					}

					OnStateListener listener = getStateListener();
					if (listener != null) {
						listener.onFragmentUpdate();
					}
				}
			});

		}

	}

    private Dialog confirmDialog;
    private List<ListItem> selected;
	/**
	 * A positive click starts the task with the stored selection and this fragment as progress
	 * listener, then hides the cancel bar right after intoOperatingState. Every click ends by
	 * dismissing, which fires the dismiss listener set in batchDelete.
	 */
	DialogInterface.OnClickListener dialogsListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case Dialog.BUTTON_POSITIVE:
					showLoadingDialog(R.string.deleting_cloud_data);
					holder.startRestoreTask(getActivity(), selected, DelAppFragment.this);
					intoOperatingState();
					mCancelLayout.setVisibility(View.GONE);
					update();
					break;
				default:
					break;
			}
			confirmDialog.dismiss();
		}
	};
}
