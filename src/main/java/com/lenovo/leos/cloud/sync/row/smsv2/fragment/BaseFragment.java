/*
 * Base fragment for list screens that back up, restore or delete messages; subclasses supply the
 * views, the data loading and the task to start. The lifecycle calls the subclass hooks in a fixed
 * order: createBodyView and the network-button wiring in onCreateView, then initView and the four
 * layout hooks in onActivityCreated. A running task reports through NewTaskProgressListener, which
 * moves work onto the UI thread to update the shared progress dialog. When the task finishes, it
 * reads the current task from TaskHoldersManager and picks a result dialog by result code. Each
 * dialog's button or cancel listener clears that current task before closing.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.util.AccessibilityUtils;
import com.lenovo.leos.cloud.sync.row.common.util.AppManagerUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.row.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.row.common.view.LeProgressDialog;
import com.lenovo.leos.cloud.sync.row.common.view.LoadingDialog;
import com.lenovo.leos.cloud.sync.row.common.view.NetworkTipDialog;
import com.lenovo.leos.cloud.sync.row.common.view.ResultDialog;
import com.lenovo.leos.cloud.sync.row.common.view.SingleTaskSuccessDialog;
import com.lenovo.leos.cloud.sync.row.common.view.SystemExceptionDialog;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsCheckUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <ul>
 * <li><b>抽象模板模式</b></li>
 * </ul>
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Set in onAttach and null before it. hideKeyboard, the default-SMS checks and the delete
     * confirmation all read it, so they need the fragment to be attached.
     */
    protected Activity context;
    protected ListView listView;
    protected TextView refreshButton;
    protected RelativeLayout blankLayout;
    protected Button backupButton;
    protected Button cancelButton;
    protected ImageView smsBG;
    protected TextView blankText;
    protected LinearLayout networkLayout;
    protected RelativeLayout progressLayout;
    protected LinearLayout operationLayout;
    protected TextView openNetSettingButton;
    /**
     * Created on first showProgressDialog and reused after that. Until then changeProgress and
     * hideProgressDialog do nothing.
     */
    protected LeProgressDialog progressDialog;
    /**
     * Replaced on each newShowResultDialog call, which dismisses the previous instance first.
     */
    protected ResultDialog resultDialog;
    /**
     * Each showLoadingDialog call builds a new dialog and stores it here, so hideLoadingDialog
     * only reaches the most recent one.
     */
    protected LoadingDialog loadingDialog;
    protected int taskModuleValue;
    protected int taskTypeValue;
    protected LoginAuthenticator loginAuthenticator;
    /**
     * One listener instance per fragment. Its callbacks may arrive off the UI thread and are
     * reposted to it.
     */
    protected NewTaskProgressListener progressListeners = new NewTaskProgressListener();
    /**
     * Starts true, is set true in onResume and false in onPause, so it reflects whether the
     * fragment is resumed.
     */
    boolean stackTop = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used only when the negative button of the backup success dialog checks the login.
        loginAuthenticator=new LoginAuthenticator(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment added without a container view, or with no inflater, fails here instead of
        // returning a null view.
        if (container == null || inflater == null) {
            throw new IllegalArgumentException(
                    "fragment container is null");
        }
        View root = createBodyView(inflater, container, savedInstanceState);
        // Must run after createBodyView, because it looks up the error-tab views inside the
        // returned root. Missing ids leave those fields null rather than failing.
        initNetButton(root);
        AccessibilityUtils.updateElementContentDescription(root);
        return root;
    }

    /**
     * Set through setOnNetButtonClicked. It has to be set before onCreateView runs, or neither
     * network button gets a listener.
     */
    private View.OnClickListener onNetClickListener;

    private void initNetButton(View root) {
        networkLayout= (LinearLayout) root.findViewById(R.id.app_group_error_tab);
        openNetSettingButton = (TextView)root.findViewById(R.id.app_list_set);
        refreshButton = (TextView)root.findViewById(R.id.app_list_refresh);
        // The refresh button is wired only when a network listener exists, even though refresh
        // itself does not use that listener.
        if(null != onNetClickListener){
            if(refreshButton != null){
                refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Refresh reloads through the subclass's initData, the same entry point
                        // used for the first load.
                        initData();
                    }
                });
            }
            if(openNetSettingButton != null){
                openNetSettingButton.setOnClickListener(onNetClickListener);
            }
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView runs first so the list exists before the progress, error, blank and operation
        // layouts are set up around it.
        initView();
        initProgressLayout();
        initNetworkErrorLayout();
        initBlankLayout();
        initOperationLayout();
    }

    public boolean isStackTop() {
        return stackTop;
    }

    @Override
    public void onResume() {
        super.onResume();
        stackTop=true;
        hideKeyboard();
    }

    @Override
    public void onPause() {
        stackTop=false;
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * 主界面
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     */
    protected abstract View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * ListView 并初始化数据
     */
    protected abstract void initView();

    /**
     * 进度布局
     */
    protected abstract void initProgressLayout();


    /**
     * 网络错误布局
     */
    protected abstract void initNetworkErrorLayout();

    /**
     * 空白处布局
     */
    protected abstract void initBlankLayout();

    /**
     * 初始化操作布局
     */
    protected abstract void initOperationLayout();

    /**
     * 初始化短信列表数据
     */
    public abstract void initData();

    protected void afterFinish(Bundle bundle) {
    }

    /**
     * An empty or null msg keeps the dialog's current text. For example, onFinish passes (100,
     * null), which only moves the bar to 100.
     */
    public void changeProgress(int progres, String msg) {
        if (progressDialog != null) {
            if (!TextUtils.isEmpty(msg)) {
                progressDialog.setMessage(msg);
            }
            progressDialog.changeProgress(progres);
        }
    }

    protected void toast(int resId, int duration) {
        Toast.makeText(getActivity(), resId, duration).show();
    }

    protected void toast(String text, int duration) {
        Toast.makeText(getActivity(), text, duration).show();
    }

    public class NewTaskProgressListener implements ProgressListener {

        public void onProgress(int status, int[] progressFactor, Bundle bundle) {
            if (bundle != null) {
                final String msg = bundle.getString("message");
                // progressFactor must have at least one element; only index 0 is read, and only
                // when a bundle is present.
                final int progress = progressFactor[0];
                // The dialog update is posted to the UI thread, so the listener may be called from
                // any thread. A call that arrives after the fragment is detached is ignored.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {

                    public void run() {
                        changeProgress(progress, msg);
                    }
                });
            }
        }

        /**
         * A null bundle is ignored entirely, so the progress and loading dialogs stay on screen.
         */
        public void onFinish(final Bundle bundle) {
            if (bundle != null) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {

                    public void run() {
                        // The bar is pushed to 100 before the dialogs are hidden, and the result
                        // dialog is built only after both are gone.
                        changeProgress(100, null);
                        hideProgressDialog();
                        hideLoadingDialog();
                        // Without a current task holder, no result dialog is shown, but
                        // afterFinish still runs.
                        if (TaskHoldersManager.getCurrent() != null) {
                            TaskInfo taskInfo = TaskInfoBuilder.build(bundle,
                                    TaskHoldersManager.getCurrent().getCurrentStatus().module_id,
                                    TaskHoldersManager.getCurrent().getCurrentStatus().taskType);
                            // Result 1 closes quietly; every other result code goes through
                            // newShowResultDialog.
                            if (taskInfo.result != 1) {
                                newShowResultDialog(taskInfo);
                            }
                        }
                        // Subclass hook, called last on the UI thread; the default does nothing.
                        afterFinish(bundle);
                    }
                });
            }
        }

        @Override
        public void onTransferProgress(int status, int[] progressFactor, Bundle bundle) {

        }
    }

    /**
     * Attached to the progress dialog's cancel button. It shows a cancelling message, cancels and
     * clears the current task, then dismisses both the progress dialog and that loading dialog in
     * the same click.
     */
    private View.OnClickListener progressCancelListener = new View.OnClickListener() {

        public void onClick(View v) {
            showLoadingDialog(R.string.cancel_dialog_text);

            TaskHoldersManager.cancelCurrentTask();
            TaskHoldersManager.clearCurrentTask();
            dismissDialog( progressDialog,loadingDialog);
        }
    };

    private LeProgressDialog createProgressDialog() {
        LeProgressDialog onekeyProgressDialog = new LeProgressDialog(getActivity());
        onekeyProgressDialog.setOnCancelYesClickListener(progressCancelListener);
        return onekeyProgressDialog;
    }

    /**
     * Called on every show, so a reused dialog starts again with progress reset, a blank message,
     * the subclass's title and no back-key cancel.
     */
    public void initProgressDialog(LeProgressDialog progressDialog) {
        progressDialog.setCancelable(false);
        progressDialog.initProgress();
        progressDialog.setMessage("");
        progressDialog.setTitle(getProgressDialogTitle());
    }

    protected abstract CharSequence getProgressDialogTitle();

    protected abstract int getTaskType();
    protected abstract void startTask();

    private DialogInterface.OnClickListener resultDialogClick = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int whichBtn) {
            // The task is cleared and the dialog closed only when this app is not the default SMS
            // app; otherwise the click does nothing here.
            if(!SmsCheckUtil.isSYNCitDefaultSms(context)) {
                TaskHoldersManager.clearCurrentTask();

                dismissDialog(resultDialog);
            }
        }
    };

    /**
     * Shared cancel listener for every result dialog type: cancels and clears the current task,
     * then closes the progress dialog and the result dialog.
     */
    private DialogInterface.OnCancelListener resultDialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface arg0) {
            TaskHoldersManager.cancelCurrentTask();
            TaskHoldersManager.clearCurrentTask();
            dismissDialog( progressDialog,resultDialog);
        }
    };

    private DialogInterface.OnClickListener networkErrDialogClick = new DialogInterface.OnClickListener() {

        // Clears the task and closes the dialog before opening the system network settings.
        public void onClick(DialogInterface dialog, int whichBtn) {
            TaskHoldersManager.clearCurrentTask();
            dismissDialog(resultDialog);
            Networks.opentNetworkSettingActivity(getActivity());
        }
    };

    private DialogInterface.OnClickListener backupSuccessDialogClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int whichBtn) {
            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Positive only
            // closes; negative first checks the login and, on success, passes the token to
            // AppManagerUtil.requestCloud.
            switch (whichBtn) {
                case -1:
                    break;
                case -2:
                    loginAuthenticator.hasLogin("contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {

                        public void onSuccess(String lpsust, String realmId) {

                            AppManagerUtil.requestCloud(getActivity(), lpsust);
                        }

                        public void onFail(int errCode, String errMsg) {
                            // Login failures are handed to processAuthFail, which moves its
                            // handling to the UI thread.
                            processAuthFail(errCode, errMsg);
                        }

                        public void onServerUnReachable() {

                        }
                    });
                    break;
                default:
                    // Nothing
                    break;
            }
            // Runs for every button, after hasLogin has been called but regardless of how its
            // callback ends.
            TaskHoldersManager.clearCurrentTask();
            dismissDialog(resultDialog);
        }
    };

    private DialogInterface.OnClickListener restoreSuccessDialogClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int whichBtn) {
            // The same default-SMS gate as resultDialogClick: while this app is the default SMS
            // app, nothing below runs and the dialog stays open.
            if(!SmsCheckUtil.isSYNCitDefaultSms(context)) {
                switch (whichBtn) {
                    case -2:
                        try {
                            Log.d("sms","open sms");
                            // Opens a messaging app by the classic MIME type. Any exception falls
                            // back to the launch intent of the system's default SMS package.
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setType("vnd.android-dir/mms-sms");
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("sms","open sms exception:"+e.getMessage());
                            openDefaultSmsApplication();
                        }
                        break;
                    default:
                        // Nothing
                        break;
                }
                TaskHoldersManager.clearCurrentTask();
                dismissDialog(resultDialog);
            }
        }
    };
    /**
     * Hides the progress dialog, drops any old result dialog and builds a new one from
     * taskInfo.result. Any exception in this sequence is swallowed, so no dialog may appear.
     */
    public void newShowResultDialog(TaskInfo taskInfo) {
        try {
            hideProgressDialog();

            if(resultDialog != null){
                resultDialog.dismiss();
            }
            resultDialog = createResultDialog(taskInfo);

			// Result 10 always gets the fixed regain-error message. For other results,
			// Messagebuilder's title and message replace the dialog defaults only when they are
			// non-empty.
			if(10 != taskInfo.result){
				Messagebuilder taskMsgBuilder = Messagebuilder.newMessageBuilder(getActivity());
				String message = taskMsgBuilder.buildResultMessage(taskInfo);
				String title = taskMsgBuilder.buildResultTitle(taskInfo);
				if (!TextUtils.isEmpty(title)) {
					resultDialog.setTitle(title);
				}
				if (!TextUtils.isEmpty(message)) {
					resultDialog.setMessage(message);
				}
			}else{
                resultDialog.setMessage(getString(R.string.tip_sms_regain_error));
            }
            resultDialog.show();

            // After showing, back and outside touches no longer dismiss the dialog, so it closes
            // through its buttons.
            if(resultDialog instanceof Dialog){
                ((Dialog) resultDialog).setCanceledOnTouchOutside(false);
				((Dialog) resultDialog).setCancelable(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Null arrays, null entries and dialogs that are not showing are skipped. An exception on one
     * dialog does not stop the others from closing.
     */
    public void dismissDialog(DialogInterface ... dialogs) {
        if(dialogs != null){
            for(DialogInterface dialog : dialogs){
                if(dialog != null){
                    try {
                        if(isShowing(dialog)){
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    private boolean isShowing(DialogInterface dialog) {
        // Anything that is not a Dialog counts as not showing, so dismissDialog leaves it alone.
        return dialog instanceof Dialog ? ((Dialog)dialog).isShowing() : false ;
    }

    private ResultDialog createResultDialog(TaskInfo taskInfo) {
        ResultDialog d;
        // Mapping by result code: 0 gives a success dialog; 2, -2, 4 and 10 give a
        // system-exception dialog; -3, 3 and 6 give a network tip; anything else gives a finish
        // dialog. For example, 3 falls through to the case for 6 and gets a network tip with its
        // default text.
        switch (taskInfo.result) {
            case 0:
                d = createSuccessDialog(taskInfo.taskType,taskInfo.operationType);
                break;
            case 2:

            case -2:

            case 4:
                d = createSystemExceptionDialog();
                break;
            case -3:

            case 3:

            case 6:
                d = createNetworkTipDialog(taskInfo.result);
                break;
            case 10:
                d=createSystemExceptionDialog();
                break;
            default:
                d = createFinishDialog();
                break;
        }
        return d;
    }

    private SystemExceptionDialog createSystemExceptionDialog() {
        SystemExceptionDialog sysExceptionDialog = new SystemExceptionDialog(getActivity());
        sysExceptionDialog.setButtonClickListener(resultDialogClick);
        sysExceptionDialog.setOnCancelListener(resultDialogCancelListener);
        return sysExceptionDialog;
    }

    private NetworkTipDialog createNetworkTipDialog(int netErrCode) {
        NetworkTipDialog networkTipDialog = new NetworkTipDialog(getActivity());
        // Only -3 replaces the network tip's default text; 3 and 6 keep it.
        if (netErrCode == -3) {
            networkTipDialog.setMessage(getString(R.string.photo_network_failure));
        }
        networkTipDialog.setButtonClickListener(networkErrDialogClick);
        networkTipDialog.setOnCancelListener(resultDialogCancelListener);
        return networkTipDialog;
    }

    private SingleTaskSuccessDialog createSuccessDialog(int taskType,int operationType) {
        // The button listener depends on operationType, so backup and restore success dialogs
        // react differently to the same button.
        SingleTaskSuccessDialog successDialog = new SingleTaskSuccessDialog(getActivity(), taskType, operationType);
        // operation type 1 is a backup
        if(1==operationType) {
            successDialog.setButtonClickListener(backupSuccessDialogClickListener);
        } else {
            successDialog.setButtonClickListener(restoreSuccessDialogClickListener);
        }
        successDialog.setOnCancelListener(resultDialogCancelListener);
        return successDialog;
    }

    private FinishDialog createFinishDialog() {
        // Fallback dialog for unmapped result codes; it shares the default-SMS-gated click
        // listener with the system-exception dialog.
        FinishDialog finishDialog = new FinishDialog(getActivity());
        finishDialog.setButtonClickListener(resultDialogClick);
        finishDialog.setOnCancelListener(resultDialogCancelListener);
        return finishDialog;
    }

    public void showProgressDialog() {
    	try {
			// The dialog is created once, and it is reset and shown only when not already visible.
			// Repeated calls during a task therefore leave the current progress alone.
			if (progressDialog == null) {
                progressDialog = createProgressDialog();
			}
			if (progressDialog != null && !progressDialog.isShowing()) {
				initProgressDialog(progressDialog);
				progressDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void hideProgressDialog(){
        try {
            // Errors while dismissing are swallowed, for example when the window has already gone
            // away.
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     *
     * @param msgResId
     *            显示加载弹出框
     */
    public void showLoadingDialog(int msgResId) {
        try {
            // Does nothing when detached. Otherwise it builds a fresh, non-cancellable dialog with
            // the given message resource.
            FragmentActivity ac = getActivity();
            if (ac != null) {
                loadingDialog=new LoadingDialog(ac,msgResId);
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        } catch (Exception e) {
        }
    }
    public void hideLoadingDialog() {
        try {
            // Dismisses only the dialog from the latest showLoadingDialog call.
            if(loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void openDefaultSmsApplication() {
        Intent eventIntentMessage = getActivity().getPackageManager()
                .getLaunchIntentForPackage(Telephony.Sms.getDefaultSmsPackage(getActivity()));
        Log.d("sms","start default sms package:"+Telephony.Sms.getDefaultSmsPackage(getActivity()));
        startActivity(eventIntentMessage);
    }

    protected void processAuthFail(final int errCode, final String errMsg) {
        // Returns early when detached, and posts the rest to the UI thread because login callbacks
        // may arrive on another thread.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only errCode 1 shows anything: a network dialog. Code 2 and other codes produce
                // no visible reaction.
                if (errCode == 2) {
                } else if (errCode == 1) {
                    Utility.getNetDialog(getActivity()).show();
                } else if (!TextUtils.isEmpty(errMsg)) {

                }
            }
        });
    }

    protected void hideKeyboard() {
        // Hides the soft keyboard through the currently focused view's window token. With no
        // focused view nothing happens. It needs context, so it runs only while attached.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currView=context.getCurrentFocus();
        if(null!=inputMethodManager&&null!=currView)
            inputMethodManager.hideSoftInputFromWindow(currView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    @Override
    public void onStop() {
        // Called in onResume, onPause and onStop, so the keyboard is also closed when the fragment
        // leaves the screen.
        hideKeyboard();
        super.onStop();
    }
    public abstract void notifyChangeName();

    /**
     * Must be called before onCreateView, because initNetButton reads this listener once when the
     * view is built.
     */
    protected void setOnNetButtonClicked(View.OnClickListener onClickListener){
        onNetClickListener = onClickListener;
    }

    /**
     * Builds the JSON filter body; null or empty arguments leave their key out. For example,
     * sid=[1], stime=100, etime=null and keyword="" give {"sid":[1]}, because the time range needs
     * both ends.
     */
    protected String buildRequestData(JSONArray sid, JSONArray phones, JSONArray rejectSid, JSONArray rejectPhones, Long stime, Long etime, String keyword) throws JSONException {
        JSONObject reqJson = new JSONObject();
        if (sid != null) {
            reqJson.put("sid", sid);
        }
        if (phones != null) {
            reqJson.put("phones", phones);
        }
        if (rejectSid != null) {
            reqJson.put("reject_sid", rejectSid);
        }
        if (rejectPhones != null) {
            reqJson.put("reject_phone", rejectPhones);
        }
        if (stime != null && etime != null) {
            reqJson.put("stime", stime);
            reqJson.put("etime", etime);
        }
        if (!TextUtils.isEmpty(keyword)) {
            reqJson.put("keyword", keyword);
        }

        return reqJson.toString();
    }

    /**
     * Confirm-button handler for batch deletes. Positive runs the supplied task, and every button
     * then dismisses the fragment's current confirmation dialog.
     */
    public class DeleteOnClickListener implements DialogInterface.OnClickListener{
        private AsyncTask delTask;
        public DeleteOnClickListener(AsyncTask delTask) {
            this.delTask =delTask;
        }
        /**
         * An AsyncTask can be executed only once, so a new task must be supplied here before the
         * listener is reused for another delete.
         */
        public void setTask(AsyncTask delTask){
            this.delTask = delTask;
        }
        public void onClick(DialogInterface dialog, int which) {
            switch(which){
                case DialogInterface.BUTTON_POSITIVE:
                    // A null task makes the positive button only close the dialog.
                    if(delTask != null)
                        delTask.execute();
                    ;
                default:
                    break;
            }

            try {
                if(confirmDialog != null) {
                    confirmDialog.dismiss();
                }

            } catch (Exception e) {
            }

        }
    }
    /**
     * Stores the dialog in confirmDialog so that DeleteOnClickListener can dismiss it after any
     * button.
     */
    protected void batchDelete(DeleteOnClickListener dialogsListener){
        confirmDialog = Dialogs.createDeleteConfirmDialog(context, dialogsListener,
                R.string.action_operate, R.string.operate_batch_delete_sms_message);
        confirmDialog.show();
    }
    /**
     * Replaced on each batchDelete call; only the latest confirmation dialog is dismissed by the
     * listener.
     */
    private Dialog confirmDialog;
    static final int DIALOG_LOADING = 1;
}
