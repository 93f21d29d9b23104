/*
 * Shows the SMS list for the time view, loads it on a worker thread and lets the user select
 * messages to back up. initData builds a SmsListAdapter off the UI thread, then attaches it and a
 * scroll listener on the UI thread. The adapter reports back through dataUpdatedCallback, which
 * switches between the loading, list, blank and network-error layouts, and through onCountChanged,
 * which stores smsCount and relabels the two buttons. onClick reads smsCount to choose between
 * starting the backup task, toggling the selection or leaving the screen. The fragment registers
 * with PhoneNum2NameObserver in initData and unregisters in onDestroy.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.fragment;

import android.os.Bundle;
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
import com.lenovo.leos.cloud.sync.row.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2Impl;
import com.lenovo.leos.cloud.sync.row.smsv2.view.DataUpdatedCallback;
import com.lenovo.leos.cloud.sync.row.smsv2.view.SmsListAdapter;

public class SmsTimeFragment extends BaseFragment implements View.OnClickListener {

    private SmsServiceV2 smsService;
    private SmsListAdapter listAdapter;
    /**
     * Number of selected messages as last reported by onCountChanged; zero makes the backup button
     * leave the screen and the other button select all.
     */
    private int smsCount;
    private View root;
    public static final String TAG = "Fragment.";

    /**
     * Handles the two buttons of the network-error layout: refresh reruns the whole load through
     * initData, and settings opens the system network settings.
     */
    private View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.app_list_refresh:
                initData();
                break;
            case R.id.app_list_set:
                Networks.opentNetworkSettingActivity(getActivity());
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void initView() {
        // The list starts hidden and is shown only by updateView once the adapter has rows.
        listView = (ListView) root.findViewById(R.id.smslist);
        listView.setVisibility(View.GONE);
        initButton();
    }

    @Override
    public void initData() {

        // The null check skips this before the layouts exist; on a later call, such as from the
        // refresh button, it puts the screen back into the loading state before reloading.
        if (progressLayout != null && networkLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
        }

        // A new service and a new adapter are built on each call, so a refresh discards the
        // previous adapter together with its selection.
        smsService = new SmsServiceV2Impl(context);
        PhoneNum2NameObserver.getInstance().addObservable(this);//注册监听号码变化数据集变化
        // Creating the adapter and its first refreshData run on a plain thread so the query stays
        // off the UI thread; the view work is posted back with runOnUiThread.
        Thread initAdapter = new Thread(new Runnable() {
            @Override
            public void run() {
                listAdapter = new SmsListAdapter(context, 0L, dataUpdatedCallback, smsService);
                listAdapter.refreshData();
                ThreadUtil.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        listView.setAdapter(listAdapter);
                        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView absListView, int i) {
                            }
                            @Override
                            public void onScroll(AbsListView absListView, int first, int count,
                                    int total) {
                                // Loads more when fewer than three rows remain below the visible
                                // ones: with total 50, first 40 and count 8, 50 - 40 - 8 = 2, so
                                // updateDataIfPossible runs.
                                if ((total - first - count) < 3) {
                                    listAdapter.updateDataIfPossible();
                                } else if (first < total - 2000) {
                                    listAdapter.recoverCacheData();
                                }
                            }
                        });
                    }
                });
            }
        });
        initAdapter.start();
    }

    @Override
    protected void startTask() {
        // Passes progressListeners, type 2 and the adapter's chosen messages, then shows the
        // progress dialog titled by getProgressDialogTitle. listAdapter must already be set, so
        // this relies on initData's worker having run.
        TaskHoldersManager.init(1, 1);
        TaskHoldersManager.start(context,progressListeners, 2,
                listAdapter.getChooseResult());
        showProgressDialog();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.sms_time_fragment, container, false);
        setOnNetButtonClicked(onNetButtonClickListener);
        return root;
    }

    @Override
    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.backup_sms);
    }

    @Override
    protected void initBlankLayout() {
        // The blank layout stays hidden until updateView finds no rows after hasQueryData turns
        // true.
        blankLayout = (RelativeLayout) root.findViewById(R.id.app_blank_tab);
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
        progressLayout = (RelativeLayout) root.findViewById(R.id.app_loading_tab);
        progressLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initOperationLayout() {
        operationLayout = (LinearLayout) root.findViewById(R.id.operation_layout);
        operationLayout.setVisibility(View.GONE);
    }

    private void initButton() {
        backupButton = (Button) root.findViewById(R.id.backupButton);
        cancelButton = (Button) root.findViewById(R.id.cancelButton);
        backupButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // The labels start in the nothing-selected state, matching what onCountChanged sets for a
        // count of zero.
        backupButton.setText(R.string.cancel);
        cancelButton.setText(R.string.app_selectall_button_text);
    }

    @Override
    public void onClick(View v) {
        // With messages selected the backup button starts the task and then clears the selection;
        // with none it records the action, clears the current task and finishes the activity.
        if (v == backupButton) {
            if (smsCount != 0) {
                startTask();
                listAdapter.selectAll(false);
            } else {
                ReaperUtil.trackUserAction("smsBackupReturn", "smsBackupSelect");
                TaskHoldersManager.clearCurrentTask();
                context.finish();
            }
        } else if (v == cancelButton) {
            // The other button clears the selection when something is selected and selects all
            // when nothing is.
            listAdapter.selectAll(smsCount != 0 ? false : true);
        }
    }

    @Override
    protected int getTaskType() {
        return 1;
    }

    /**
     * Each callback posts its work with runOnUiThread, so the view changes and the smsCount write
     * happen on the UI thread.
     */
    private DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {
        @Override
        public void dataUpdated(final int result) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listAdapter != null) {
                        // Result 0 goes to updateView, and result 3 hides every other layout and
                        // shows the network-error layout; for any result the rows are then
                        // refreshed.
                        if (result == 0) {
                            updateView();
                        }
                        if (result == 3) {
                            blankLayout.setVisibility(View.GONE);
                            operationLayout.setVisibility(View.GONE);
                            listView.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.GONE);
                            networkLayout.setVisibility(View.VISIBLE);
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                }

                private void updateView() {
                    // With rows, the list and the operation bar are shown and loading is hidden.
                    // With no rows, the blank layout appears only once hasQueryData is true; until
                    // then the loading layout stays visible.
                    if (listAdapter.getCount() != 0) {
                        blankLayout.setVisibility(View.GONE);
                        operationLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);
                        listAdapter.notifyDataSetChanged();
                        progressLayout.setVisibility(View.GONE);
                    } else if (listAdapter.hasQueryData()){
                        progressLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        operationLayout.setVisibility(View.GONE);
                        blankLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public void onCountChanged(final int count) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A count of 5 labels the backup button with the backup text followed by "
                    // (5)" and switches the other button to select none.
                    smsCount = count;
                    if (count != 0) {
                        backupButton.setText(getResources().getString(
                                R.string.action_backup)
                                + " (" + count + ")");
                        cancelButton.setText(R.string.select_none);
                    } else {
                        backupButton.setText(R.string.cancel);
                        cancelButton.setText(R.string.app_selectall_button_text);
                    }
                }
            });
        }
    };
    public void onDestroy(){
        super.onDestroy();
        // Undoes the registration made in initData, so name changes stop reaching this fragment.
        PhoneNum2NameObserver.getInstance().removeObservable(this);
    }
    @Override
    public void notifyChangeName() {
        if(listAdapter != null){
            ThreadUtil.runOnUiThread(new Runnable(){
                public void run(){
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
