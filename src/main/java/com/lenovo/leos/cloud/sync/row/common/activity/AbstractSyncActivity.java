/*
 * Base activity for sync screens that need a signed-in account before running a task. Subclasses
 * supply the layout, the sync buttons, the statistics handling and startTask; onCreate sets the
 * layout and creates the LoginAuthenticator. While the activity is resumed, it listens to
 * StatisticsInfoDataSource and redraws cloud counts through refreshCloudData on the UI thread. The
 * execute variants and autoLoginAndExecute show a loading dialog, ask the authenticator for a
 * login and, on success, pass the realm id and token to startTask. Failures go to processAuthFail,
 * which shows the network dialog for error code 1.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.common.view.v4.MainButton;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.row.common.compnent.SyncButton;
import com.lenovo.leos.cloud.sync.row.common.util.AppManagerUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.row.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.row.common.view.LoadingDialog;
import com.lenovo.leos.cloud.sync.row.common.view.NetworkTipDialog;
import com.lenovo.leos.cloud.sync.row.common.view.SystemExceptionDialog;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSyncActivity extends SyncReaperActivity {

    public static final String TYPE="TYPE";
    public static final String BACKUP_TYPE="BACKUP";
    public static final String REGAIN_TYPE="REGAIN";
    public static final String PHOTO_TYPE="PHOTO";
    public static final String APP_TYPE="APP";
    public static final String ONEKEY_TYPE="ONEKEY";
    public static final String BACKUP_OPERATION="BACKUP_OPERATION";
    public static final String REGAIN_OPERATION="REGAIN_OPERATION";
    
    /**
     * Latest statistics snapshot; each data change callback replaces it as a whole on the UI
     * thread.
     */
    protected Map<String, String> statisticsData = new HashMap<String, String>();
    
    
    protected MainTopBar _mainTopBar;
    /**
     * 云端短信数
     */
    protected TextView smsCloudNumberLabel;
    /**
     * 本地短信数
     */
    protected TextView smsLocalNumberLabel;

    /**
     * 本地联系人更新数
     */
    protected TextView contactLocalNumberChangeLabel;


    /**
     * 本地联系人数
     */
    protected TextView contactLocalNumberLabel;

    /**
     * 云端联系人数
     */
    protected TextView contactCloudNumberLabel;

    /**
     * 云端联系人更新数
     */
    protected TextView contactCloudNumberChangeLabel;

    /**
     * 云端通话记录数
     */
    protected TextView calllogCloudNumberLabel;

    /**
     * 本地通话记录数
     */
    protected TextView calllogLocalNumberLabel;
    
    protected FinishDialog finishDialog;
    protected SystemExceptionDialog systemErrorDialog;
    protected NetworkTipDialog networkTipDialog;
    protected LoginAuthenticator loginAuthenticator;
    
    protected StatisticsInfoDataSource dataSource;
    
    /**
     * The one loading dialog this activity currently holds, or null; showLoadingDialog replaces it
     * and hideLoginLoadingDialog clears it.
     */
    private LoadingDialog loadingDialog;

    //是否在最上层显示，为true表示在最上层，false表示不在最上层
    boolean stackTop=true;

    /**
     * Subscribes under this class's name. Each callback is posted to the UI thread before
     * statisticsData is replaced and refreshCloudData is called, so the callback itself can arrive
     * on any thread.
     */
    private void registerStatisticsListener() {
        dataSource = StatisticsInfoDataSource.getInstance(this);
        dataSource.addDataChangeListener(getClass().getName(),
                new StatisticsInfoDataSource.DataChangeListener() {
                    @Override
                    public void onDataChange(final Map<String, String> data) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                statisticsData = data;
                                refreshCloudData();
                            }
                        });
                    }
                });
    }

    /**
     * Uses the same class-name key as registration; dataSource is set in
     * registerStatisticsListener, which onResume calls before any onPause.
     */
    private void unregisterStatisticsListener() {
        dataSource.removeDataChangeListener(getClass().getName());
    }
    
    /**
     * For each given root view, finds the TextView with the given id and fills it through the
     * two-argument overload.
     */
    protected void showAccountName(String userName, int id, View... v) {
        for (int i = 0; i < v.length; i++) {
            TextView settingAccount = (TextView)v[i].findViewById(id);
            showAccountName(settingAccount, userName);
        }
    }
    
    protected void showAccountName(TextView settingAccount, String userName) {
        // A null or empty name shows the generic account label instead.
        if(TextUtils.isEmpty(userName)){
            settingAccount.setText(getString(R.string.setting_account));
        }else{
            settingAccount.setText(userName);
        }
    }
    
    protected abstract void showAccountName(String userName);
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the authenticator is created and before subclass code after
        // super.onCreate looks up views.
        this.setCustomContentView();
        loginAuthenticator = new LoginAuthenticator(this);
    }

    protected abstract void setCustomContentView();
    
    public void showLoadingDialog(int msgResId) {
        // Any previous dialog is hidden first, so at most one loading dialog is held.
        hideLoadingDialog();
        loadingDialog = this.createLoadingDialog(msgResId);
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only the dialog still held reacts, so a late dismissal of a replaced dialog
                // doesn't affect the newer one.
                if (dialog == loadingDialog) {
                    hideLoginLoadingDialog();
                }
            }
        });
        loadingDialog.show();
    }
    
    /**
     * Alias of showLoadingDialog; hideLoadingDialog below is likewise an alias of
     * hideLoginLoadingDialog.
     */
    public void showLoginLoadingDialog(int messId) {
        this.showLoadingDialog(messId);
    }
    
    public void hideLoadingDialog() {
        this.hideLoginLoadingDialog();
    }
    
    @SuppressLint("NewApi")
    public void hideLoginLoadingDialog() {
        // When the owning activity is finishing or destroyed, the dialog is only dropped, not
        // dismissed, since dismissing a dialog whose window is gone can throw. isDestroyed exists
        // only from API 17 (JELLY_BEAN_MR1), so older devices check isFinishing alone.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            Activity activity = loadingDialog.getOwnerActivity();
            if (activity != null && (activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()))) {
                loadingDialog = null;
            } else {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }
    
    private LoadingDialog createLoadingDialog(int msgResId) {
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(msgResId);
        loadingDialog.setCancelable(false);
        // hideLoginLoadingDialog needs the owner to check whether this activity is going away.
        loadingDialog.setOwnerActivity(this);
        return loadingDialog;
    }

    //获取是否在最上层显示
    public boolean isStackTop() {
        return stackTop;
    }

    @Override
    protected void onPause() {
        // stackTop stays false between onPause and the next onResume; isStackTop reports it.
        stackTop=false;
        // Statistics updates stop while paused and are registered again in onResume, so a paused
        // activity stops getting refreshes.
        this.unregisterStatisticsListener();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        stackTop=true;
        this.registerStatisticsListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
    };

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    protected void showTopBarLeftButton() {
        this._mainTopBar.visibilityLeftButton();
    }
    
    protected void showTopBarRightButton() {
        this._mainTopBar.visibilityRightButton();
    }
    
    protected void hiddenTopBarLeftButton() {
        this._mainTopBar.unvisibilityLeftButton();
    }
    
   protected void hiddenTopBarRightButton() {
    this._mainTopBar.unvisibilityRightButton();
    }

    /**初始化主头部控制栏左侧按钮内容*/
    protected void initLeftForMainTopBar() {
        
    }
    
    /**初始化主头部控制栏右测按钮内容*/
    protected void initRightForMainTopBar() {
        
    }
    
    /**初始化主头部*/
    protected void initMainTopBar() {
        // Order: inflate the bar, set its title, run the left and right hooks, then copy the bar's
        // title to the window title. Subclasses override the hooks, not this sequence.
        this._mainTopBar = (MainTopBar) this.findViewById(R.id.mainTopBar);
        this._mainTopBar.initInflater(R.layout.main_top_bar);;
        
        this.initMainTopBarTitle();
        
        this.initLeftForMainTopBar();
        
        this.initRightForMainTopBar();
        
        if(this._mainTopBar!=null){
           this.setTitle(this._mainTopBar.getTitle());
        }
    }
    
    /**
     * Default title; subclasses override this to show their own.
     */
    protected void initMainTopBarTitle(){
        this._mainTopBar.setTitle(R.string.le_sync);
    }
    
    /**
     * Returns null and changes nothing if root has no view with that id; otherwise sets the
     * accessibility description from field.desc and the label from field.name and field.desc.
     */
    protected MainButton fillSyncButton(View root, int id, SyncButton.Field field) {
        MainButton b = (com.lenovo.leos.cloud.sync.common.view.v4.MainButton) root.findViewById(id);
        if (b != null) {
            b.setContentDescription(this.getString(field.desc));
            b.setText(field.name, field.desc);
        }
        return b;
    }
    
    /**
     * Unlike the View overload, this one sets no content description.
     */
    protected MainButton fillSyncButton(Activity activity, int id, SyncButton.Field field) {
        MainButton b = (com.lenovo.leos.cloud.sync.common.view.v4.MainButton) activity.findViewById(id);
        b.setText(field.name, field.desc);
        return b;
    }
    
    protected abstract void initSyncButton();
    
    protected abstract void startTask(String realmId, String lpsust);
    
    protected abstract void initStatisticsData();
    protected abstract void refreshCloudData();
    
    /**
     * Holds a wake lock while the login check runs; each of the three callbacks releases it and
     * hides the dialog.
     */
    protected void execute() {        
        WakeLockUtil.acquireWakeLock(getApplicationContext());
        showLoadingDialog(R.string.loading_dialog_text);
        loginAuthenticator.hasLogin("contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {
            @Override
            public void onSuccess(String lpsust, String realmId) {
                WakeLockUtil.releaseWakeLock();
                // startTask runs before the dialog is hidden and takes the realm id first,
                // although the callback delivers the token first.
                startTask(realmId, lpsust);
                hideLoadingDialog();
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                WakeLockUtil.releaseWakeLock();
                Log.e("AbstractSyncActivity", "errorCode:" + errorCode);
                Log.e("AbstractSyncActivity", "errorMessage:" + errorMessage);
                processAuthFail(errorCode, errorMessage);
                hideLoadingDialog();
            }

            @Override
            public void onServerUnReachable() {
                hideLoadingDialog();
                // An unreachable server shows a network-failure toast instead of going through
                // processAuthFail.
                Toast.makeText(getApplicationContext(), R.string.photo_network_failure, Toast.LENGTH_LONG).show();
                WakeLockUtil.releaseWakeLock();
            }
        });
    }
    
    /**
     * Unlike execute(), this takes no wake lock. With type 3 and who 0, the login check is skipped
     * and startTask is not called here.
     */
    protected void execute(int who, int type) {
        this.showLoginLoadingDialog(R.string.loading_dialog_text);
        if(type != 3 || who != 0) {//type为3且who为0时不做登录
            loginAuthenticator.hasLogin("contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {
                @Override
                public void onSuccess(String lpsust, String realmId) {
                    startTask(realmId, lpsust);
                    hideLoginLoadingDialog();
                }
    
                @Override
                public void onFail(int errorCode, String errorMessage) {
                    Log.d("synctrace", "errorCode:" + errorCode);
                    Log.d("synctrace", "errorMessage:" + errorMessage);
                    processAuthFail(errorCode, errorMessage);
                    hideLoginLoadingDialog();
                }
    
                @Override
                public void onServerUnReachable() {
                    hideLoginLoadingDialog();
                    Toast.makeText(getApplicationContext(), R.string.photo_network_failure, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Calls autoRegisterAndLogin under a wake lock. Each outcome tracks a LOGIN event with a
     * status of 0 for success, 2 for failure or 3 for an unreachable server, plus the milliseconds
     * since start; for example, a start of 1000 and an end of 3500 give 2500. The long is cut to
     * int.
     */
    protected void autoLoginAndExecute() {
        WakeLockUtil.acquireWakeLock(getApplicationContext());
        showLoginLoadingDialog(R.string.loading_dialog_text_login);
        final long start = System.currentTimeMillis();
        loginAuthenticator.autoRegisterAndLogin("contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {
            @Override
            public void onSuccess(String lpsust, String realmId) {
                hideLoginLoadingDialog();
                WakeLockUtil.releaseWakeLock();
                startTask(realmId, lpsust);
                // The user name parameter is set after startTask is called, then the event is
                // tracked.
                ReaperUtil.setParam(1, "userName", Utility.getUserName(getApplicationContext()));
                ReaperUtil.trackEvent("PCMGen", "LOGIN", String.valueOf(0), Long.valueOf(System.currentTimeMillis() - start).intValue());
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                hideLoginLoadingDialog();
                WakeLockUtil.releaseWakeLock();
                Log.e("AbstractSyncActivity", "errorCode:" + errorCode);
                Log.e("AbstractSyncActivity", "errorMessage:" + errorMessage);
                processAuthFail(errorCode, errorMessage);
                ReaperUtil.trackEvent("PCMGen", "LOGIN", String.valueOf(2), Long.valueOf(System.currentTimeMillis() - start).intValue());
            }

            @Override
            public void onServerUnReachable() {
                hideLoginLoadingDialog();
                WakeLockUtil.releaseWakeLock();
                ReaperUtil.trackEvent("PCMGen", "LOGIN", String.valueOf(3), Long.valueOf(System.currentTimeMillis() - start).intValue());
            }
        });
    }
    
    /**
     * Posts to the UI thread so it can be called from any thread; only error code 1 leads to
     * visible output here, the network dialog.
     */
    protected void processAuthFail(final int errorCode, final String errorMessage) {
        final Activity activity = this;
        this.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                if(errorCode == 2) {
                }
                if (errorCode == 1) {
                    Utility.getNetDialog(activity).show();
                } else if (!TextUtils.isEmpty(errorMessage)) {
                }
            }
        });
    }
    
    protected class SettingAccountClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Opens the account page for the same realm string that the login calls use.
            LenovoIDApi.showAccountPage(AbstractSyncActivity.this,"contact.cloud.lps.lenovo.com");
        }
        
    }
            
    protected class CloudInfoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // With no connection, the network dialog is shown and no login check is made.
            if (!Utility.isNetworkConnected(AbstractSyncActivity.this)) {
                Utility.getNetDialog(AbstractSyncActivity.this).show();
            } else {
                // This check passes an empty realm string, unlike the execute paths. On success,
                // the network check runs, and its onGoing callback requests the cloud view with
                // the token.
                loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
                    
                    @Override
                    public void onSuccess(final String lpsust, String realmId) {
                        Networks.checkNetwork(AbstractSyncActivity.this, new Networks.NetworkCallback() {

                            @Override
                            public void onGoing() {
                                AppManagerUtil.requestCloud(AbstractSyncActivity.this, lpsust);
                            }
                            
                        });
                    }
                    
                    @Override
                    public void onServerUnReachable() {
                        
                    }
                    
                    @Override
                    public void onFail(int errorCode, String errorMessage) {
                        processAuthFail(errorCode, errorMessage);
                    }
                });
            }
        }
        
    }

}
