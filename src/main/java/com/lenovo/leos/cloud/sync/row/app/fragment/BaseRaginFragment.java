/*
 * Shared base for the list pages that work on the regain task holder. It sets isBackup to false
 * and supplies the holder, app context, item state labels and network prompt. It also reacts to
 * install outcomes as an Observer: update receives either a Bundle with packageName and
 * resultDescription, or a two-element String array holding a package broadcast action and a
 * package name. Both paths end in onInstalled or onInstallFail, which mark the package on the
 * regain context and then refresh this.adapter. Subclasses supply the group id, blank tips and
 * operation text, and may replace the holder.
 */
package com.lenovo.leos.cloud.sync.row.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.row.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.row.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseRaginFragment extends BaseFragment implements Observer{
	public BaseRaginFragment() {
		super();
		// isBackup is inherited from BaseFragment; false puts this family of pages on the opposite
		// side from UnBackupListFragment, which sets it to true.
		isBackup = false;
	}
    @Override
    protected String getNetworkConfirmMessage(){
        // The prompt is the regain suggestion text with the recovery action label inserted, passed
        // through Devices.replaceWLAN.
        return Devices.replaceWLAN(getActivity(), R.string.regain_app_suggestion, getString(R.string.action_recovery));
    }
	@Override
	protected AppTaskHolder getHolder() {
		return AppTaskHolder.getRegainTaskHolder();
	}
	@Override
	protected AppContext getAppContext(){
		// The context is taken from whatever getHolder returns, so a subclass that overrides
		// getHolder also changes the context it gets here.
		return getHolder().getAppContext();
	}
	@Override
	protected int getListItemStateResId(){
		return R.array.app_regain_states;
	}
	
	protected void onInstalled(String pn){
		// Each mark call returns an object whose notifyAdapterDataChanged refreshes this
		// fragment's adapter, so the row state and the visible list change in one step.
		holder.getRegainContext().markAppInstalled(pn).notifyAdapterDataChanged(this.adapter);
	}
	protected void onInstallFail(String pn){
		holder.getRegainContext().markAppInstallFail(pn).notifyAdapterDataChanged(this.adapter);
	}
	protected void onAppDownloaded(String pn){
		holder.getRegainContext().markAppDownloaded(pn).notifyAdapterDataChanged(this.adapter);
	}
	
	@Override
	protected Handler getIconUpdateHandler() {
		// A new Handler is built on every call, bound to the looper of the calling thread. It acts
		// only on messages whose what is 256, treating obj as a ListItem and redrawing that row in
		// mListView; all other messages are ignored.
		return new Handler() {
	        @Override
	        public void handleMessage(final  Message msg){
	            if(msg.what == 256){
	                ListItem item = (ListItem)msg.obj;
                    ListItemLayout.findAndUpdate(mListView, item);
	            }
	        }
		};
	}
    @Override
    public void update(Observable observable, Object data) {
        // 安装结果回调，弹出提示并刷新列表
        if(data != null && data instanceof Bundle){
            final Context context = getActivity();
            final String pn = ((Bundle)data).getString("packageName");
            final String desc = ((Bundle)data).getString("resultDescription");
            ThreadUtil.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    int message;
                    // Only a success gets a long toast; every failure keeps the short default. For
                    // example, desc "INSTALL_FAILED_INVALID_APK" shows the invalid-apk message
                    // briefly and marks the package failed, while a null or unrecognised desc
                    // falls to the generic failure branch.
                    int duration = Toast.LENGTH_SHORT;
                    if ("INSTALL_SUCCEEDED".equals(desc)) {
                        message = R.string.app_installed_success;
                        duration = Toast.LENGTH_LONG;
                        onInstalled(pn);
                    }
                    else if("INSTALL_FAILED_CONFLICTING_PROVIDER".equals(desc)){
                    	message = R.string.app_installed_fail;
                    	onInstallFail(pn);
                    }
                    else if("INSTALL_FAILED_INVALID_APK".equals(desc)){
                        message = R.string.app_installed_apk_invalid_fail;
                        onInstallFail(pn);
                    }
                    else {
                        message = R.string.app_installed_fail;
                        onInstallFail(pn);
                    }
                    Toasts.toast(context, message, duration);
                }
            });
        }
        else {
            // Otherwise data is expected as {action, packageName}. A null value casts cleanly and
            // is then skipped by the null check, and arrays of any other length are ignored.
            String[] params = (String[])data;
            if(params!= null && params.length == 2){
            	String action = (String) params[0];
            	// Both a fresh install and a replacement count as installed. After the row is
            	// marked, Devices.recycleAppFileSpace is called with the same package name.
            	if (TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, action)
            			|| TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, action)) {
            		String pn = (String) params[1];
            		onInstalled(pn);
            		Devices.recycleAppFileSpace(pn);
            	}
            }
        }
    }
}
