/*
 * Lists SMS conversations by contact so the user can select some and delete them from the cloud.
 * initData runs PageTask, which loads the contact name cache and queries conversations off the UI
 * thread, then fills a SmsContactListAdapter, shows the blank layout or shows the network-error
 * layout. The adapter reports the selection count to onSmsCountChangedListener, which stores
 * smsCount and relabels the buttons. The action button hands the checked conversations through
 * batchDelete to DelSmsTask, which posts their addresses, shows a result toast, notifies other
 * screens through DelSmsObserver and reloads with initData. DelSmsObserver registration lasts from
 * onCreateView to onDestroyView.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.fragment.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.view.SmsListAdapter;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.row.smsv2.helper.DelSmsObserver;
import com.lenovo.leos.cloud.sync.row.smsv2.helper.PhoneNum2NameObserver;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsRestoreServiceV2Impl;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2;
import com.lenovo.leos.cloud.sync.row.smsv2.util.ContactNameCache;
import com.lenovo.leos.cloud.sync.row.smsv2.view.SmsContactListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsOperateContactFragment extends BaseFragment implements View.OnClickListener {

    private SmsServiceV2 smsService;
    private SmsContactListAdapter adapter;
    /**
     * Selected conversation count from onSmsCountChangedListener; zero makes the action button
     * leave the screen and the other button select all.
     */
    private int smsCount;
    /**
     * Conversations backing the adapter; each row position indexes both this list and
     * adapter.mChecked. PageTask replaces it from its worker thread.
     */
    private List<SmsConversation> smsList;
    private View root;
    public static final String TAG = "Fragment.";

    /**
     * Handles the network-error buttons: refresh reruns initData, and settings opens the system
     * network settings.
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
     * Runs on whatever thread the adapter calls it from, without posting. A count of 3 labels the
     * action button with the operate text followed by " (3)" and the other button with select
     * none.
     */
    private SmsListAdapter.OnSmsCountChangedListener onSmsCountChangedListener = new SmsListAdapter.OnSmsCountChangedListener() {
        @Override
        public void onCountChanged(int count) {
            smsCount = count;
            if (count != 0) {
                backupButton.setText(context.getString(R.string.action_operate) + " (" + count
                        + ")");
                cancelButton.setText(R.string.select_none);
            } else {
                backupButton.setText(R.string.cancel);
                cancelButton.setText(R.string.app_selectall_button_text);
            }
        }
    };


    @Override
    protected View createBodyView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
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
    public void onResume(){
        super.onResume();
    }

    @SuppressLint("NewApi")
    @Override
    protected void initView() {
        listView = (ListView) root.findViewById(R.id.smslist);
        listView.setVisibility(View.GONE);
        initButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registering before the base view is built, and removing the registration in
        // onDestroyView, limits DelSmsObserver notices to the time the view exists.
        DelSmsObserver.getInstance().addObservable(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DelSmsObserver.getInstance().removeObservable(this);
    }

    @Override
    public void initData() {
        // The null check skips this before the layouts exist; on a reload it returns the screen to
        // loading with the list, error and operation layouts hidden.
        if (progressLayout != null && networkLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
            operationLayout.setVisibility(View.GONE);
        }
        // A fresh service and an empty list are made on each load; the empty list stays in place
        // until PageTask's query replaces it.
        smsService = new SmsRestoreServiceV2Impl(getActivity());
        smsList = new ArrayList<SmsConversation>();

        PageTask pageTask = new PageTask(context);
        // The single null argument is not read by doInBackground.
        pageTask.execute((String)null);

    }

    @Override
    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.operate_sms);
    }

    @Override
    protected void initBlankLayout() {
        blankLayout = (RelativeLayout) root.findViewById(R.id.app_blank_tab);
        blankLayout.setVisibility(View.GONE);
        blankText = (TextView) blankLayout.findViewById(R.id.blank_info);
        smsBG = (ImageView) blankLayout.findViewById(R.id.blank_bg);
        smsBG.setImageResource(R.drawable.no_sms_bg);
        blankText.setText(R.string.no_sms_to_operate);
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
        // mChecked is copied into a new list, so the delete works on a snapshot of the selection
        // taken at this point.
        List<Boolean> checked = new ArrayList<Boolean>(adapter.mChecked);

        List<SmsConversation> selectSmsConver = buildBackupSmsList(checked, smsList);
        // The delete is not run here: DelSmsTask is wrapped in a DeleteOnClickListener and handed
        // to batchDelete.
        DeleteOnClickListener dialogsListener = new DeleteOnClickListener(new DelSmsTask(selectSmsConver));

        batchDelete(dialogsListener);
    }

    /**
     * Keeps the conversations whose position is checked: checked [true, false, true] over three
     * conversations yields the first and third. checkedList needs at least as many entries as
     * smsList, or get throws IndexOutOfBoundsException.
     */
    public List<SmsConversation> buildBackupSmsList(List<Boolean> checkedList,
                                                    List<SmsConversation> smsList) {
        List<SmsConversation> selectedSmsList = new ArrayList<SmsConversation>();
        for (int i = 0; i < smsList.size(); i++) {
            if (checkedList.get(i)) {
                selectedSmsList.add(smsList.get(i));
            }
        }
        return selectedSmsList;
    }


    @Override
    public void onClick(View v) {
        if (v == backupButton) {
            // With conversations selected the action button starts the delete flow; with none it
            // records the action, clears the current task and finishes the activity.
            if (smsCount != 0) {
                startTask();
            } else {
                ReaperUtil.trackUserAction("smsOperateReturn", "smsBackupSelect");
                TaskHoldersManager.clearCurrentTask();
                context.finish();
            }
        } else if (v == cancelButton) {
            // The other button toggles: it clears the selection when something is selected and
            // selects every conversation otherwise.
            if (smsCount != 0) {
                adapter.selectNone();
            } else {
                adapter.selectAll();
            }
        }
    }

    @Override
    protected int getTaskType() {
        return 4;
    }

    /**
     * Loads the conversation list off the UI thread; its context field shadows the fragment's own
     * context.
     */
    class PageTask extends AsyncTask<String, Integer, List<SmsConversation>> {
        private Context context;

        public PageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Returns null when anything throws or when getResult reports 3, which onPostExecute shows
         * as the network-error layout; otherwise it returns the queried list, even if the list is
         * empty.
         */
        @Override
        protected List<SmsConversation> doInBackground(String... params) {
            List<SmsConversation> list = null;
            try {
                // Names are loaded before the query, and PhoneNum2NameObserver observers are
                // notified after it so that screens showing names redraw.
                ContactNameCache.getInstance(context).loadAllData();
                // smsList is assigned here on the worker thread; onPostExecute reads this field
                // rather than its argument when sizing and building the adapter.
                smsList = smsService.queryConversation(-1, 0);
                if (smsService.getResult() != 3) {
                    //手动通知一下集合变化
                    PhoneNum2NameObserver.getInstance().notifyObservable();
                    list = smsList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(List<SmsConversation> result) {
            // Three outcomes: a non-empty list shows the list and the operation bar with a new
            // adapter, an empty list shows the blank layout, and null shows the network-error
            // layout.
            progressLayout.setVisibility(View.GONE);
            if (result != null) {
                if (smsList.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    operationLayout.setVisibility(View.VISIBLE);
                    //数据处理
                    adapter = new SmsContactListAdapter(context,
                            smsList,
                            onSmsCountChangedListener);
                    // A new adapter starts with nothing selected, so an earlier selection is not
                    // carried over after a reload.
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
    }

    /*******点击事件抽取的删除事件**************/
    private class DelSmsTask extends AsyncTask<Object, Object, String> {

        private List<SmsConversation> selectSmsConver;

        /**
         * Holds the conversations fixed in startTask; only their addresses are sent in the
         * request.
         */
        public DelSmsTask(List<SmsConversation> selectSmsConver) {
            this.selectSmsConver = selectSmsConver;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog covers the request and is hidden again in onPostExecute; the
            // operation bar stays hidden until a reload shows it.
            showLoadingDialog(R.string.deleting_cloud_data);
            operationLayout.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Object... params) {
            // Posts the request to the removesms path and turns the reply into the toast text:
            // result 0 gives a success message built with the reply's count, any other result
            // gives a failure message, and each caught exception type maps to its own message.
            String msg = "";
            Resources resources = context.getResources();
            HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, "pcs/v3/removesms");
            try {
                String requestData = buildPhoneRequestData();
                String responeStr = BaseNetWorker.doPost(context, uriMaker, requestData);
                JSONObject respJson = new JSONObject(responeStr);
                int result = respJson.optInt("result");
                if (result == 0) {
                    int successCount = respJson.optInt("count");
                    // Slovenian and Russian get a fixed message with the count appended; every
                    // other language combines three string resources.
                    if (Messagebuilder.isLanguage(getActivity(),"sl")) {
                        msg = "Uspešno izbrisan SMS: "+successCount;
                    } else if (Messagebuilder.isLanguage(getActivity(),"ru")) {
                        msg = "Удалено сообщений: "+successCount;
                    } else {
                        msg = resources.getString(R.string.document_delete_success, successCount);
                        msg = msg + resources.getString(R.string.item) + resources.getString(R.string.onekey_module_sms);
                    }
                } else {
                    msg = resources.getString(R.string.photo_album_operate_delete_msg_failed);
                }
            } catch (STAuthorizationException e) {
                msg = resources.getString(R.string.dialog_authorization_error_message);
            } catch (UserCancelException e) {
                msg = resources.getString(R.string.lenovouser_psauthen_error9);
            } catch (ServiceException | ResourceNotFoundException | BadHttpCodeException e) {
                msg = resources.getString(R.string.unknown_exception);
            } catch (IOException e) {
                msg = resources.getString(R.string.net_not_connect);
            } catch (JSONException e) {
                msg = resources.getString(R.string.unknown_exception);
            }

            // Runs after msg is set, whether the request succeeded or failed.
            aysnUpdateState();
            return msg;
        }

        /**
         * Notifying the other screens and reloading the cloud SMS count run on their own thread,
         * so doInBackground returns without waiting for them.
         */
        private void aysnUpdateState() {
            Thread updateState = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 通知其他界面重新拉取数据
                    DelSmsObserver.getInstance().notifyObservable(SmsOperateContactFragment.this);
                    //刷新备份信息
                    StatisticsInfoDataSource.getInstance(context).doLoadCloudSmsNumber();
                }
            });
            updateState.start();
        }

        /**
         * Puts each selected address into a JSON array, keeping duplicates, and passes it as the
         * second argument of buildRequestData with every other argument null.
         */
        private String buildPhoneRequestData() throws JSONException {
            JSONArray phones = new JSONArray();
            for (SmsConversation conver : selectSmsConver) {
                String address = conver.getAddress();
                phones.put(address);
            }
            String requestData = buildRequestData(null, phones,
                    null, null, null, null, null);
            return requestData;
        }

        @Override
        protected void onPostExecute(String msg) {
            // After the toast and hiding the dialog, the adapter is emptied and initData reruns
            // PageTask, so the list is queried again after the deletion.
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            super.onPostExecute(msg);
            hideLoadingDialog();
            adapter.clearAllData();
            SmsOperateContactFragment.this.initData();
        }
    }

    /**
     * Intentionally empty: this screen does nothing when names change.
     */
    @Override
    public void notifyChangeName() {

    }

}
