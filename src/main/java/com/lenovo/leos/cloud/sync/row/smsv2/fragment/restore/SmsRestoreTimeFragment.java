/*
 * Lists SMS messages from the restore service in a selectable, lazily paged list and restores the
 * chosen ones. initData resets the adapter slots, registers with PhoneNum2NameObserver and builds
 * a SmsListAdapter on a background thread. The UI thread then attaches that adapter and wires
 * paging on scroll. The adapter reports back through dataUpdatedCallback: its result code picks
 * between the list, blank, progress and network-error views, and its selected count drives the two
 * button labels. Pressing the action button while something is selected starts a restore task
 * through TaskHoldersManager, and afterFinish then restores the default SMS application.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.fragment.restore;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsCheckUtil;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.row.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsRestoreServiceV2Impl;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2;
import com.lenovo.leos.cloud.sync.row.smsv2.view.DataUpdatedCallback;
import com.lenovo.leos.cloud.sync.row.smsv2.view.SmsListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SmsRestoreTimeFragment extends BaseFragment implements View.OnClickListener {
       
    public static final String TAG = "Fragment.";
    
	/**
	 * Indexed by tab, but only the currentTab slot is read; initListAdapters replaces this list
	 * with four null slots before each load.
	 */
	private List<SmsListAdapter> listAdapters = new ArrayList<SmsListAdapter>(4);
	private View root;	
	/**
	 * Buttons on the network-error layout. Refresh reloads the list from the start. Set
	 * opens the system network settings.
	 */
	private View.OnClickListener onNetButtonClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.app_list_refresh:
					initData();
					break;
				case R.id.app_list_set:
					Networks.opentNetworkSettingActivity(getActivity());
					break;
			}
		}	
	};
	
	private SmsServiceV2 smsService;
	/**
	 * Selected count from the last onCountChanged; zero switches both buttons to their cancel and
	 * select-all roles.
	 */
	private int smsCount;
	private int lastResult;
	/**
	 * Nothing in this class changes it, so every lookup reads slot 0, which is where the loader
	 * inserts its adapter.
	 */
	private int currentTab = 0;
	
	@Override
	protected void initView() {
	    // Relies on root, which createBodyView inflates; the list stays hidden until
	    // showResultView has rows to show.
	    listView = (ListView)(root.findViewById(R.id.smslist));
		listView.setVisibility(View.GONE);
		initButton();
	}
	
	@Override
	public void initData() {
		initListAdapters();
		// Guards against layouts that may not be built yet; when they exist, a reload shows only
		// the progress view.
		if(progressLayout != null && networkLayout != null) {
			progressLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			networkLayout.setVisibility(View.GONE);
		}
		smsService = new SmsRestoreServiceV2Impl(context);
		// addObservable ignores duplicates, so pressing refresh, which calls initData again, does
		// not register this fragment twice; onDestroy removes it.
		PhoneNum2NameObserver.getInstance().addObservable(this);
		Thread initAdapter = new Thread(new Runnable() {
            @Override
            public void run() {
                 // The adapter is built and its first data loaded off the UI thread; until the add
                 // below, slot 0 still holds null, so dataUpdatedCallback finds no adapter and
                 // skips its update.
                 final SmsListAdapter listAdapter = new SmsListAdapter(context, 0L, dataUpdatedCallback, smsService);
                 listAdapter.refreshData();
                 // add(0, …) inserts ahead of the four nulls instead of replacing one, so get(0)
                 // now returns this adapter.
                 listAdapters.add(0, listAdapter);
                 ThreadUtil.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         // Syncs the button labels with the adapter's initial selection before the
                         // list is shown.
                         dataUpdatedCallback.onCountChanged(listAdapter.getSelectedCount());
                         listView.setAdapter(listAdapter);
                         listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                             
                             @Override
                             public void onScrollStateChanged(AbsListView view, int scrollState) {
                             }
                             
                             @Override
                             public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                 // Fewer than 3 rows left below the visible window loads more;
                                 // otherwise, if more than 2000 rows lie from the first visible
                                 // one to the end, the cache is recovered. For example, with 2500
                                 // rows and the first visible at 100, 100 < 500, so
                                 // recoverCacheData runs.
                                 if(totalItemCount - firstVisibleItem - visibleItemCount < 3){
                                     listAdapter.updateDataIfPossible();
                                 }else if(firstVisibleItem < totalItemCount - 2000){
                                     listAdapter.recoverCacheData();
                                 }
                             }
                         });
                         // Passed as result 0 so the list or blank view replaces the progress
                         // view.
                         updateAllView(0,listAdapter);
                     }
                 });
            }
		}, "LoadData-SmsRestoreTimeFragment");
        initAdapter.start();
	}

    private void initListAdapters() {
		listAdapters = new ArrayList<SmsListAdapter>(4);
		listAdapters.add(null);
		listAdapters.add(null);
		listAdapters.add(null);
		listAdapters.add(null);
	}

	
	@Override
	protected void startTask() {
		// Starts the restore of the current tab's selection with type 2, the same value
		// getTaskType returns; onClick clears the selection only after this call.
		TaskHoldersManager.init(2, 1);		
		SmsListAdapter listAdapter = listAdapters.get(currentTab);
		TaskHoldersManager.start(context, progressListeners, 2, listAdapter.getChooseResult());
		showProgressDialog();	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Data loads once the activity exists, which makes context usable for the service and
		// adapter.
		initData();
	}

	@Override
	protected View createBodyView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// Every init method below reads views from root, so they depend on this inflation having
		// happened.
		root = inflater.inflate(R.layout.sms_time_fragment, container, false);
		setOnNetButtonClicked(onNetButtonClickListener);
		return root;
	}
	
	@Override
	protected CharSequence getProgressDialogTitle() {
		return getText(R.string.restore_sms);
	}

	@Override
	protected void initBlankLayout() {
	    // Hidden until showResultView finds an empty adapter that has finished querying.
	    blankLayout = (RelativeLayout)root.findViewById(R.id.app_blank_tab);
	    blankLayout.setVisibility(View.GONE);
	    blankText = (TextView) blankLayout.findViewById(R.id.blank_info);	    
	    smsBG = (ImageView) blankLayout.findViewById(R.id.blank_bg);
		smsBG.setImageResource(R.drawable.no_sms_bg);
		blankText.setText(R.string.no_sms_in_time_zone);
	}
	
	@Override
	protected void initNetworkErrorLayout() {
	}

	@Override
	protected void initProgressLayout() {
	    progressLayout = (RelativeLayout)root.findViewById(R.id.app_loading_tab);
		// Visible from the start, so the loading view shows until the first result arrives.
		progressLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initOperationLayout() {
		operationLayout =(LinearLayout)(root.findViewById(R.id.operation_layout));
		operationLayout.setVisibility(View.GONE);
	}
	
	private void initButton() {
		backupButton = (Button)root.findViewById(R.id.backupButton);
	    cancelButton = (Button)root.findViewById(R.id.cancelButton);
	    backupButton.setOnClickListener(this);
	    cancelButton.setOnClickListener(this);
	    
	    // These labels match a zero selection; onCountChanged swaps them once something is
	    // selected.
	    backupButton.setText(R.string.cancel);
	    cancelButton.setText(R.string.app_selectall_button_text);
	}
	
	@Override
    public void onClick(View v) {
        boolean toSelectedAll;
        SmsListAdapter listAdapter = listAdapters.get(currentTab);
        // backupButton acts as restore when something is selected and as cancel when nothing is.
        // With smsCount 0 it clears the current task and finishes the activity. Otherwise it
        // starts the task only if SMS write permission is granted, then clears the selection.
        if(v == backupButton){
    		if(smsCount != 0){
                if(SmsCheckUtil.isWriteSmsPermission(context)){
                    startTask();		
                    listAdapter.selectAll(false);
                }
    		}else{
    		    ReaperUtil.trackUserAction("smsBackupReturn", "smsBackupSelect");
    			TaskHoldersManager.clearCurrentTask();
    			context.finish();
    		}
        }else if(v == cancelButton){
			// Selects all when nothing is selected and clears everything otherwise, matching the
			// label onCountChanged gave cancelButton.
			toSelectedAll = smsCount == 0; 
			listAdapter.selectAll(toSelectedAll);
        }
    }
	
	private DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {
		@Override
		public void dataUpdated(final int result) {
		    // Looked up on the calling thread; it can still be null while initData's loader is
		    // running.
		    final SmsListAdapter listAdapter = listAdapters.get(currentTab);
		    ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listAdapter != null) {
                        updateAllView(result, listAdapter);
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
		}
		
		@Override
		public void onCountChanged(final int count) {
		    ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For example, a count of 5 labels backupButton with the recovery text
                    // followed by " (5)" and cancelButton with select-none.
                    smsCount = count;
                    if (count != 0) {
                        backupButton.setText(getResources().getString(R.string.action_recovery) + " (" + count + ")");
                        cancelButton.setText(R.string.select_none);
                    } else {
                        backupButton.setText(R.string.cancel);
                        cancelButton.setText(R.string.app_selectall_button_text);
                    }
                }
            });
        }	
	};
	
	private void updateAllView(int result, SmsListAdapter listAdapter) {
		this.lastResult = result;
		// Code 3 shows the network-error view and 0 shows the list or blank view; any other code
		// is only recorded and leaves the views as they are.
		switch (lastResult) {
			case 3:
				showNewworkView();
				break;
			case 0:
				showResultView(listAdapter);
				break;
		}
	}
	
	private void showResultView(SmsListAdapter listAdapter) {
		if(listAdapter != null) {
			// A non-empty list is shown, with its selection reset to none when it first appears. An
			// empty list shows the blank view only once hasQueryData is true; otherwise the
			// progress view stays.
			if (listAdapter.getCount() != 0) {
			    // Taken before the list is made visible, so it is true only when the rows first
			    // appear; the selection and count are then reset to none.
			    boolean firstShow = listView.getVisibility() != View.VISIBLE;
			    blankLayout.setVisibility(View.GONE);
				operationLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);
				listAdapter.notifyDataSetChanged();
				progressLayout.setVisibility(View.GONE);
				networkLayout.setVisibility(View.GONE);
				if (firstShow) {
					dataUpdatedCallback.onCountChanged(0);
					listAdapter.selectAll(false);
				}
			}else  if(listAdapter.hasQueryData()){
			    progressLayout.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				operationLayout.setVisibility(View.GONE);
				blankLayout.setVisibility(View.VISIBLE);
				networkLayout.setVisibility(View.GONE);
			}
		}
	}
	
	private void showNewworkView(){
	    // Hides every other layout so only the network-error layout with its refresh and settings
	    // buttons remains.
	    blankLayout.setVisibility(View.GONE);
		operationLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);
		networkLayout.setVisibility(View.VISIBLE);
		Log.i("Jig", "In SmsTimeRestore NETWORKERROR");
	}
    
    @Override
    protected int getTaskType() {
        // Same task type passed to TaskHoldersManager in startTask.
        return 2;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so later name notifications no longer reach this destroyed fragment.
        PhoneNum2NameObserver.getInstance().removeObservable(this);
    }
    
    @Override
    public void notifyChangeName() {
        // Called from PhoneNum2NameObserver on whatever thread notifies; the redraw is posted to
        // the UI thread, and nothing happens before an adapter exists.
        final SmsListAdapter listAdapter = listAdapters.get(currentTab);
        if(listAdapter != null){
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }
    
    @Override
    protected void afterFinish(Bundle data) {
        super.afterFinish(data);
        // Runs after the task completes and the base class has handled the result bundle.
        SmsUtil.restoreDefaultSmsApplication(context);
    }
    
}
