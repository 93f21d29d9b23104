/*
 * Lists SMS conversations that can be restored, lets the user pick some, and starts a restore task
 * for the picked ones. Loading runs on a background thread through PageTask and ThreadAsyncTask,
 * and the result is posted back to the UI thread to show the list, an empty view or the network
 * error view. The adapter reports each change in the selection count to smsCount and the two
 * buttons, and onClick reads that count to choose between restoring, leaving, selecting all and
 * selecting none. The restore list is built by matching the adapter's checked flags to smsList by
 * index.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.fragment.restore;

import android.content.Context;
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
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsCheckUtil;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;
import com.lenovo.leos.cloud.sync.row.sms.view.SmsListAdapter;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.row.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsRestoreServiceV2Impl;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2;
import com.lenovo.leos.cloud.sync.row.smsv2.util.ContactNameCache;
import com.lenovo.leos.cloud.sync.row.smsv2.view.SmsContactListAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SmsRestoreContactFragment extends BaseFragment implements android.view.View.OnClickListener {

    public static final String TAG = "Fragment.";
    private SmsServiceV2 smsService;
    private View root;

    /**
     * Replaced by the background query, and shared with the adapter and buildBackupSmsList, so its
     * order must match the adapter's checked flags.
     */
    private List<SmsConversation> smsList;
    /**
     * Set to the selected count by the adapter listener, and read by onClick to decide what each
     * button does.
     */
    private int smsCount;
    private SmsContactListAdapter adapter;

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.sms_contact_fragment, container, false);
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
    }

    /**
     * Handles the network error view: refresh reloads everything through initData, and the other
     * button opens the system network settings.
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
            }
        }
    };

    @Override
    protected void initView() {
        listView = (ListView) root.findViewById(R.id.smslist);
        // The list stays hidden until PageTask has delivered conversations.
        listView.setVisibility(View.GONE);
        initButton();
    }

    @Override
    public void initData() {
        // The views are switched only once both layouts have been set up: loading is shown, while
        // the list and the error view are hidden.
        if (progressLayout != null && networkLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
        }
        // A new service and an empty list on every call, so a refresh reloads from scratch instead
        // of adding to old data.
        smsService = new SmsRestoreServiceV2Impl(getActivity());
        smsList = new ArrayList<SmsConversation>();
        PageTask pageTask = new PageTask(context);
        pageTask.execute(new String[]{null});
    }

    @Override
    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.restore_sms);
    }

    @Override
    protected void initBlankLayout() {
        blankLayout = (RelativeLayout) root.findViewById(R.id.app_blank_tab);
        // Hidden at first; onPostExecute shows it only when the query succeeds but finds no
        // conversations.
        blankLayout.setVisibility(View.GONE);
        blankText = (TextView) blankLayout.findViewById(R.id.blank_info);
        smsBG = (ImageView) blankLayout.findViewById(R.id.blank_bg);
        smsBG.setImageResource(R.drawable.no_sms_bg);
        blankText.setText(R.string.no_sms_backuped);
    }

    private void initButton() {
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
        // Copies the checked flags so the list passed to the task reflects the selection at the
        // moment of the click.
        List<Boolean> checked = new ArrayList<Boolean>(adapter.mChecked);
        taskTypeValue = 1;
        taskModuleValue = 1;

        // The task manager is set up before start, and the progress dialog is shown only after the
        // task has begun.
        TaskHoldersManager.init(2, 1);
        TaskHoldersManager.start(context, progressListeners, 1, buildBackupSmsList(checked, smsList));
        showProgressDialog();
    }

    @Override
    protected int getTaskType() {
        return 2;
    }

    /**
     * Keeps the conversations whose flag at the same index is true, in their original order; for
     * example, flags [true, false, true] select items 0 and 2. checkedList needs at least as many
     * entries as smsList.
     */
    public List<SmsConversation> buildBackupSmsList(List<Boolean> checkedList, List<SmsConversation> smsList){
        List<SmsConversation> selectedSmsList = new ArrayList<SmsConversation>();
        for (int i = 0; i < smsList.size(); i++) {
            if (checkedList.get(i)) {
                selectedSmsList.add(smsList.get(i));
            }
        }
        return selectedSmsList;
    }

    class PageTask extends ThreadAsyncTask<String, Integer, List<SmsConversation>> {
        private Context context;

        @Override
        protected void onPostExecute(List<SmsConversation> result) {
            progressLayout.setVisibility(View.GONE);
            if (result != null) {
                if (smsList.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    operationLayout.setVisibility(View.VISIBLE);
                    adapter = new SmsContactListAdapter(context, smsList, onSmsCountChangedListener);
                    // Clearing the selection here leads the count listener to set the buttons to
                    // their zero-selection labels.
                    adapter.selectNone();
                    listView.setAdapter(adapter);
                    networkLayout.setVisibility(View.GONE);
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

        public PageTask(Context context) {
            super();
            this.context = context;
            // The worker thread is then named "ThreadAsyncTask-SmsRestoreContactFragment".
            this.setName("-SmsRestoreContactFragment");
        }

        @Override
        protected List<SmsConversation> doInBackground(String... params) {
            List list = null;
            try {
                // Contact names are loaded before the query so that conversations can be matched
                // to names.
                ContactNameCache.getInstance(context).loadAllData();
                smsList = smsService.queryConversation(-1, 0);
                // Only a result code other than 3 counts as success: name observers are notified
                // and the list is returned, otherwise null leads to the network error view.
                if (smsService.getResult() != 3) {
                    PhoneNum2NameObserver.getInstance().notifyObservable();
                    list = smsList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        // Named conversations first, unnamed ones last; also sums up the message count.
        private List<SmsConversation> sortContactList(List<SmsConversation> list) {
            LinkedList<SmsConversation> hasNameList = new LinkedList<SmsConversation>();
            for (SmsConversation item : list) {
                SmsRestoreContactFragment.this.smsCount += item.getCount();
                if (!TextUtils.isEmpty(item.name)) {
                    hasNameList.addFirst(item);
                } else {
                    hasNameList.addLast(item);
                }
            }
            return hasNameList;
        }
    }

    private SmsListAdapter.OnSmsCountChangedListener onSmsCountChangedListener = new SmsListAdapter.OnSmsCountChangedListener() {
        @Override
        public void onCountChanged(int count) {
            // With 3 selected, the restore button reads "<recovery> (3)" and the other button
            // offers select none. With 0, they become cancel and select all.
            smsCount = count;
            if (count != 0) {
                backupButton.setText(context.getString(R.string.action_recovery) + " ("
                        + count + ")");
                cancelButton.setText(R.string.select_none);
            } else {
                backupButton.setText(R.string.cancel);
                cancelButton.setText(R.string.app_selectall_button_text);
            }
        }
    };

    @Override
    public void notifyChangeName() {
    }

    @Override
    public void onClick(View v) {
        if (v == backupButton) {
            // When nothing is selected, the restore button acts as cancel: it clears the current
            // task and closes the activity.
            if (smsCount != 0) {
                if (SmsCheckUtil.isWriteSmsPermission(context)) {
                    // The restore starts only if SMS write permission is held, and the selection
                    // is then cleared.
                    startTask();
                    adapter.selectNone();
                }
            } else {
                ReaperUtil.trackUserAction("smsBackupReturn", "smsBackupSelect");
                TaskHoldersManager.clearCurrentTask();
                context.finish();
            }
        } else if (v == cancelButton) {
            // A single button switches between clearing a selection and selecting everything,
            // depending on the current count.
            if (smsCount != 0) {
                adapter.selectNone();
            } else {
                adapter.selectAll();
            }
        }
    }

    @Override
    protected void afterFinish(Bundle bundle) {
        super.afterFinish(bundle);
        // Once the task finishes, the default SMS application is restored through SmsUtil.
        SmsUtil.restoreDefaultSmsApplication(context);
    }

    // Minimal AsyncTask-like helper: runs the work on a plain thread and posts the result to the UI thread.
    abstract class ThreadAsyncTask<Params, Progress, Result> {
        /**
         * Each call to execute creates and starts a new thread.
         */
        private Thread thread = null;
        public String name = "";

        public String getName() {
            return this.name;
        }

        public void setName(final String name) {
            this.name = name;
        }

        protected void onPreExecute() {
        }

        protected abstract Result doInBackground(Params... params);

        protected void onPostExecute(final Result result) {
        }

        public ThreadAsyncTask<Params, Progress, Result> execute(final Params... params) {
            // onPreExecute runs on the calling thread, before the worker thread exists.
            onPreExecute();
            thread = new Thread("ThreadAsyncTask" + getName()) {
                public void run() {
                    // The work runs on the worker thread, and its result goes to onPostExecute on
                    // the UI thread.
                    final Result result = ((Result) doInBackground(params));
                    ThreadUtil.runOnUiThread(new Runnable() {
                        public void run() {
                            onPostExecute((Result) result);
                        }
                    });
                }
            };
            thread.start();
            return this;
        }
    }
}
