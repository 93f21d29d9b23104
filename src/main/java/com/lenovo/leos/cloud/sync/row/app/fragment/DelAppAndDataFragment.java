/*
 * List page for group 6 that deletes the selected entries through the delete task holder, passing
 * the mode string APP_DATA_BACKUP_MOD. executeOperation stores the selection and opens a confirm
 * dialog; only its positive button shows a loading dialog, starts the task and enters the
 * operating state. The task reports back through ProgressListener. onProgress refreshes the list
 * on each item start and end, and onTransferProgress moves one row's bar. onFinish, which is also
 * reached from processLastBundle, hides the loading dialog, toasts the message and swaps the
 * cancel bar back for the operation bar. Re-entering the page while the holder's task status is 1
 * resumes the operating state.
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
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.common.view.Dialogs;

import java.util.List;

public class DelAppAndDataFragment extends BaseRaginFragment implements ProgressListener {

	@Override
	protected int getGroupId() {
		// onPageEntered writes the same value into the app context, so changing one means changing
		// the other.
		return 6;
	}

	@Override
	protected void setBlankTips(TextView listBlankView) {
		listBlankView.setText(R.string.no_app_to_operate);
	}

	@Override
	protected int getOperationText() {
		return R.string.del_app_button_text;
	}
	@Override
	public void onPageEntered(){
		super.onPageEntered();
		getAppContext().setCurrentGroup(6);
		TaskStatus status = holder.getCurrentStatus();
		// A task status of 1 is treated as a running task: on re-entry the page rejoins the
		// operating state unless mCurrentState is already 2.
		if (status.taskStatus == 1 && mCurrentState != 2) {
			intoOperatingState();
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected AppTaskHolder getHolder() {
		return AppTaskHolder.getDeleteTaskHolder();
	}
	
    @Override
    protected boolean prepareOperation(List<ListItem> list) {
        // Re-enables the operation button and always lets the operation go ahead; the real
        // confirmation comes later from the dialog.
        setOperationEnabled(true);
        return true;
    }

	@Override
	protected void executeOperation(List<ListItem> selected) {
		batchDelete(selected);
	}
	
    /**
     * Holds the selection between executeOperation and the dialog's positive click, which hands it
     * to the task.
     */
    private List<ListItem> selected;
	protected void batchDelete(List<ListItem> selected) {
	    this.selected = selected;
		confirmDialog = Dialogs.createDeleteConfirmDialog(mContext, dialogsListener, R.string.action_operate, R.string.operate_batch_delete_message);
		confirmDialog.show();
	}

	@Override
	public void intoNormalState() {
		super.intoNormalState();
		// If a task is still running when the page returns to normal, the cancel bar is shown in
		// place of the operation bar.
		if (holder.getCurrentStatus().taskStatus == 1) {
			mCancelLayout.setVisibility(View.VISIBLE);
			mOperationLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onProgress(int totalSize, int[] currentSizeAndLeftCount, Bundle data) {
		if (data != null) {
			String status = data.getString("item_status");
			// On item start and on item end, the list and button label are refreshed. At end, a
			// visible page first notifies the state listener, then refreshes itself.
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
	
    // ---------------------Track Statistic-------------------------------------------------------
    @Override
    protected void trackUserActionCancel() {
        // Each tracking hook sends a fixed event name with the same appRestoreSelect label.
        ReaperUtil.trackUserAction("appDataRestoreCancel", "appRestoreSelect");
    }
    
    @Override
    protected void trackUserActionStart() {
        ReaperUtil.trackUserAction("appDataRestoreStart", "appRestoreSelect");
    }
    @Override
    protected void trackUserActionReturn() {
        ReaperUtil.trackUserAction("appDataRestoreReturn", "appRestoreSelect");
    }
    
    @Override
    protected void trackUserActionFinish() {
        ReaperUtil.trackUserAction("appRestoreFinish", "appRestoreSelect");
    }
    
    @Override
    protected void processLastBundle(Bundle value) {
        // The task's last bundle is handled exactly like a finish callback.
        onFinish(value);
    }
    @Override
    public void onTransferProgress(int totalSize, int[] currentSizeAndLeftCount, Bundle data) {
        final String pn = data.getString("item_id");
        // Draws progress on the row whose id matches item_id, using the first array element
        // against a fixed maximum of 100; for example, {40, 3} draws 40 of 100.
        ListItemLayout.findAndUpdateProgress(mListView, pn, currentSizeAndLeftCount[0], 100);        
    }
    
	@Override
	public void onFinish(Bundle data) {
		hideLoadingDialog();
		// When data is null or no Activity is attached, only the loading dialog is hidden and the
		// running flag stays as it was.
		if (data != null && getActivity() != null) {
		    int result = data.getInt("result");
            // Finish tracking is sent for every result other than 1.
            if (result != 1) {
                trackUserActionFinish();
            }

			setTaskRunning(false);
			String message = data.getString("message");
             Toasts.toast(getActivity(), message);
			// The visibility swap and the listener call are posted to the UI thread. The null
			// check skips the swap when either layout field is null, but the listener is still
			// notified.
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

    /**
     * Every click dismisses the dialog and re-enables the operation. Only BUTTON_POSITIVE starts
     * the task with the stored selection, this fragment as listener and the mode string, then
     * hides the cancel bar right after intoOperatingState.
     */
    DialogInterface.OnClickListener dialogsListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case Dialog.BUTTON_POSITIVE:
					showLoadingDialog(R.string.deleting_cloud_data);
					holder.startRestoreTask(getActivity(), selected, DelAppAndDataFragment.this, "APP_DATA_BACKUP_MOD");
					intoOperatingState();
					mCancelLayout.setVisibility(View.GONE);
					update();
					break;
				default:
					break;
			}
			confirmDialog.dismiss();
			setOperationEnabled(true);
		}
	};
}
