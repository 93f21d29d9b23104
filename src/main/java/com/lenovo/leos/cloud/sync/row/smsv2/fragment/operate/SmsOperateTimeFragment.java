/*
 * Lists the user's SMS messages for a chosen time span, lets the user select some or all of them,
 * and deletes the selection on the server. initData builds a SmsListAdapter on a worker thread,
 * then on the UI thread attaches it to the ListView. From then on the adapter reports through
 * dataUpdatedCallback, which switches the loading, list, blank and network-error layouts and
 * relabels the two buttons. The action button runs DelSmsTask, which posts the delete request,
 * shows the outcome as a toast, alerts DelSmsObserver listeners and then calls initData again.
 * Every adapter lookup goes through listAdapters.get(currentTab).
 */
package com.lenovo.leos.cloud.sync.row.smsv2.fragment.operate;

import android.content.res.Resources;
import android.os.AsyncTask;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按时间操作
 */
public class SmsOperateTimeFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "Fragment.";

    /**
     * Number of selected messages, as last reported by onCountChanged; onClick uses it to decide
     * whether the buttons delete/deselect or exit/select all.
     */
    private int smsCount;
    private SmsServiceV2 smsService;
    private View root;
    // Four empty slots from the start, as initListAdapters makes them: a name change can arrive
    // (notifyChangeName) before initData has run.
    private List<SmsListAdapter> listAdapters =
            new ArrayList<SmsListAdapter>(Collections.<SmsListAdapter>nCopies(4, null));
	private int lastResult;

    /**
     * Time span in milliseconds handed to each new SmsListAdapter; 0 means no time limit.
     * buildPhoneRequestData overwrites it with the value from the current choice, so the reload
     * after a delete uses that span.
     */
    long chooseMode = 0;
    /**
     * Handles the retry and network-settings buttons of the network-error layout; retry reloads
     * everything through initData.
     */
    private View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {
        @Override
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
    /**
     * Never reassigned in this class, so slot 0 is the only adapter slot ever read or filled.
     */
    private int currentTab = 0;

    private DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {
        @Override
        public void dataUpdated(final int result) {
            // The adapter is read on the calling thread, before the post; if initData has not yet
            // inserted one, the posted runnable does nothing.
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

        // Keeps the button labels in step with the selection: with count 3 the action button reads
        // "operate (3)" and the second button offers select-none; with 0 they offer cancel and
        // select-all.
        @Override
        public void onCountChanged(final int count) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    smsCount = count;
                    if (count != 0) {
                        backupButton.setText(getResources().getString(R.string.action_operate) + " ("
                                + count + ")");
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
     * The list stays hidden until showResultView finds rows to display.
     */
    @Override
    protected void initView() {
        listView = (ListView) root.findViewById(R.id.smslist);
        listView.setVisibility(View.GONE);
        initButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers for delete and name-change notifications; onDestroyView removes both, so the
        // pair must stay balanced.
        DelSmsObserver.getInstance().addObservable(this);
        PhoneNum2NameObserver.getInstance().addObservable(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DelSmsObserver.getInstance().removeObservable(this);
        PhoneNum2NameObserver.getInstance().removeObservable(this);
    }

    /**
     * Resets the adapter slots, shows the spinner, and loads a fresh adapter off the UI thread. It
     * runs on first creation, on network retry and after every delete.
     */
    @Override
    public void initData() {
        initListAdapters();
        // The layouts may still be null if the view has not been built, so the visibility switch
        // is skipped in that case.
        if (progressLayout != null && networkLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
            operationLayout.setVisibility(View.GONE);
        }
        smsService = new SmsRestoreServiceV2Impl(context);
        Thread initAdapter = new Thread(new Runnable() {
            @Override
            public void run() {
                final SmsListAdapter listAdapter = new SmsListAdapter(context, chooseMode,
                        dataUpdatedCallback, smsService);
                // refreshData runs on this worker thread, so the query does not block the UI.
                listAdapter.refreshData();
                // add inserts at currentTab, shifting the placeholder nulls right, so
                // get(currentTab) now returns this adapter.
                listAdapters.add(currentTab, listAdapter);
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Adapter and scroll listener must be attached on the UI thread, which is
                        // why this part is posted back.
                        listView.setAdapter(listAdapter);
                        // 设置滚动加载监听器
                        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                            }

                            @Override
                            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                    int visibleItemCount, int totalItemCount) {
                            	// Loads more when fewer than three rows remain below the visible
                            	// ones: total 100, first 90, visible 8 leaves 2, so
                            	// updateDataIfPossible runs.
                            	if(totalItemCount - firstVisibleItem -visibleItemCount < 3) {
                            		listAdapter.updateDataIfPossible();
                            	} else {
                            		// Far from the end the adapter may restore cached rows: with
                            		// 3000 rows and the first visible at 500, 500 < 1000, so
                            		// recoverCacheData runs.
                            		if(firstVisibleItem < totalItemCount - 2000) {
                            			listAdapter.recoverCacheData();
                                	}
                            	}
                            }
                        });
                        // Treats the first load as a success so showResultView picks the list or
                        // the blank layout.
                        updateAllView(0, listAdapter);
                    }
                });
            }
        });
        initAdapter.start();
    }

    /**
     * Fills four null slots so get(currentTab) returns null rather than throwing before the worker
     * thread has inserted an adapter.
     */
    private void initListAdapters() {
        listAdapters = new ArrayList<SmsListAdapter>(4);
        listAdapters.add(null);
        listAdapters.add(null);
        listAdapters.add(null);
        listAdapters.add(null);
    }

    /**
     * Takes the current selection from the adapter and wraps a DelSmsTask in a
     * DeleteOnClickListener for batchDelete. It needs an adapter in slot currentTab; onClick only
     * reaches it when smsCount is nonzero.
     */
    @Override
    protected void startTask() {
        TaskHoldersManager.init(2, 1);
        SmsChooseResult smsChooseResult = listAdapters.get(currentTab).getChooseResult();
        DeleteOnClickListener dialogsListener = new DeleteOnClickListener(new DelSmsTask(
                smsChooseResult));
        batchDelete(dialogsListener);
    }

    /**
     * Data loading starts here, once the activity exists, because initData uses the view and
     * context.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.sms_time_fragment, container, false);
        // Routes the network-error buttons to onNetButtonClickListener.
        setOnNetButtonClicked(onNetButtonClickListener);
        return root;
    }

    @Override
    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.restore_sms);
    }

    /**
     * Sets up the empty-result view, hidden until a query returns no messages.
     */
    @Override
    protected void initBlankLayout() {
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

    /**
     * The spinner starts visible and stays up until updateAllView hides it.
     */
    @Override
    protected void initProgressLayout() {
        progressLayout = (RelativeLayout) root.findViewById(R.id.app_loading_tab);
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hidden until there are rows to act on.
     */
    @Override
    protected void initOperationLayout() {
        operationLayout = (LinearLayout) root.findViewById(R.id.operation_layout);
        operationLayout.setVisibility(View.GONE);
    }

    /**
     * Starts in the zero-selection state: cancel and select-all, matching onCountChanged(0).
     */
    private void initButton() {
        // 按钮
        backupButton = (Button) root.findViewById(R.id.backupButton);
        cancelButton = (Button) root.findViewById(R.id.cancelButton);
        backupButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        backupButton.setText(R.string.cancel);
        cancelButton.setText(R.string.app_selectall_button_text);
    }

    @Override
    public void onClick(View v) {
        SmsListAdapter listAdapter = listAdapters.get(currentTab);
        if (v == backupButton) {
            // With a selection, the action button starts the delete; with none it acts as cancel,
            // clearing the current task and closing the activity.
            if (smsCount != 0) {
                startTask();
            } else {
                ReaperUtil.trackUserAction("smsBackupReturn", "smsBackupSelect");
                TaskHoldersManager.clearCurrentTask();
                context.finish();
            }
        } else if (v == cancelButton) {
            // Passes true only when nothing is selected, so the same button selects all or clears
            // the selection.
            listAdapter.selectAll(!(smsCount != 0));
        }
    }

    /**
     * Always hides the spinner; results other than 0 and 3 change nothing else.
     */
    private void updateAllView(int result, SmsListAdapter listAdapter) {
        progressLayout.setVisibility(View.GONE);
        lastResult = result;
        // 3: network error, 0: result ok
        if (result == 3) {
            showNewworkView();
        } else if (result == 0) {
            showResultView(listAdapter);
        }
    }

    /**
     * Does nothing for a null adapter; an empty adapter that has no query data yet also leaves the
     * views unchanged.
     */
    private void showResultView(SmsListAdapter listAdapter) {
        if (listAdapter != null) {
            if (listAdapter.getCount() != 0) {
                // Checked before the list is made visible, so the reset below runs only on the
                // first display after loading.
                boolean firstShow = listView.getVisibility() != View.VISIBLE;
                blankLayout.setVisibility(View.GONE);
                operationLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                listAdapter.notifyDataSetChanged();
                progressLayout.setVisibility(View.GONE);
                networkLayout.setVisibility(View.GONE);
                // On first display it starts with nothing selected and the button labels set to
                // match.
                if (firstShow) {
                    dataUpdatedCallback.onCountChanged(0);
                    listAdapter.selectAll(false);
                }
            } else if (listAdapter.hasQueryData()) {
                progressLayout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                operationLayout.setVisibility(View.GONE);
                blankLayout.setVisibility(View.VISIBLE);
                networkLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows only the network-error layout, whose buttons retry or open the network settings.
     */
    private void showNewworkView() {
        blankLayout.setVisibility(View.GONE);
        operationLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        networkLayout.setVisibility(View.VISIBLE);
        Log.i("Jig", "In SmsTimeRestore NETWORKERROR");
    }

    @Override
    protected int getTaskType() {
        return 2;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Deletes the chosen messages on the server in the background; the returned string becomes the
     * toast text.
     */
    private class DelSmsTask extends AsyncTask<Object, Object, String> {

        private SmsChooseResult smsChooseResult;

        public DelSmsTask(SmsChooseResult smsChooseResult) {
            this.smsChooseResult = smsChooseResult;
        }

        /**
         * Removes the operation buttons while the request runs, which keeps a second delete from
         * starting.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog(R.string.deleting_cloud_data);
            operationLayout.setVisibility(View.GONE);
        }

        /**
         * Builds the body from the selection and posts it. A nonzero "result" returns the failure
         * text at once, skipping aysnUpdateState. Otherwise "count" gives the number deleted. Each
         * caught exception type maps to its own message.
         */
        @Override
        protected String doInBackground(Object... params) {
            String showText = null;
            Resources resources = context.getResources();
            HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, "pcs/v3/removesms");
            try {
                String requestBody = buildPhoneRequestData();
                String response = BaseNetWorker.doPost(context, uriMaker, requestBody);
                JSONObject dataFromServer = new JSONObject(response);
                int result = dataFromServer.optInt("result");
                if (result != 0) {
                    return resources.getString(R.string.photo_album_operate_delete_msg_failed);
                } else {
                    int successCount = dataFromServer.optInt("count");
                    // Slovenian and Russian get fixed texts; other languages build the message
                    // from string resources.
                    if(Messagebuilder.isLanguage(getActivity(),"sl")){
						showText = "Uspe\u0161no izbrisan SMS: " + successCount;
				    } else if (Messagebuilder.isLanguage(getActivity(),"ru")) {
						showText = "\u0423\u0434\u0430\u043B\u0435\u043D\u043E \u0441\u043E\u043E\u0431\u0449\u0435\u043D\u0438\u0439: " + successCount;
					} else {
	                    showText = resources.getString(R.string.document_delete_success,
	                            successCount);
	                    showText += resources.getString(R.string.item)
	                            + resources.getString(R.string.onekey_module_sms);
					}
                }
            } catch (STAuthorizationException e) {
                showText = resources.getString(R.string.dialog_authorization_error_message);
            } catch (UserCancelException e) {
                showText = resources.getString(R.string.lenovouser_psauthen_error9);
            } catch (ServiceException | ResourceNotFoundException | BadHttpCodeException e) {
                showText = resources.getString(R.string.unknown_exception);
            } catch (IOException e) {
                showText = resources.getString(R.string.net_not_connect);
            } catch (JSONException e) {
                showText = resources.getString(R.string.unknown_exception);
            }
            // Runs after every path except the early failure return, including the exception
            // paths.
            aysnUpdateState();
            return showText;
        }

        // 更新远端云包数量
        private void aysnUpdateState() {
            // On its own thread, notifies DelSmsObserver listeners with this fragment and reloads
            // the cloud SMS count, so onPostExecute does not wait on either.
            Thread sysnCloudSmsNumberThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    DelSmsObserver.getInstance().notifyObservable(SmsOperateTimeFragment.this);
                    StatisticsInfoDataSource.getInstance(context).doLoadCloudSmsNumber();
                }
            });
            sysnCloudSmsNumberThread.start();
        }

        /**
         * Builds the request from the selection. ids stays null for an empty list. A nonzero span
         * adds a window ending now, for example 86400000 gives the last 24 hours. Select-all puts
         * ids in the third argument slot, a partial selection in the first.
         */
        private String buildPhoneRequestData() throws JSONException {
            chooseMode = smsChooseResult.getChooseMode();
            boolean isSelectedAll = smsChooseResult.isSelectedAll();
            List<Sms> smsList = smsChooseResult.getSmsList();
            String requestBody = "";
            JSONArray ids = null;
            if (!smsList.isEmpty()) {
                ids = new JSONArray();
                for (Sms sms : smsList) {
                    ids.put(sms.id);
                }
            }
            Long stime = null;
            Long etime = null;
            if (chooseMode != 0) {
                etime = System.currentTimeMillis();
                stime = etime - chooseMode;
            }
            if (isSelectedAll) {
                requestBody = buildRequestData(null, null, ids, null, stime, etime, null);
            } else {
                requestBody = buildRequestData(ids, null, null, null, stime, etime, null);
            }
            return requestBody;
        }

        /**
         * Shows the outcome, then reloads the list so the deleted messages disappear.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            hideLoadingDialog();
            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
            SmsOperateTimeFragment.this.initData();
        }

    }

    /**
     * A name change only redraws the current adapter's rows on the UI thread; no data is reloaded.
     */
    @Override
    public void notifyChangeName() {
        final SmsListAdapter listAdapter = listAdapters.get(currentTab);
        if (listAdapter != null) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
