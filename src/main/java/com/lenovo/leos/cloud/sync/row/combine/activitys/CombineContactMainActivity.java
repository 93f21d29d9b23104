/*
 * Shows groups of contacts that can be merged and lets the user merge them all at once, merge one
 * group at a time in another screen, or skip a group. onCreate builds the views, then an AsyncTask
 * gets the MergeContactDao, registers taskListener and builds the list adapter off the UI thread,
 * and attaches the adapter afterwards. need_merge_count and merged_count are shared by the batch
 * merge, per-group results from onActivityResult, doNotCombine and handleOnPostMergeState. When
 * need_merge_count reaches zero, showDialog offers to continue to a contact backup. The progress
 * dialog's cancel button sets isCancel and tells the dao to stop, and BatchMergeTask checks
 * isCancel when it finishes.
 */
package com.lenovo.leos.cloud.sync.row.combine.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.row.combine.util.MergerContactDaoFactory;
import com.lenovo.leos.cloud.sync.row.combine.view.CombineSelectListAdapter;
import com.lenovo.leos.cloud.sync.row.common.Config;
import com.lenovo.leos.cloud.sync.row.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.row.common.view.LeProgressDialog;

import java.util.ArrayList;
import java.util.Set;

public class CombineContactMainActivity extends SingleTaskActivity {
	private Button batchOperate;
	private RelativeLayout progressLayout;
    private RelativeLayout blankLayout; 
    private TextView blankText;
	private ListView lvGroup;
	private TextView combineGroupCount;
	private CombineSelectListAdapter listAdapter;
	private Context mContext;
	private TextView content;
	private MergeContactDao mergeContactDao;
	private LeProgressDialog leProgressDialog;
	private View header;
	/**
	 * Groups merged while this activity lives: a batch adds its mergeAllCount and each merge from
	 * a single group adds 1; handleOnPostMergeState compares it with a reported size.
	 */
	private int merged_count;
	/**
	 * Reset to 0 on each batch click and set from mergeAll's return value, so it stays 0 if
	 * mergeAll throws.
	 */
	private int mergeAllCount;
	/**
	 * Groups still waiting to be merged: taken from the adapter in dismissProgressBar, zeroed by
	 * showProgressBar and lowered by merges and skips; several paths open the finish dialog when
	 * it reaches 0.
	 */
	private int need_merge_count;
	private View operationLayout;
	public final static int SELECT_CONTACTS = 233;
	/**
	 * Set by the progress dialog's cancel button and read in BatchMergeTask.onPostExecute to
	 * decide whether to close the screen.
	 */
	private boolean isCancel;
	private ImageView combineBG;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.combine_contact_main_layout);
		initViews();
		initBlank();
		initMainTopBar();
		initLeftForMainTopBar();
		// The batch button stays hidden until showMergeAllBnt or visibilityRightButton shows it.
		setOperationLayoutVisiable(View.GONE);
		mContext = this;
		leProgressDialog = createProgressDialog();
		
		header = getLayoutInflater().inflate(R.layout.merge_splite_layout, null);
		content = (TextView) header.findViewById(R.id.splite_content);
		content.setText(R.string.auto_merge_tip);
		// The header is not selectable and is added before any adapter is set; every adapter built
		// later gets this same header view.
		lvGroup.addHeaderView(header, null, false);
		lvGroup.setOnScrollListener(onScrollListener);
		lvGroup.setEmptyView(blankLayout);
		// listAdapter is assigned on the worker thread but only attached to the list in
		// onPostExecute, on the UI thread.
		new AsyncTask<Context, Void, Void>() {
			@Override
			protected Void doInBackground(Context... params) {
				mergeContactDao = MergerContactDaoFactory.getMergeContactDao(params[0]);
				// 注意这个时候上下文为当前activity
				MergerContactDaoFactory.setTaskListener(taskListener);
				listAdapter = new CombineSelectListAdapter(params[0], mergeContactDao, header);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				lvGroup.setAdapter(listAdapter);
			}
		}.execute(mContext);
	}


	/**
	 * Posts to the UI thread so that callers on other threads can show the button.
	 */
	public void showMergeAllBnt() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setOperationLayoutVisiable(View.VISIBLE);

			}
		});
	}

	/**
	 * Switches from the loading view to the list and takes the count of groups to merge from the
	 * adapter's getRealCount.
	 */
	public void dismissProgressBar() {
		progressLayout.setVisibility(View.GONE);
		//找到 有合并项的组，有个数+
		lvGroup.setVisibility(View.VISIBLE);
		need_merge_count = listAdapter.getRealCount();
		setGroupCount(need_merge_count);
	}
	
	/**
	 * need_merge_count stays 0 until the next dismissProgressBar recounts it.
	 */
	public void showProgressBar(){
		progressLayout.setVisibility(View.VISIBLE);
		lvGroup.setVisibility(View.GONE);
		need_merge_count = 0;
	}
	
	private void initViews() {
		lvGroup = (ListView) findViewById(R.id.lv_group);
		progressLayout = (RelativeLayout) findViewById(R.id.app_loading_tab);
		lvGroup.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		combineGroupCount = (TextView) findViewById(R.id.combine_need_count_lable);
		operationLayout = findViewById(R.id.operation_layout);
		batchOperate = (Button) operationLayout.findViewById(R.id.backupButton);
		batchOperate.setText(R.string.batch_combine);
		batchOperate.setOnClickListener(batchCombineListener);
	}
	
	private void initBlank(){
        blankLayout = (RelativeLayout) findViewById(R.id.app_blank_tab);
        blankLayout.setVisibility(View.GONE);
        blankText = (TextView) findViewById(R.id.blank_info);
        combineBG = (ImageView) findViewById(R.id.blank_bg);
        combineBG.setImageResource(R.drawable.combine_none);
        blankText.setText(R.string.no_contact_to_combine);
    }	

	@Override
	protected void initMainTopBarTitle() {
		_mainTopBar.setTitle(R.string.combine_contacts);
	}

	private void setOperationLayoutVisiable(int visibility) {
		operationLayout.setVisibility(visibility);
	}

	@Override
	protected void initLeftForMainTopBar() {
		_mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ReaperUtil.trackUserAction("combineContactReturn","combineSelect");
				finish();
			}
		},R.string.top_bar_left_button);
	}
	
	@Override
    protected void setCustomContentView() {
    }

	@Override
	protected void initSyncButton() {

	}

	@Override
	@Deprecated
	protected void initRightForMainTopBar() {
	}

	@Override
	protected void refreshCloudData() {
	}

	public void visibilityRightButton() {
		setOperationLayoutVisiable(View.VISIBLE);
	}

	@Override
	protected void initStatisticsData() {
	}

	@Override
	protected void showAccountName(String userName) {
	}

	@Override
	protected void onDestroy() {
		// Clears the operation timer first, then clears the dao's state and dismisses the progress
		// dialog, so it is not left attached to a destroyed activity.
		OperationEnableTimer.clearEnable();
		OperationEnableTimer.disableOperation(0);
		super.onDestroy();
		if (mergeContactDao != null) {
			mergeContactDao.clear();
		}
        if (leProgressDialog != null) {
            leProgressDialog.dismiss();
        }
	}

	/**
	 * The progress dialog is shown before the selection is checked; if no groups are checked, a
	 * toast is shown and both dialogs are hidden again.
	 */
	private View.OnClickListener batchCombineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ReaperUtil.trackUserAction("combineContactbatch","combineSelect");
			isCancel = false;
			mergeAllCount = 0;
            showCombineProgressDialog();
			ArrayList<Set<Integer>> checkedList = listAdapter.getGroups();
			if (checkedList.size() <= 0) {
				Toast.makeText(mContext, R.string.no_contact_to_combine, Toast.LENGTH_SHORT).show();
				hideLoadingDialog();
                dismissCombineProgressDialog();
			} else {
				new BatchMergeTask().execute(checkedList);
				// Operations stay disabled until the task calls clearEnable and
				// disableOperation(0) after the merge ends.
				OperationEnableTimer.disableOperation();
			}
		}
	};

	private class BatchMergeTask extends AsyncTask<ArrayList<Set<Integer>>, Void, Void> {
		private int failedCount;

		@Override
		protected Void doInBackground(ArrayList<Set<Integer>>... arrayLists) {
			// Only one list argument is handled; with any other count nothing is merged and
			// onPostExecute sees mergeAllCount 0.
			if (arrayLists.length == 1) {

				ArrayList<Set<Integer>> checkedList = arrayLists[0];
				try {
					mergeAllCount = mergeContactDao.mergeAll(checkedList);
				} catch (Exception e) {
                    ReaperUtil.traceThrowableLog("批量合并联系人错误", e);
					// On any exception, every group in the batch counts as failed and
					// mergeAllCount keeps its reset value 0.
					failedCount = checkedList.size();
				}
				ReaperUtil.traceLog("需要合并的联系人组:" + checkedList + ",实际合并了：" + mergeAllCount);
				// Runs whether mergeAll succeeded or threw, so operations are always enabled
				// again.
				OperationEnableTimer.clearEnable();
				OperationEnableTimer.disableOperation(0);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			ReaperUtil.trackUserAction("combineContactbatchFinish","combineSelect");
            dismissCombineProgressDialog();
			// Example: 5 groups waiting, mergeAll returns 3, so need_merge_count becomes 2 and
			// merged_count grows by 3.
			need_merge_count -= mergeAllCount;
			merged_count += mergeAllCount;
            setOperationLayoutVisiable(View.GONE);
			String message;
			// On cancel, the screen closes whatever the counts are.
			if (isCancel) {
				message = mContext.getString(R.string.combine_cancel);
				hideLoadingDialog();
				finish();
			} else {
				// Reports the failed group count if mergeAll threw, otherwise success.
				message = failedCount > 0 ? getString(R.string.merge_failed_tip, Integer.valueOf(failedCount))
						: mContext.getString(R.string.combine_succeed);
				setOperationLayoutVisiable(View.GONE);
				listAdapter.clearAutoMergeData();
				setGroupCount(need_merge_count);
				// With none left, the finish dialog opens; otherwise the loading view returns and
				// a new adapter is built over the same dao and header.
				if(need_merge_count == 0){
				    showDialog();
                } else {
                    showProgressBar();
                    Log.d("butnet", "refresh and create new adapter");
                    listAdapter = new CombineSelectListAdapter(mContext, mergeContactDao, header);
                    lvGroup.setAdapter(listAdapter);
                }
				// After a batch merge that was not cancelled, the auto-merge tip header is hidden.
				header.setVisibility(View.GONE);
				content.setVisibility(View.GONE);
			}
			setOperationLayoutVisiable(View.GONE);
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Reconciles a reported merged size with merged_count. Example: merged_count 4 and trueSize 3
	 * give div 1, so the failure toast names 1 group and the success toast is not shown.
	 */
	public void handleOnPostMergeState(int trueSize) {
		String message = mContext.getString(R.string.combine_succeed);
		setOperationLayoutVisiable(View.GONE);
		listAdapter.clearAutoMergeData();
		setGroupCount(need_merge_count);
		int div = Math.abs(merged_count - trueSize);
		boolean isSucced = true;
		if (div != 0) {
			isSucced = false;
			String text = getString(R.string.merge_failed_tip, Integer.valueOf(div));
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
		if (need_merge_count == 0) {
			showDialog();
		} else {
			showProgressBar();
			Log.d("butnet", "refresh and create new adapter");
			listAdapter = new CombineSelectListAdapter(mContext, mergeContactDao, header);
			lvGroup.setAdapter(listAdapter);
		}
		if (isSucced) {
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The dialog's cancel button is wired to progressCancelListener, which stops the merge.
	 */
	private LeProgressDialog createProgressDialog() {
		LeProgressDialog onekeyProgressDialog = new LeProgressDialog(this);
		onekeyProgressDialog.setOnCancelYesClickListener(progressCancelListener);
		return onekeyProgressDialog;
	}

	// 进度对话框中途取消时，中止合并
	private View.OnClickListener progressCancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The loading dialog stays up until BatchMergeTask.onPostExecute hides it and closes
			// the screen.
			isCancel = true;
			mergeContactDao.setCancel(isCancel);
			dismissCombineProgressDialog();
			showLoadingDialog(R.string.cancel_dialog_text);
		}
	};

    private void showCombineProgressDialog() {
		// Skips dialog changes while the activity is finishing.
		if (leProgressDialog != null && !isFinishing()) {
			leProgressDialog.setTitle(R.string.combine_ing);
			leProgressDialog.show();
		}
	}

    private void dismissCombineProgressDialog() {
		if (leProgressDialog != null && !isFinishing()) {
			leProgressDialog.dismiss();
		}
	}

	/**
	 * Dao callbacks post their UI work with runOnUiThread; factor[0] is used as the progress
	 * value.
	 */
	private ProgressListener taskListener = new ProgressListener() {
		@Override
		public void onTransferProgress(int taskId, int[] factor, Bundle data) {
		}

		@Override
		public void onProgress(int taskId, int[] factor, Bundle data) {
			final int progress = factor[0];
			final String message = mContext.getString(R.string.combine_ing);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					leProgressDialog.changeProgress(progress, new String[] { message });
                    // show runs on every update and resets the title to the combining text each
                    // time.
                    showCombineProgressDialog();
				}
			});
		}

		@Override
		public void onFinish(Bundle data) {
			final String message = mContext.getString(R.string.combine_succeed);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Sets the bar to 100, then shows and at once dismisses the dialog.
					leProgressDialog.changeProgress(100, new String[] { message });
                    showCombineProgressDialog();
                    dismissCombineProgressDialog();
				}
			});
		}
	};


    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are matched on MyCheckGroupLayout.combineReturn, not on SELECT_CONTACTS.
		if (requestCode == MyCheckGroupLayout.combineReturn) {
			// 获取结果
			if (resultCode == Activity.RESULT_OK) {
				// ...并合并修改界面
				merged_count++;
				need_merge_count--;
				setGroupCount(need_merge_count);
				// Missing extras default to -1 for the group and -3 for the contact id; both go to
				// showResult unchecked.
				int groupId = data.getIntExtra("groupId", -1);
				int itemId = data.getIntExtra("cid", -3);
				String name = data.getStringExtra("contactName");
				String phone = data.getStringExtra("phone");
				listAdapter.showResult(groupId, name, phone, itemId);
				// Merging the last waiting group one at a time also opens the finish dialog.
				if (need_merge_count == 0) {
				    showDialog();
                }
			}
		}
	}

	private void setGroupCount(int count) {
		// Formats the count into the total_combine_need text and capitalizes its first letter.
		String stringResult = Messagebuilder.newMessageBuilder(this).merge(R.string.total_combine_need, count);
		stringResult = Messagebuilder.toUpperCaseFirst(stringResult);
		combineGroupCount.setText(stringResult);
	}
	
	/**
	 * Cancel closes the screen. Confirm clears the operation timer, saves backupContact as true,
	 * opens the main activity as single-top with a backupContact extra, and closes this screen.
	 */
	private void showDialog() {
	    final Dialogs.ConfirmDialog dialog = new  Dialogs.ConfirmDialog(this, 0);
        dialog.setMessage(R.string.combine_group_finish);
        dialog.setNegativeButton(R.string.exit_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int whichButton) {
                dlg.dismiss();
                finish();
            }
        });
        dialog.setPositiveButton(R.string.notify_activity_message1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int whichButton) {
                OperationEnableTimer.clearEnable();
                OperationEnableTimer.disableOperation(0);
                Intent intent =new Intent(CombineContactMainActivity.this,Config.mainActivity);
                intent.putExtra("backupContact", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                SettingTools.saveBoolean(mContext, "backupContact", true);
                startActivity(intent);
                finish();
                dlg.dismiss();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
                // Only the first Back press closes the screen; returning false lets the dialog
                // handle the key as well.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    finish();
                    dlg.dismiss();
                }
                return false;
            }

        });
        if (!isFinishing()) {
            dialog.show();
        }
	}
	

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView arg0, int scrollState) {
			// Images load only while the list is idle, which keeps scrolling free of image work.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				listAdapter.setLoadImage(true);
				listAdapter.startLoadImage();
			} else {
				listAdapter.setLoadImage(false);
			}
		}

		@Override
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		}
	};

	public void doNotCombine(int groupIndex) {
		// Pre-decrements before display. Example: 1 waiting and 0 merged gives 0 waiting, but no
		// dialog opens because nothing was merged.
		setGroupCount(--need_merge_count);
		listAdapter.removeGroup(groupIndex);
		if (need_merge_count == 0 && merged_count != 0) {
		    showDialog();
		}
	}

}
