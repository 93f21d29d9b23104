/*
 * Runs the screen that backs up app data to the cloud, using the shared backup task holder.
 * executeOperation puts the UI into its operating state and starts the task with this fragment as
 * progress listener. onProgress and onTransferProgress refresh list rows as items start, end or
 * transfer. onFinish restores normal state and shows a summary dialog when items were added, then
 * reports state 10 to the state listener. Unrooted devices or low storage get a blank tip instead
 * of the list.
 */
package com.lenovo.leos.cloud.sync.row.app.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.row.app.data.util.BackupUtils;
import com.lenovo.leos.cloud.sync.row.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.row.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.constants.SyncConstants;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.row.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.view.FinishDialog;

import java.util.List;

public class AppDataBackupFragment extends BaseFragment implements ProgressListener {
	public static final int UPDATE_DATA_SIZE = 2912;

	@Override
	protected int getGroupId() {
		// Same group value that onPageEntered sets as the current group on the AppContext.
		return 3;
	}

	@Override
	protected AppTaskHolder getHolder() {
		return AppTaskHolder.getBackupTaskHolder();
	}

	@Override
	protected AppContext getAppContext() {
		return getHolder().getAppContext();
	}

	@Override
	protected Handler getIconUpdateHandler() {
		// A new Handler is built on each call and bound to the calling thread's looper; it only
		// acts on UPDATE_DATA_SIZE messages whose obj is a ListItem.
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
                if (msg.what == UPDATE_DATA_SIZE) {
                    ListItem item = (ListItem) msg.obj;
                    ListItemLayout.findAndUpdate(mListView, item);
                }
			}
		};
	}

	@Override
	protected void executeOperation(List<ListItem> selectedListItems) {
		super.executeOperation(selectedListItems);
		// Switching to operating state before starting the task means the UI shows the running
		// layout before the first progress callback arrives.
		intoOperatingState();
		getHolder().startBackupTask(getActivity(), selectedListItems, this, "APP_DATA_BACKUP_MOD");
		update();
	}

	@Override
	public void onPageEntered() {
		super.onPageEntered();
		AppContext appContext = getAppContext();
		appContext.setCurrentGroup(3);

		TaskStatus taskStatus = holder.getCurrentStatus();
		// Re-entering the page while the holder's task is still running restores the operating
		// layout, unless mCurrentState is already 2.
		if (taskStatus.taskStatus == 1 && mCurrentState != 2) {
			intoOperatingState();
		}
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BackupUtils backup = new BackupUtils(mContext);
        // Leftover data files are deleted through BackupUtils each time the activity is created;
        // the busybox check runs only on rooted devices.
        backup.deleteDataFile(null);
        if (RootUtils.isRooted()) {
        	checkIfBusyboxExists();
        }
    }

	@Override
	protected void setBlankTips(TextView blanckText) {
        if (!RootUtils.isRooted()){
            blanckText.setText(R.string.no_root_right);
        }
        else {
            blanckText.setText(R.string.app_not_unbackup_message);
        }
	}

	@Override
	public void onProgress(int total, int[] values, Bundle lastBundle) {
		if (lastBundle != null) {
			String status = lastBundle.getString("item_status");
			// A "start" item always refreshes the list and button. An "end" item refreshes
			// directly only while hidden; when visible it asks the state listener to update
			// instead.
			if ("start".equals(status)) {
				update();
				updateButtonText();
			}
			if ("end".equals(status)) {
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
	public void onTransferProgress(int total, int[] values, Bundle lastBundle) {
		String pn = lastBundle.getString("item_id");
		// values[0] is drawn against a fixed maximum of 100 on the row whose id is item_id.
		ListItemLayout.findAndUpdateProgress(mListView, pn, values[0], 100);
	}

	@Override
	public void intoNormalState() {
		super.intoNormalState();
		// When the holder's status is still 1 after the base reset, the cancel bar stays shown
		// instead of the operation bar.
		if (holder.getCurrentStatus().taskStatus == 1) {
			mCancelLayout.setVisibility(View.VISIBLE);
			mOperationLayout.setVisibility(View.GONE);
		}
		long sdcardlen = ExternalStorage.getAvailableSize();
        // The root check comes first, so an unrooted device shows the no-root blank view even when
        // storage is low; with root, less than 1024*1024 available gives the no-sdcard tip.
        if(!RootUtils.isRooted()) {
            mListContainer.setVisibility(View.GONE);
            mBlankLayout.setVisibility(View.VISIBLE);
			learnMore.setVisibility(View.VISIBLE);
        }
        else if(sdcardlen<1024 * 1024){
            mListContainer.setVisibility(View.GONE);
            mBlankLayout.setVisibility(View.VISIBLE);
            blanckText.setText(R.string.no_sdcard);
        }
	}

	void showFinishCloadDialog(int countOfAdd, int realFlow, int tip, DialogInterface.OnClickListener clickListener) {
		Context context = getActivity();
		FinishDialog finishDialog = new FinishDialog(context);
		StringBuilder msg = new StringBuilder();

		msg.append(getString(R.string.app_data_cloud_backup_message, countOfAdd)).append("\n\n");
		// A realFlow of 0 gets the fixed no-flow text; otherwise SyncConstants builds the traffic
		// text from tip and realFlow.
		if (realFlow == 0) {
			msg.append(getString(R.string.app_cloud_no_flow_backup_message));
		} else {
			msg.append(SyncConstants.appendRealFluxMessage(getActivity(), "BACKUP_OPERATION", tip, realFlow));
		}
		finishDialog.setMessage(msg.toString());
		finishDialog.setTitle(R.string.app_cloud_backup_title);
		finishDialog.setPositiveButton(R.string.exit_dialog_confirm, clickListener);
		finishDialog.show();
	}

	@Override
	protected void trackUserActionCancel() {
		ReaperUtil.trackUserAction("appDataBackupCancel", "appBackupSelect");

	}

	@Override
	protected void trackUserActionStart() {
		ReaperUtil.trackUserAction("appDataBackupStart", "appBackupSelect");

	}

	@Override
	protected void trackUserActionReturn() {
		ReaperUtil.trackUserAction("appDataBackupReturn", "appBackupSelect");

	}

	@Override
	protected void trackUserActionFinish() {
		ReaperUtil.trackUserAction("appBackupFinish", "appBackupSelect");

	}

	@Override
	protected void processLastBundle(Bundle bundle) {
		onFinish(bundle);
	}

	@Override
	public void onFinish(Bundle bundle) {
		// Without a bundle or an attached activity there is nothing to show, so the running flag
		// is left untouched.
		if (bundle == null || getActivity() == null) {
			return;
		}

		setTaskRunning(false);

		long flow = bundle.getLong("flow");
		long realFlow = bundle.getLong("realFlow");
		int countOfAdd = bundle.getInt("countOfAdd");
		int result = bundle.getInt("result");

		// The finish action is tracked for every result code except 1.
		if (result != 1) {
			trackUserActionFinish();
		}

		update();
		intoNormalState();
		// This runs after intoNormalState so that on a network or auth error it overrides the
		// cancel bar intoNormalState may have shown.
		if (onNetwordOrAuthErrorFinish(bundle)) {
			mCancelLayout.setVisibility(View.GONE);
			mOperationLayout.setVisibility(View.VISIBLE);
		}

		// When items were added, state 10 is reported only once the dialog's button is pressed;
		// otherwise it is reported at once.
		if (countOfAdd > 0) {
            StatisticsInfoDataSource.getInstance(getActivity()).reloadAppData();
			showFinishCloadDialog(countOfAdd, (int) realFlow, (int) flow, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OnStateListener listener = getStateListener();
					if (listener != null) {
                        listener.onStateChanged(10);
					}
					dialog.dismiss();
				}
			});
		} else {
			OnStateListener listener = getStateListener();
			if (listener != null) {
                listener.onStateChanged(10);
			}
		}
	}

}
