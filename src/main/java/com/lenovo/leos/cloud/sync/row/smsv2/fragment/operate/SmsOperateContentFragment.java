/*
 * Shows the cloud SMS list and lets the user search it, select messages and delete them on the
 * server in one batch. initData builds a fresh SmsRestoreServiceV2Impl and SmsListAdapter and
 * loads data on a worker thread; the adapter reports back through dataUpdatedCallback, which
 * switches between the progress, list, blank and network layouts on the UI thread. Searches go
 * through doSearch, which reuses the shown list when the keyword is unchanged and otherwise
 * filters in the adapter. Deleting runs DelSmsTask, which posts the selected ids, notifies
 * observers and then calls initData again. The inflated root is set in createBodyView, and the
 * init methods read it, so that inflation must happen before they run.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.fragment.operate;

import android.content.res.Resources;
import android.os.AsyncTask;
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
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.row.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.row.smsv2.helper.DelSmsObserver;
import com.lenovo.leos.cloud.sync.row.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.row.smsv2.helper.SmsChooseResult;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsRestoreServiceV2Impl;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2;
import com.lenovo.leos.cloud.sync.row.smsv2.view.DataUpdatedCallback;
import com.lenovo.leos.cloud.sync.row.smsv2.view.SmsListAdapter;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsOperateContentFragment extends BaseFragment
        implements View.OnClickListener, TextWatcher,
        android.view.View.OnFocusChangeListener {


    /**
     * Used as the log tag for the lifecycle messages and the delete response log.
     */
    public static final String TAG = "Fragment.";
    private SmsListAdapter listAdapter;
    private View root;
    private SmsServiceV2 smsService;
    /**
     * Holds the keyword of the last real search. doSearch compares against it to choose between
     * only redrawing and filtering again, and initData and the network buttons reset it to empty.
     */
    private String lastKeyword = "";
    /**
     * Holds the first nonzero list count seen by updateView, and nothing in this class resets it.
     * While it is null or zero, doSearch returns at once, so search does nothing until a non-empty
     * list has loaded.
     */
    private Integer smsAllCount;
    /**
     * Holds the time in milliseconds of the last text change or focus gain. The focus timer
     * searches only once more than 2000 ms have passed since this time.
     */
    private long changeTime;
    private EditText searchEditText;
    /**
     * Holds the selection count reported by onCountChanged. When it is zero, the action button
     * finishes the activity and the other button selects all; otherwise they delete and deselect.
     */
    private int smsCount;
    private Timer searchTimer;
    private ViewGroup contentSearchLayout;


    /**
     * Handles the refresh and settings buttons of the network error layout. Clearing the search
     * text also fires the search box watcher, which calls doSearch on the now empty text.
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
            }
        }
    };
    /**
     * The adapter calls these methods, possibly from worker threads, so each one moves its view
     * work onto the UI thread.
     */
    DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {

        @Override
        public void dataUpdated(final int result) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("Jig", "In SmsContentRestore runOnUiThread");
                    // Result 3 leaves only the network layout visible. Result 0 rebuilds the
                    // layout through updateView, and any other result only hides the progress
                    // layout and refreshes the rows.
                    if (result == 3) {
                        blankLayout.setVisibility(View.GONE);
                        operationLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        networkLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        contentSearchLayout.setVisibility(View.GONE);
                    }
                    // listAdapter can be null here because initData clears it before assigning the
                    // new adapter.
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

        @Override
        public void onCountChanged(final int count) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    smsCount = count;
                    // For example, a count of 5 labels the action button with the action_operate
                    // text plus " (5)" and turns the other button into select none. A count of 0
                    // restores cancel and select all, which is what onClick expects.
                    if (count != 0) {
                        backupButton.setText(getResources().getString(R.string.action_operate)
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
    /**
     * Set by doSearch so that the next updateView scrolls back to the first row once and then
     * clears the flag.
     */
    private boolean isDoSearch = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "content-------onCreateView");
        setOnNetButtonClicked(onNetButtonClickListener);
        // The fragment registers with both observers for the lifetime of its view, and
        // onDestroyView removes it.
        DelSmsObserver.getInstance().addObservable(this);
        PhoneNum2NameObserver.getInstance().addObservable(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Chooses the list or the blank layout from the adapter count. The search layout stays visible
     * in both branches, so a keyword that finds nothing can still be changed.
     */
    private void updateView() {
        int count = listAdapter.getCount();
        if (count != 0) {
            // Only the first nonzero count is kept, so filtered counts after a search do not
            // replace it.
            if (smsAllCount == null) {
                smsAllCount = count;
            }
            blankLayout.setVisibility(View.GONE);
            operationLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            listAdapter.notifyDataSetChanged();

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
     * The list and operation bar are hidden behind the progress layout until either path brings
     * them back. An unchanged keyword only restores the views after a delay, while a new keyword
     * is filtered by the adapter and remembered.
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
     * The selection count is reported as zero before filtering begins, which resets the buttons.
     * The filtered rows come back through dataUpdatedCallback, whose result 0 runs updateView.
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
     * The Handler is bound to the calling thread, which is the UI thread for every caller here.
     * After 1000 ms it shows the list again and calls updateView, which sees isDoSearch and
     * scrolls to the top.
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
     * Search starts from three places: the keyboard search action, the search icon, and the text
     * becoming empty. The last one brings the full list back when the box is cleared.
     */
    private void initSearchLayout() {
        searchEditText = (EditText) root.findViewById(R.id.sms_search_edit_text);
        ImageView searchImageButton = (ImageView) root.findViewById(R.id.imgSearch);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is consumed. Returning false for any other action leaves
                // it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });

        searchImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSearch();
                hideKeyboard();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing text does not search by itself; only an empty box triggers a search here.
                if (TextUtils.isEmpty(searchEditText.getText().toString())) {
                    doSearch();
                    hideKeyboard();
                }
            }

        }); // end searchEditText.addTextChangedListener()
    }

    @Override
    protected void initBlankLayout() {
        // The blank layout starts hidden, and updateView shows it when the adapter count is zero.
        blankLayout = (RelativeLayout) root.findViewById(R.id.app_blank_tab);
        blankLayout.setVisibility(View.GONE);
        blankText = (TextView) blankLayout.findViewById(R.id.blank_info);
        smsBG = (ImageView) blankLayout.findViewById(R.id.blank_bg);
        smsBG.setImageResource(R.drawable.no_sms_bg);
        blankText.setText(R.string.no_meet_find_sms);

    }

    /**
     * The initial labels match the zero-selection state that onCountChanged sets, so onClick
     * treats the first tap as cancel or select all.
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
     * Called at start, from the refresh button and after each delete. Every call replaces the
     * service and the adapter, and only the new adapter receives the scroll listener calls. The
     * layouts are toggled only once both the progress and network layouts exist.
     */
    @Override
    public void initData() {
        listAdapter = null;
        lastKeyword = "";
        if (progressLayout != null && networkLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
            operationLayout.setVisibility(View.GONE);
        }
        smsService = new SmsRestoreServiceV2Impl(context);
        listAdapter = new SmsListAdapter(context, -1L, dataUpdatedCallback, smsService);
        listView.setAdapter(listAdapter);

        // Loading runs off the UI thread, and its outcome reaches the views only through
        // dataUpdatedCallback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                listAdapter.refreshData();
            }
        }).start();
        lastKeyword = "";
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int first, int count, int total) {
                // When fewer than 3 rows remain below the visible ones, the adapter is asked for
                // more: with total 100, first 95 and count 3, 100-95-3 is 2. The second branch
                // fires when the first visible row is more than 2000 rows above the end, for
                // example first 400 with total 2500.
                if (total - first - count < 3) {
                    listAdapter.updateDataIfPossible();
                } else if(first < total - 2000) {
                    listAdapter.recoverCacheData();
                }
            }
        });
    }

    @Override
    protected void startTask() {
        // Each call wraps a new DelSmsTask around the current adapter and passes it to
        // batchDelete, which decides when the task starts.
        BaseFragment.DeleteOnClickListener dialogsListener = new BaseFragment.DeleteOnClickListener(new DelSmsTask(listAdapter));
        batchDelete(dialogsListener);
    }

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every later findViewById in this class goes through this root, so the init methods
        // depend on this inflation.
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DelSmsObserver.getInstance().removeObservable(this);
        PhoneNum2NameObserver.getInstance().removeObservable(this);
    }

    @Override
    protected void afterFinish(Bundle bundle) {
        // On result 0 the whole selection is cleared.
        int result = bundle.getInt("result");
        if (result == 0) {
            listAdapter.selectAll(false);
        }
    }

    @Override
    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.restore_sms);
    }

    @Override
    public void onClick(View v) {
        // With a selection, the action button starts the delete flow. With none, it records the
        // user action, clears the current task and closes the activity.
        if (v == backupButton) {
            if (smsCount != 0) {
                startTask();
            } else {
                ReaperUtil.trackUserAction("smsRestoreReturn", "smsRestoreSelect");
                TaskHoldersManager.clearCurrentTask();
                context.finish();
            }

        } else if (v == cancelButton) {
            //如果是选择所有，next count为0
            listAdapter.selectAll(smsCount == 0);
        }
    }


    /**
     * onPreExecute shows the dialog and hides the operation bar, doInBackground posts the delete
     * and builds the toast text, and onPostExecute shows that text and reloads. The task keeps the
     * adapter that was current when startTask ran.
     */
    private class DelSmsTask extends AsyncTask<Object, Object, String> {
        private SmsListAdapter listAdapter;

        public DelSmsTask(SmsListAdapter listAdapter) {
            super();
            this.listAdapter = listAdapter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog(R.string.deleting_cloud_data);
            operationLayout.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Object... params) {

            String msg = null;
            int successCount;
            Resources res = context.getResources();
            HttpURIMaker httpURIMaker = Utility.getSmsURIMaker(context, "pcs/v3/removesms");
            try {
                String requestData = buildPhoneRequestData();
                String response = BaseNetWorker.doPost(context, httpURIMaker, requestData);
                JSONObject resultObject = new JSONObject(response);
                int result = resultObject.optInt("result");
                Log.d(TAG, "response:" + response + ",result:" + result);
                // A nonzero server result returns here, before aysnUpdateState, so observers are
                // not notified when the server reports failure.
                if (result != 0) {
                    msg = res.getString(R.string.photo_album_operate_delete_msg_failed);
                    return msg;
                }
                successCount = resultObject.optInt("count");
                // Slovenian and Russian messages are built in place. Every other language joins
                // the success string formatted with the count to the item and SMS module strings.
                if (Messagebuilder.isLanguage(getActivity(), "sl")) {
                    msg = "Uspešno izbrisan SMS: " + successCount;
                } else if (Messagebuilder.isLanguage(getActivity(), "ru")) {
                    msg = "Удалено сообщений: "+ successCount ;
                } else {
                    msg = res.getString(R.string.document_delete_success,
                            successCount);
                    msg += res.getString(R.string.item)
                            + res.getString(R.string.onekey_module_sms);
                }
            } catch (STAuthorizationException ae) {
                msg = res.getString(R.string.dialog_authorization_error_message);
            } catch (UserCancelException cae) {
                msg = res.getString(R.string.lenovouser_psauthen_error9);
            } catch (ServiceException | ResourceNotFoundException | BadHttpCodeException e) {
                msg = res.getString(R.string.unknown_exception);
            } catch (IOException ioe) {
                msg = res.getString(R.string.net_not_connect);
            } catch (JSONException je) {
                msg = res.getString(R.string.unknown_exception);
            }

            aysnUpdateState();


            return msg;
        }

        /**
         * A separate thread notifies the delete observers with this fragment as the source, then
         * asks the statistics source to load the cloud SMS count again.
         */
        private void aysnUpdateState() {
            Thread updateState = new Thread(new Runnable() {
                @Override
                public void run() {
                    DelSmsObserver.getInstance().notifyObservable(SmsOperateContentFragment.this);
                    StatisticsInfoDataSource
                            .getInstance(context)
                            .doLoadCloudSmsNumber();
                }
            });
            updateState.start();

        }

        /**
         * The chosen ids are collected into a JSON array, which stays null when the list is empty.
         * With select all, the array goes to the third argument of buildRequestData, otherwise to
         * the first; the search keyword is always passed last.
         */
        private String buildPhoneRequestData() throws JSONException {
            String requestData;
            SmsChooseResult smsChooseResult = listAdapter.getChooseResult();
            String keyword = smsChooseResult.getKeyword();
            boolean isSelectAll = smsChooseResult.isSelectedAll();
            List<Sms> selectSms = smsChooseResult.getSmsList();
            JSONArray jsonArray = null;
            if (!selectSms.isEmpty()) {
                jsonArray = new JSONArray();
                for (Sms sms : selectSms) {
                    jsonArray.put(sms.id);
                }
            }
            if (isSelectAll) {
                requestData = buildRequestData(null, null, jsonArray, null, null, null, keyword);
            } else {
                requestData = buildRequestData(jsonArray, null, null, null, null, null, keyword);
            }
            return requestData;
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);

            hideLoadingDialog();
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

            initData();
        }

    }

    private long updateChangeTime() {
        changeTime = System.currentTimeMillis();
        return changeTime;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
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
            }, 0, 2000);
        } else {
            searchTimer.cancel();
            searchTimer.purge();
        }
    }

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

    @Override
    public void notifyChangeName() {
        if (listAdapter != null) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listAdapter.notifyDataSetChanged();
                }
            });
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
