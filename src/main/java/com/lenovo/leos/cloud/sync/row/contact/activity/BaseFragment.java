/*
 * Gives child fragments a shared page-state model (empty, normal, operating), a reusable progress
 * dialog, and result dialogs chosen from a task's result code. onAttach stores the activity, casts
 * it to OnStateChangeListener, and then calls initListeners, so subclasses fill the listener
 * fields before any dialog is created from them. onPageEntered lets a subclass refresh its data
 * and then switches between the empty and normal views to match the adapter's item count.
 * showResultDialog picks the dialog kind and fills its title and message from
 * RecycleBinTaskMessageBuilder.
 */
package com.lenovo.leos.cloud.sync.row.contact.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.row.common.view.LeProgressDialog;
import com.lenovo.leos.cloud.sync.row.common.view.LoadingDialog;
import com.lenovo.leos.cloud.sync.row.common.view.NetworkTipDialog;
import com.lenovo.leos.cloud.sync.row.common.view.ResultDialog;
import com.lenovo.leos.cloud.sync.row.common.view.SingleTaskSuccessDialog;
import com.lenovo.leos.cloud.sync.row.contact.task.builder.RecycleBinTaskMessageBuilder;

public class BaseFragment extends Fragment {
    /**
     * Values for mCurrentState; onPageEntered only moves between VIEW_EMPTY and VIEW_NORMAL and
     * leaves VIEW_OPERATING alone.
     */
    protected final static int VIEW_EMPTY = 0;
    protected final static int VIEW_NORMAL = 1;
    protected final static int VIEW_OPERATING = 2;

    
    protected Activity mContext;
    
    /**
     * 当前Fragment中的ListView的adapter.
     */
    protected BaseAdapter adapter;
    
    /**
     * 内容显示的状态.
     */
    protected int mCurrentState;

    /**
     * Child Fragment 通知 Activity 状态的监听器.
     */
    protected OnStateChangeListener stateChangeListener;
    
    /**
     * 进度条进行中取消的按钮事件监听器.
     */
    protected View.OnClickListener progressCancelListener;
    
    /**
     * 网络错误弹出窗的事件监听器.
     */
    protected DialogInterface.OnClickListener networkErrDialogClick;
    
    /**
     * 操作成功后的弹出窗的事件监听器.
     */
    protected DialogInterface.OnClickListener successDialogClickListener;
    
    /**
     * 操作完成后的长时间弹出窗的事件监听器.
     */
    protected DialogInterface.OnClickListener resultDialogClick;

    /**
     * 操作完成后的长时间弹出窗的Dialog Cancel监听器.
     */
    protected DialogInterface.OnCancelListener resultDialogCancelListener;
    
    protected LoadingDialog loadingDialog;
    
    protected LeProgressDialog progressDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // The host activity must implement OnStateChangeListener, or this cast throws
        // ClassCastException.
        stateChangeListener = (OnStateChangeListener) activity;
        
        // This runs after mContext is set, so subclass listeners can use the activity.
        initListeners();
    }
    
    protected void initListeners() {
    }
    
    /**
     * updateIfNeed runs first, so the count check sees refreshed data. The two conditions exclude
     * each other: for example, normal state with 0 items calls intoEmptyState, and empty state
     * with 3 items calls intoNormalState.
     */
    public void onPageEntered() {
    	updateIfNeed();

        if (adapter != null) {
            int count = adapter.getCount();

            if (mCurrentState == VIEW_NORMAL
                    && count == 0) {
                intoEmptyState();
            }

            if (mCurrentState == VIEW_EMPTY
                    && count > 0) {
                intoNormalState();
            }
        }
    }
    
    /**
     * 是否需要更新数据.
     */
    protected void updateIfNeed() {
        // do nothing.
    }
    
    protected void initPageData() {
    }
    
    protected void intoEmptyState() {
    }

    protected void intoNormalState() {
    }
    
    public void showProgressDialog() {
        try {
            // The dialog is created once and reused. Each show resets it to progress 0, not
            // cancelable, with the recycle-bin title.
            if (null == progressDialog) {
                progressDialog = createProgressDialog();
            }
            initProgressDialog(progressDialog);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void hideProgressDialog() {
        try {
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private LeProgressDialog createProgressDialog() {
        LeProgressDialog onekeyProgressDialog = new LeProgressDialog(mContext);
        // The listener reference is captured here; reassigning progressCancelListener later does
        // not reach a dialog that already exists.
        onekeyProgressDialog.setOnCancelYesClickListener(progressCancelListener);
        initProgressDialog(onekeyProgressDialog);
        
        return onekeyProgressDialog;
    }
    
    public void initProgressDialog(LeProgressDialog progressDialog) {
        progressDialog.setCancelable(false);
        progressDialog.changeProgress(0, true);
        progressDialog.setTitle(R.string.recycle_bin_progress_dialog_title);
    }
    
    private NetworkTipDialog createNetworkTipDialog(int netErrCode) {
        NetworkTipDialog networkTipDialog = new NetworkTipDialog(mContext);
        // Only result -3 gets the network-failure text; results 3 and 6 keep the dialog's own
        // message.
        if (netErrCode == -3) {
            networkTipDialog.setMessage(getString(R.string.photo_network_failure));
        }
        networkTipDialog.setButtonClickListener(networkErrDialogClick);
        networkTipDialog.setOnCancelListener(resultDialogCancelListener);
        return networkTipDialog;
    }
    
    private SingleTaskSuccessDialog createSuccessDialog(int taskType) {
        // Operation type 3 makes SingleTaskSuccessDialog label the negative button with the
        // contact navigation text.
        SingleTaskSuccessDialog successDialog = new SingleTaskSuccessDialog(mContext, taskType, 3);
        successDialog.setButtonClickListener(successDialogClickListener);
        successDialog.setOnCancelListener(resultDialogCancelListener);
        return successDialog;
    }
    
    private FinishDialog createFinishDialog() {
        FinishDialog finishDialog = new FinishDialog(mContext);
        finishDialog.setButtonClickListener(resultDialogClick);
        finishDialog.setOnCancelListener(resultDialogCancelListener);
        return finishDialog;
    }
    
    /**
     * An empty title or message leaves the text the chosen dialog was built with.
     */
    protected void showResultDialog(TaskInfo taskInfo, Bundle resultBundle) {
        ResultDialog resultDialog = createResultDialog(taskInfo);

        RecycleBinTaskMessageBuilder taskMsgBuilder = new RecycleBinTaskMessageBuilder(mContext, taskInfo.operationType);
        String message = taskMsgBuilder.buildContactResultMessage(taskInfo, resultBundle);
        String title = taskMsgBuilder.buildResultTitle(taskInfo);
        
        if (!TextUtils.isEmpty(title)) {
            resultDialog.setTitle(title);
        }
        
        if (!TextUtils.isEmpty(message)) {
            resultDialog.setMessage(message);
        }
        
        if (null != resultDialog) {
            resultDialog.show();
        }
    }
    
    private ResultDialog createResultDialog(TaskInfo taskInfo) {
        ResultDialog d = null;
        // Maps result codes to dialog kinds: -3, 3 and 6 give the network tip, 0 gives the success
        // dialog, and anything else, such as 1, gives the finish dialog.
        switch(taskInfo.result) {
        case -3:
        case 3:
        case 6:
            d = createNetworkTipDialog(taskInfo.result);
            break;
        case 0:
            d = createSuccessDialog(taskInfo.taskType);
            break;
        default:
            d = createFinishDialog();
            break;
        }
        return d;
    }
}
