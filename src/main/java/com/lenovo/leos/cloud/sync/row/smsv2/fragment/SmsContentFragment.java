/*
 * Shows SMS messages in a paged, searchable list and backs up the messages the user selects.
 * initData builds an SmsListAdapter and refreshes its data on a worker thread, then attaches it on
 * the UI thread together with a scroll listener that loads more items or restores cached data. The
 * adapter reports back through dataUpdatedCallback, which always moves to the UI thread. A result
 * code switches between the list, blank and network-error layouts, and count changes update
 * smsCount and the button labels. doSearch runs a real adapter search only when the keyword
 * differs from lastKeyword; otherwise it briefly shows progress and redisplays the current result.
 * The fragment registers with PhoneNum2NameObserver in initData and unregisters in onDestroy.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.fragment;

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
import com.lenovo.leos.cloud.sync.row.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2Impl;
import com.lenovo.leos.cloud.sync.row.smsv2.view.DataUpdatedCallback;
import com.lenovo.leos.cloud.sync.row.smsv2.view.SmsListAdapter;

import java.util.Timer;
import java.util.TimerTask;

public class SmsContentFragment extends BaseFragment implements View.OnClickListener , TextWatcher , View.OnFocusChangeListener {
    public static final String TAG = "Fragment.";
    private View root;

    /**
     * Time of the last text change or focus gain, in milliseconds. The focus timer only searches
     * once more than 2000 ms have passed since this time.
     */
    private long changeTime;
    private Timer searchTimer;

    private SmsServiceV2 smsService;

    /**
     * Set by updateView to the first non-zero adapter count and never reset. While it is null or
     * 0, doSearch returns at once, so searching stays off until data has loaded.
     */
    private Integer smsAllCount;

    /**
     * Search bar container. It stays visible when a search finds nothing, so the keyword can still
     * be changed, and is hidden only for the network-error state.
     */
    private ViewGroup contentSearchLayout ;

    /**
     * Keyword of the last real search. It is reset to "" on the initial load and by both network
     * buttons, so the next differing keyword runs a real search.
     */
    private String lastKeyword="";

    private View.OnClickListener onNetButtonClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.app_list_refresh:
                    // lastKeyword is cleared before the text. If clearing fires the empty-text
                    // watcher, its search compares "" with "" and takes the virtual path, not a
                    // real one.
                    lastKeyword="";
                    searchEditText.setText("");
                    initData();
                    break;
                case R.id.app_list_set:
                    searchEditText.setText("");
                    lastKeyword="";
                    Networks.opentNetworkSettingActivity(getActivity());
                    break;
                default:
                    break;
            }
        }
    };

    private EditText searchEditText ;

    /**
     * Selection count from onCountChanged. Zero makes the backup button act as cancel and the
     * cancel button select all.
     */
    private int smsCount;

    private SmsListAdapter listAdapter;

    /**
     * Callbacks can arrive off the UI thread (realSearch calls onCountChanged from its own
     * thread), so both methods post their view work through ThreadUtil.runOnUiThread.
     */
    DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {
        @Override
        public void dataUpdated(final int result) {
            ThreadUtil.runOnUiThread(new Runnable() {
                public void run() {
                    // Nothing happens until initData's worker has assigned listAdapter.
                    if (listAdapter != null) {
                        progressLayout.setVisibility(View.GONE);
                        // Result 0 shows the list or the blank layout through updateView, result 3
                        // shows the network-error layout, and any other value only hides progress
                        // and redraws.
                        if (result == 0) {
                            updateView();
                        }
                        if (result == 3) {
                            blankLayout.setVisibility(View.GONE);
                            operationLayout.setVisibility(View.GONE);
                            listView.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.GONE);
                            networkLayout.setVisibility(View.VISIBLE);
                            contentSearchLayout.setVisibility(View.GONE);
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onCountChanged(final int count) {
            ThreadUtil.runOnUiThread(new Runnable() {
                public void run() {
                    // Example: a count of 2 shows the action_backup text followed by " (2)" and
                    // select_none. A count of 0 restores cancel and select all, matching
                    // initButton's starting labels.
                    smsCount = count;
                    if (count != 0) {
                        backupButton.setText(getResources().getString(R.string.action_backup) + " (" + count + ")");
                        cancelButton.setText(R.string.select_none);
                    } else {
                        backupButton.setText(R.string.cancel);
                        cancelButton.setText(R.string.app_selectall_button_text);
                    }
                }
            });
        }
    };


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG,"content-------onCreateView");
        // Registered before the base class builds the view, so the network-error buttons reach
        // this fragment's handler.
        setOnNetButtonClicked(onNetButtonClickListener);
    return super.onCreateView (inflater, container, savedInstanceState);

    }

    protected View createBodyView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
       root= inflater.inflate(R.layout.sms_content_fragment, container, false);
        // Looked up here, before initSearchLayout reads root, so updateView and the callbacks can
        // toggle the search bar.
        contentSearchLayout = (ViewGroup)root.findViewById(R.id.sms_search_layout) ;
        initSearchLayout();
        return root;

    }

    /**
     * An empty result still keeps the search bar visible and shows the blank layout, whose text is
     * no_meet_find_sms. The list view itself is not hidden on this path.
     */
    private void updateView() {
        int count = 0;
        count = listAdapter.getCount();
        if (count != 0) {
            if (smsAllCount == null) {
                smsAllCount = count;
            }
            blankLayout.setVisibility(View.GONE);
            operationLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            contentSearchLayout.setVisibility(View.VISIBLE);
            listAdapter.notifyDataSetChanged();
            // Only after a search, the list is scrolled back to the top once and the flag is
            // cleared, so later data updates keep the scroll position.
            if(isDoSearch){
                listView.clearFocus();
                listView.setSelection(0);
                isDoSearch = false ;
            }
        } else {
            contentSearchLayout.setVisibility(View.VISIBLE);
            blankLayout.setVisibility(View.VISIBLE);
            operationLayout.setVisibility(View.GONE);
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG,"content-------onActivityCreated");
        initData();

    }

    public void onResume() {
        super.onResume();
        hideKeyboard();
        Log.d(TAG, "content-------onResume");
    }

    /**
     * Set by doSearch and consumed by updateView to scroll to the first row after search results
     * arrive.
     */
    private boolean isDoSearch = false;
    private void doSearch() {
        // Nothing happens until a load has produced items.
        if (smsAllCount == null || smsAllCount == 0) return;
        String keyword = searchEditText.getText().toString();
        listView.clearFocus();
        listView.setSelection(0);
        progressLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        operationLayout.setVisibility(View.GONE);
        isDoSearch = true ;
        // Example: lastKeyword "abc" with keyword "abc" takes virtualSearch, while "abd" runs
        // realSearch. lastKeyword becomes "abd" at once, before the background search finishes.
        if(keyword.equals(lastKeyword)){
            virtualSearch();
        }
        else{
            realSearch(keyword);
            lastKeyword=keyword;
        }
    }

    private void realSearch(final String keyword) {
        // Runs on a new thread. It first resets the reported count to 0, so the buttons go back to
        // cancel and select all, then searches. Results come back through dataUpdatedCallback.
        new Thread(new Runnable() {

            @Override
            public void run() {
                dataUpdatedCallback.onCountChanged(0);
                listAdapter.doSearch(keyword);
                hideKeyboard();
            }
        }).start();
    }

    // Same keyword as before: only show the progress briefly, then the existing result.
    private void virtualSearch(){
        // A Handler with no Looper argument uses the current thread's Looper. doSearch is reached
        // from UI listeners and from the focus timer's posted runnable, so the one-second delay
        // ends on the UI thread.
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

    private void initSearchLayout() {
        searchEditText = (EditText) root.findViewById(R.id.sms_search_edit_text);
        ImageView searchImageButton = (ImageView) root.findViewById(R.id.imgSearch);
        // Only the IME search action is handled and consumed; other actions return false so their
        // default handling still applies.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                                      KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                doSearch();
                                hideKeyboard();
                                return true;
                            }
                            return false;
                        }

                    });
            searchImageButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            doSearch();
                            hideKeyboard();
                        }
                    });
            // Emptying the field searches right away. Example: after a search for "abc", deleting
            // the text gives keyword "", which differs from "abc", so a real search with "" runs.
            searchEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (TextUtils.isEmpty(searchEditText.getText().toString())) {
                        doSearch();
                        hideKeyboard();
                    }
                }
            });
    }

    private long updateChangeTime() {
        // Stores the current time in changeTime and returns it.
        return changeTime = System.currentTimeMillis();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Records edit time for the focus timer's quiet-period check.
        updateChangeTime();
    }

    @Override
    public void beforeTextChanged(CharSequence s,
                                  int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {

    }

    /**
     * On focus gain, stamps changeTime and starts a Timer that fires every 2000 ms from now. The
     * first tick sees almost no elapsed time and skips, and later ticks search only after more
     * than 2000 ms without a change. On focus loss the timer is cancelled and purged, which relies
     * on an earlier focus gain having created it.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            updateChangeTime();
            searchTimer = new Timer();
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread; post moves the search and view
                    // changes onto the UI thread.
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
            }, 0L, 2000);
        } else {
            searchTimer.cancel();
            searchTimer.purge();
        }
    }

    @Override
    protected void initBlankLayout() {
        blankLayout = (RelativeLayout) root.findViewById(R.id.app_blank_tab);
        blankLayout.setVisibility(View.GONE);
        blankText = (TextView) blankLayout.findViewById(R.id.blank_info);
        smsBG = (ImageView) blankLayout.findViewById(R.id.blank_bg);
        smsBG.setImageResource(R.drawable.no_sms_bg);
        // This fragment's blank text says no matching messages were found, since the blank layout
        // also covers empty search results.
        blankText.setText(R.string.no_meet_find_sms);
    }


    private void initButton() {
        backupButton = (Button) root.findViewById(R.id.backupButton);
        cancelButton = (Button) root.findViewById(R.id.cancelButton);
        backupButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Starting labels match onCountChanged's zero-selection state.
        backupButton.setText(R.string.cancel);
        cancelButton.setText(R.string.app_selectall_button_text);
    }

    @Override
    protected void initView() {
        listView = (ListView) root.findViewById(R.id.smslist);
        listView.setVisibility(View.GONE);
        initButton();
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
    public void initData() {
        // Skipped on the first load, while the layouts may not exist yet. On a refresh it shows
        // progress and hides the list and the error view.
        if (progressLayout != null && networkLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
        }
        // Pairs with removeObservable in onDestroy. Each initData call makes this call again.
        PhoneNum2NameObserver.getInstance().addObservable(this);
        smsService = new SmsServiceV2Impl(context);
        // Building the adapter and refreshData run off the UI thread. Only setAdapter and the
        // scroll listener are posted back to it.
        Thread initAdapter = new Thread(new Runnable() {
            @Override
            public void run() {
                listAdapter = new SmsListAdapter(context, -1L, dataUpdatedCallback, smsService);
                listAdapter.refreshData();
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.setAdapter(listAdapter);
                        lastKeyword = "";
                        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView absListView, int i) {

                            }

                            // Load more near the end of the list; far from it, restore cached data.
                            @Override
                            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                // Example: total 100, first visible 90, 8 visible gives 100 - 90 -
                                // 8 = 2, which is under 3, so more data loads. With total 3000 and
                                // first visible 500, 500 is under 1000, so cached data is
                                // restored. The second branch needs more than 2000 items.
                                if (totalItemCount - firstVisibleItem - visibleItemCount < 3) {
                                    listAdapter.updateDataIfPossible();
                                } else if (firstVisibleItem < totalItemCount - 2000) {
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
    public void notifyChangeName() {
        // Name changes only redraw the rows, on the UI thread; no data is reloaded.
        if(listAdapter!=null) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Stops name-change notifications to this fragment after it is destroyed.
        PhoneNum2NameObserver.getInstance().removeObservable(this);
    }

    @Override
    protected void startTask() {
        // init must come before start. The selection comes straight from the adapter's
        // getChooseResult at the moment of the click.
        TaskHoldersManager.init(1, 1);
        TaskHoldersManager.start(context, progressListeners, 3,
                listAdapter.getChooseResult());
        showProgressDialog();
    }

    @Override
    protected void afterFinish(final Bundle data) {
        // Only a result of 0 clears the selection; any other result keeps it.
        if (data.getInt("result") == 0) {
            listAdapter.selectAll(false);
        }
    }

    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.backup_sms);
    }

    public void onClick(View v) {
        if (v == backupButton) {
            // With nothing selected the backup button acts as cancel: it logs the user action,
            // clears the current task and finishes the activity.
            if (smsCount != 0) {
                startTask();
            } else {
                ReaperUtil.trackUserAction("smsBackupReturn", "smsBackupSelect");
                TaskHoldersManager.clearCurrentTask();
                context.finish();
            }
        } else if (v == cancelButton) {
            // Passes true when nothing is selected, so every item is selected; otherwise passes
            // false, which clears the selection.
            listAdapter.selectAll(smsCount == 0);
        }
    }

    @Override
    protected int getTaskType() {
        return 1;
    }
}
