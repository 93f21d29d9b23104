/*
 * Lists SMS messages from the restore service and lets the user search them, select some and start
 * a restore task. initData builds an SmsListAdapter on a worker thread and attaches it to the list
 * on the UI thread. The adapter reports back through dataUpdatedCallback, which switches between
 * the blank, list, network and progress layouts and relabels the two buttons by the selected
 * count. doSearch either reruns the adapter search on a new thread or, for an unchanged keyword,
 * only redisplays the list after a delay. afterFinish clears the selection when a task ends with
 * result 0, and restores the default SMS application after every task.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.fragment.restore;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.Timer;
import java.util.TimerTask;

public class SmsRestoreContentFragment extends BaseFragment implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener {
    public static final String TAG = "Fragment.";
    /**
     * Stays null until updateView first sees a nonzero adapter count, and is set only once;
     * doSearch does nothing while it is null or 0, so search is unavailable until at least one
     * message has loaded.
     */
    private Integer smsAllCount;
    /**
     * Selected-message count last reported through onCountChanged; it decides whether backupButton
     * restores or exits and whether cancelButton selects all or none.
     */
    private int smsCount;

    private SmsListAdapter listAdapter;

    private SmsServiceV2 smsService;
    private View root;
    private EditText searchEditText;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "content-------onCreateView");
        setOnNetButtonClicked(onNetButtonClickListener);
        return super.onCreateView(inflater,container, savedInstanceState);
    }

    /**
     * A nonempty adapter shows the list and operation bar and hides the blank and network views.
     * An empty one shows the blank view but keeps the search bar visible, so the user can still
     * change the keyword.
     */
    private void updateView() {
        int count = listAdapter.getCount();
        if (count != 0) {
            // Later searches that shrink the list leave this first total unchanged.
            if (smsAllCount == null) {
                smsAllCount = count;
            }
            blankLayout.setVisibility(View.GONE);
            operationLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            listAdapter.notifyDataSetChanged();
            // isDoSearch is consumed here, so the scroll-to-top happens once per search.
            if (isDoSearch) {
                listView.clearFocus();
                listView.setSelection(0);
                isDoSearch = false;
            }
            networkLayout.setVisibility(View.GONE);
            contentSearchLayout.setVisibility(View.VISIBLE);
        } else {
            contentSearchLayout.setVisibility(View.VISIBLE);
            blankLayout.setVisibility(View.VISIBLE);
            operationLayout.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "content-------onActivityCreated");
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard();
        Log.d(TAG, "content-------onResume");
    }



    /**
     * Both buttons clear the keyword: refresh reloads the full list, while the settings button
     * only opens the system network settings.
     */
    private View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.app_list_refresh:
                    lastKeyword = "";
                    searchEditText.setText("");
                    initData();

                    break;
                case R.id.app_list_set:
                    searchEditText.setText("");
                    lastKeyword = "";
                    Networks.opentNetworkSettingActivity(getActivity());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows progress and hides the list before searching. Searching "abc" twice in a row takes
     * realSearch the first time and virtualSearch the second, because lastKeyword then equals
     * "abc".
     */
    private void doSearch() {
        if (smsAllCount == null || smsAllCount == 0) {
            return;
        }
        String keyword = searchEditText.getText().toString();
        listView.clearFocus();
        listView.setSelection(0);
        progressLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        operationLayout.setVisibility(View.GONE);
        isDoSearch = true;
        if (keyword.equals(lastKeyword)) {
            virtualSearch();
        } else {
            realSearch(keyword);
            lastKeyword = keyword;
        }
    }

    /**
     * Reporting a count of 0 first resets the buttons to cancel and select-all, since the previous
     * selection no longer matches the new results; the adapter search itself runs off the UI
     * thread.
     */
    private void realSearch(final String keyword) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                dataUpdatedCallback.onCountChanged(0);
                listAdapter.doSearch(keyword);
                hideKeyboard();
            }
        }).start();
    }

    /**
     * The Handler binds to the calling thread, which is the UI thread because doSearch is reached
     * from view listeners. After 1000 ms it restores the list and calls updateView, which consumes
     * isDoSearch.
     */
    private void virtualSearch() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                operationLayout.setVisibility(View.VISIBLE);
                updateView();
            }
        }, 1000);
    }

    /**
     * Keyword of the last real search; "" means the unfiltered list.
     */
    private String lastKeyword = "";

    private ViewGroup contentSearchLayout;

    /**
     * The keyboard search action, the search icon and emptying the field all call doSearch; typing
     * a nonempty keyword alone does not search.
     */
    private void initSearchLayout() {
        searchEditText = (EditText) root.findViewById(R.id.sms_search_edit_text);
        ImageView searchImageButton = (ImageView) root.findViewById(R.id.imgSearch);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    doSearch();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        searchImageButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                doSearch();
                hideKeyboard();
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Only an empty field triggers a search, so clearing the text brings back the full
                // list.
                if (TextUtils.isEmpty(searchEditText.getText().toString())) {
                    doSearch();
                    hideKeyboard();
                }
            }
        });
    }

    /**
     * The blank view carries the no-SMS image and message and stays hidden until updateView finds
     * zero rows.
     */
    @Override
    protected void initBlankLayout() {
        blankLayout = (RelativeLayout) root.findViewById(R.id.app_blank_tab);
        blankLayout.setVisibility(View.GONE);
        blankText = (TextView) blankLayout.findViewById(R.id.blank_info);
        smsBG = (ImageView) blankLayout.findViewById(R.id.blank_bg);
        smsBG.setImageResource(R.drawable.no_sms_bg);
        blankText.setText(R.string.no_meet_find_sms);
    }

    /**
     * backupButton starts labelled cancel and cancelButton select-all, the labels for a smsCount
     * of 0; onCountChanged swaps them once messages are selected.
     */
    private void initButton() {
        backupButton = (Button) root.findViewById(R.id.backupButton);
        cancelButton = (Button) root.findViewById(R.id.cancelButton);
        backupButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        backupButton.setText(R.string.cancel);
        cancelButton.setText(R.string.app_selectall_button_text);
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

    /**
     * Resets the search state, registers for name-change notifications and loads the adapter on a
     * named worker thread. listAdapter stays null until that thread assigns it, which is why
     * notifyChangeName and dataUpdated test it for null. Calling setText("") fires the edit text's
     * watcher and so doSearch; because lastKeyword was reset just before, a nonzero smsAllCount
     * leads to virtualSearch rather than a new query.
     */
    @Override
    public void initData() {
        lastKeyword = "";
        searchEditText.setText("");
        // Skips the visibility switch when either layout has not been assigned yet.
        if (null != progressLayout && null != networkLayout) {
            progressLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
        }
        smsService = new SmsRestoreServiceV2Impl(context);
        PhoneNum2NameObserver.getInstance().addObservable(this);
        Thread initAdapter = new Thread(new Runnable() {
            @Override
            public void run() {
                listAdapter = new SmsListAdapter(context, -1, dataUpdatedCallback, smsService);
                listAdapter.refreshData();
                // refreshData runs on the worker thread; only attaching the adapter and listener
                // needs the UI thread.
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.setAdapter(listAdapter);
                        lastKeyword = "";
                        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                            }

                            @Override
                            public void onScroll(AbsListView absListView, int first, int count, int total) {
                                // Fewer than 3 rows left below the visible window asks the adapter
                                // for more data, e.g. total 50, first 40, count 8 leaves 2.
                                // Otherwise, a first visible row more than 2000 rows before the
                                // end, e.g. total 5000 and first 100, calls recoverCacheData.
                                if (total - first - count < 3) {
                                    listAdapter.updateDataIfPossible();
                                } else if ((first < total - 2000)) {
                                    listAdapter.recoverCacheData();
                                }
                            }
                        });
                    }
                });
            }
        },"LoadData-SmsRestoreContentFragment");
        initAdapter.start();
    }

    /**
     * Hands the adapter's chosen messages to TaskHoldersManager, then shows the progress dialog.
     */
    @Override
    protected void startTask() {
        TaskHoldersManager.init(2,1);
        TaskHoldersManager.start(context, progressListeners, 3,listAdapter.getChooseResult());
        showProgressDialog();
    }

    /**
     * initSearchLayout runs here so searchEditText exists before onActivityCreated calls initData,
     * which writes to it.
     */
    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.sms_content_fragment, container, false);
        contentSearchLayout = (ViewGroup) root.findViewById(R.id.sms_search_layout);
        initSearchLayout();
        return root;
    }

    @Override
    protected void initView() {
        listView = (ListView) root.findViewById(R.id.smslist);
        listView.setVisibility(View.GONE);
        initButton();
    }

    /**
     * A result of 0 deselects every message; the default SMS application is restored whatever the
     * result.
     */
    @Override
    protected void afterFinish(Bundle bundle) {
        if (bundle.getInt("result") == 0) {
            listAdapter.selectAll(false);
        }
        SmsUtil.restoreDefaultSmsApplication(context);
    }

    @Override
    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.restore_sms);
    }

    /**
     * backupButton serves two roles. With a selection and write-SMS permission it starts the
     * restore; with no selection it records the action, clears the current task and closes the
     * activity. cancelButton selects all when nothing is selected and deselects everything
     * otherwise.
     */
    @Override
    public void onClick(View v) {
        if (v == backupButton) {
            if (smsCount != 0) {
                if (SmsCheckUtil.isWriteSmsPermission(context)) {
                    startTask();
                }
            } else {
                ReaperUtil.trackUserAction("smsRestoreReturn", "smsRestoreSelect");
                TaskHoldersManager.clearCurrentTask();
                context.finish();
            }
        } else if (v == cancelButton) {
            listAdapter.selectAll(smsCount == 0);
        }
    }

    /**
     * Both methods post to the UI thread because they can be called from worker threads, for
     * example by realSearch.
     */
    DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {
        @Override
        public void onCountChanged(final int count) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    smsCount = count;
                    if (count != 0) {
                        // A count of 5 shows the recovery label followed by " (5)".
                        backupButton.setText(getResources().getString(R.string.action_recovery) + " (" + count + ")");
                        cancelButton.setText(R.string.select_none);
                    } else {
                        backupButton.setText(R.string.cancel);
                        cancelButton.setText(R.string.app_selectall_button_text);
                    }
                }
            });
        }

        @Override
        public void dataUpdated(final int result) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("Jig", "In SmsContentRestore runOnUiThread");
                    // Result 3 shows only the network layout, hiding even the search bar.
                    if (result == 3) {
                        blankLayout.setVisibility(View.GONE);
                        operationLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        networkLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        contentSearchLayout.setVisibility(View.GONE);
                    }
                    // When an adapter exists, the spinner is hidden for every result, but only
                    // result 0 rebuilds the layout through updateView.
                    if (listAdapter != null) {
                        progressLayout.setVisibility(View.GONE);
                        if (result == 0) {
                            updateView();
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * Stores the current time as the last edit time and returns it.
     */
    private long updateChangeTime() {
        return changeTime = System.currentTimeMillis();
    }

    private long changeTime ;

    private Timer searchTimer;

    private boolean isDoSearch = false;

    /**
     * On focus gain, a timer posts a check to the edit text every 2000 ms, starting at once, and
     * searches only when more than 2000 ms have passed since changeTime. Focus at t=0 gives ticks
     * at 0 and about 2000 that do nothing, then a search near 4000; each text edit pushes that
     * back. Losing focus cancels the timer made when focus was gained.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus){
            updateChangeTime();
            searchTimer = new Timer();
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    searchEditText.post(new Runnable() {
                        @Override
                        public void run() {
                            long curTime = System.currentTimeMillis();
                            if (curTime - changeTime > 2000) {
                                doSearch();
                            }
                        }
                    });
                }
            },0,2000);

        } else {
            searchTimer.cancel();
            searchTimer.purge();
        }
    }

    /**
     * Each edit refreshes changeTime, postponing the timer-driven search.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateChangeTime();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    protected int getTaskType() {
        return 2;
    }

    /**
     * Contact-name changes only redraw the visible rows, on the UI thread, and are ignored until
     * the adapter is built.
     */
    @Override
    public void notifyChangeName() {
        if (null != listAdapter) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Unregisters the observer that initData registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        PhoneNum2NameObserver.getInstance().removeObservable(this);
    }
}
