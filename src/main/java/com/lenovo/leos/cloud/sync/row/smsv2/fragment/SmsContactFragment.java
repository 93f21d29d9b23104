/*
 * Loads SMS conversations on a background task, shows them in a checkable list, and backs up the
 * ones the user picks. initData creates a service and an empty list, then starts a PageTask.
 * PageTask loads the contact name cache, notifies name observers and queries conversations off the
 * UI thread. onPostExecute then shows one of three states: the list with the operation bar, the
 * blank layout, or the network-error layout. The adapter reports how many items are selected
 * through onSmsCountChangedListener, which stores smsCount and relabels the two buttons. onClick
 * reads smsCount to choose between starting the backup and closing the screen, and between
 * clearing and selecting all.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.view.SmsListAdapter;
import com.lenovo.leos.cloud.sync.row.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2Impl;
import com.lenovo.leos.cloud.sync.row.smsv2.util.ContactNameCache;
import com.lenovo.leos.cloud.sync.row.smsv2.view.SmsContactListAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SmsContactFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "Fragment.";
    private View root;
    private SmsServiceV2 smsService;

    /**
     * Handles the network-error layout's buttons: refresh reruns the whole load through initData,
     * and settings opens the system network settings through Networks.
     */
    private View.OnClickListener onNetButtonClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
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

    /**
     * Selection count last reported by the adapter. While it is zero, the backup button acts as
     * cancel and the cancel button acts as select all.
     */
    private int smsCount;

    /**
     * Replaced on every initData and filled by PageTask. buildBackupSmsList indexes it in step
     * with the adapter's checked flags, so both must keep the same order and length.
     */
    private List<SmsConversation> smsList;
    private  SmsContactListAdapter  adapter;
    /**
     * Example: a count of 3 makes the backup button read the action_backup text followed by " (3)"
     * and the cancel button read select_none. A count of 0 turns them back into cancel and select
     * all.
     */
    private SmsListAdapter.OnSmsCountChangedListener onSmsCountChangedListener = new SmsListAdapter.OnSmsCountChangedListener() {

        @Override
        public void onCountChanged(int count) {
            smsCount = count;
            if (count != 0) {
                backupButton.setText(context.getString(R.string.action_backup) + " (" + count + ")");
                cancelButton.setText(R.string.select_none);
            } else {
                backupButton.setText(R.string.cancel);
                cancelButton.setText(R.string.app_selectall_button_text);
            }
        }
    };

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.sms_contact_fragment, container, false);
        // Registers the refresh/settings handler so the network-error layout's buttons reach
        // initData and the settings screen.
        setOnNetButtonClicked(onNetButtonClickListener);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }


    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard();
    }


    protected void initView() {
        listView = (ListView) root.findViewById(R.id.smslist);
        listView.setVisibility(View.GONE);
        initButton();
    }

    public void initData() {
        // On the first load these layouts may not be set up yet, so the visibility reset is
        // skipped. On a refresh it hides the list and the error view and shows progress.
        if (progressLayout != null && networkLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
        }
        // A new service and a new empty list on each call, so a refresh drops earlier results.
        smsService = new SmsServiceV2Impl(getActivity());
        smsList = new ArrayList<SmsConversation>();
        PageTask task = new PageTask(context);
        // A new task is created each time, because an AsyncTask instance can only be executed
        // once.
        task.execute((String) null);
    }


    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.backup_sms);
    }

    class PageTask extends AsyncTask<String, Integer, List<SmsConversation>> {
        private Context context;

        public PageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<SmsConversation> doInBackground(String... str) {
            // The name cache is loaded and observers are notified on the worker thread before the
            // query, so none of this blocks the UI.
            ContactNameCache.getInstance(context).loadAllData();
            PhoneNum2NameObserver.getInstance().notifyObservable();
            // Stored in the field as well as returned. onPostExecute checks smsList.size() and
            // startTask reads smsList, and both see this same list.
            smsList = smsService.queryConversation(-1, 0);
            return smsList;
        }


        private List<SmsConversation> sortContactList(List<SmsConversation> list) {
            LinkedList<SmsConversation> hasNameList = new LinkedList<SmsConversation>();
            for (SmsConversation conversation : list) {
                smsCount = smsCount + conversation.getCount();
                if (!TextUtils.isEmpty(conversation.name)) {
                    hasNameList.addFirst(conversation);
                    continue;
                }
                hasNameList.addLast(conversation);
            }
            return hasNameList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<SmsConversation> result) {
            // Progress is hidden in every outcome. A null result shows the network-error layout,
            // an empty list shows the blank layout, and anything else shows the list and the
            // operation bar.
            progressLayout.setVisibility(View.GONE);
            if (result != null) {
                if (smsList.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    operationLayout.setVisibility(View.VISIBLE);
                    networkLayout.setVisibility(View.GONE);
                    // A new adapter is built on each load over the same list instance. Its
                    // selection is then cleared before it is attached.
                    adapter = new SmsContactListAdapter(context, smsList, onSmsCountChangedListener);
                    adapter.selectNone();
                    listView.setAdapter(adapter);
                } else {
                    listView.setVisibility(View.GONE);
                    blankLayout.setVisibility(View.VISIBLE);
                    networkLayout.setVisibility(View.GONE);
                }
            } else {
                listView.setVisibility(View.GONE);
                blankLayout.setVisibility(View.GONE);
                networkLayout.setVisibility(View.VISIBLE);
            }
        }

    }


    @Override
    protected void initBlankLayout() {
        // The no_sms_to_backup string is used both as the visible text and as the content
        // description of the image and the text.
        blankLayout = (RelativeLayout) root.findViewById(R.id.app_blank_tab);
        blankLayout.setVisibility(View.GONE);
        blankText = (TextView) blankLayout.findViewById(R.id.blank_info);
        smsBG = (ImageView) blankLayout.findViewById(R.id.blank_bg);
        String desc = getString(R.string.no_sms_to_backup);
        smsBG.setImageResource(R.drawable.no_sms_bg);
        smsBG.setContentDescription(desc);
        blankText.setText(R.string.no_sms_to_backup);
        blankText.setContentDescription(desc);
    }


    private void initButton() {
        // Both buttons route to this fragment's onClick, which tells them apart by comparing the
        // view reference.
        backupButton = (Button) root.findViewById(R.id.backupButton);
        cancelButton = (Button) root.findViewById(R.id.cancelButton);
        backupButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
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


    @Override
    protected void startTask() {
        // Copies the adapter's checked flags and builds the backup list from them right away. In
        // onClick this runs before adapter.selectNone() clears the selection.
        List<Boolean> checked = new ArrayList<Boolean>(adapter.mChecked);
        taskTypeValue = 1;
        taskModuleValue = 1;
        // init must come before start. The list handed to start contains only the checked
        // conversations.
        TaskHoldersManager.init(1, 1);
        TaskHoldersManager.start(context, progressListeners, 1,
                buildBackupSmsList(checked, smsList));

        // The dialog's title comes from getProgressDialogTitle.
        showProgressDialog();
    }

    /**
     * Pairs flag i with conversation i. Example: flags [true, false, true] over [A, B, C] give [A,
     * C]. If mChecked is shorter than msgs, get throws IndexOutOfBoundsException.
     */
    public List<SmsConversation> buildBackupSmsList(List<Boolean> mChecked, List<SmsConversation> msgs) {
        List<SmsConversation> smsList = new ArrayList<SmsConversation>();
        for (int i = 0; i < msgs.size(); i++) {
            if (mChecked.get(i)) {
                smsList.add(msgs.get(i));
            }
        }
        return smsList;
    }

    public void onClick(View v) {
        // Backup button: with a selection it starts the task and then clears the selection; with
        // none it acts as cancel.
        if (v == backupButton) {
            if (smsCount != 0) {
                startTask();
                adapter.selectNone();
            } else {
                // Cancel path: logs the user action, clears the current task in
                // TaskHoldersManager, and finishes the hosting activity.
                ReaperUtil.trackUserAction("smsBackupReturn", "smsBackupSelect");
                TaskHoldersManager.clearCurrentTask();
                context.finish();
            }
        } else if (v == cancelButton) {
            // Cancel button toggles: clears the selection if anything is selected, otherwise
            // selects all.
            if (smsCount != 0) {
                adapter.selectNone();
            } else {
                adapter.selectAll();
            }
        }
    }

    @Override
    protected int getTaskType() {
        return 1;
    }

    @Override
    public void notifyChangeName() {

    }
}
