/*
 * Base screen for a backup/restore page. A subclass supplies the layout, the title, the label ids
 * and its backup and restore buttons, and onCreate wires these to a top bar and to
 * syncExecuteHandler. While the screen is resumed, it listens to the shared statistics data source
 * and passes each change to onRefreshCloudData on the UI thread. Every button is given
 * syncExecuteHandler. A message that reaches it goes through the operation timer and network
 * checks, shows a blocking dialog, confirms login and then calls onStartBackup, onStartRestore or
 * onStartOperate according to the message's what value.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.common.view.v4.MainButton;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.row.common.compnent.SyncButton;
import com.lenovo.leos.cloud.sync.row.common.util.AppManagerUtil;
import com.lenovo.leos.cloud.sync.row.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.common.view.LoadingDialog;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.util.Map;

public abstract class BaseBoxActivity extends Activity {
    protected MainTopBar mainTopBar;
    protected TextView localNumberLabel;
    protected TextView cloudNumberLabel;

    protected MainButton backupBtn;
    protected MainButton restoreBtn;
    protected MainButton operateBtn;
    // 检测用户是否登录
    protected LoginAuthenticator loginAuthenticator;

    /**
     * Holds only the most recently shown dialog. Each showLoadingDialog call replaces it, so
     * hideLoadingDialog dismisses only that last one.
     */
    private LoadingDialog loadingDialog;

    /**
     * Shows a non-cancelable dialog with the given string resource, so the user cannot close it
     * while the login check runs. Callers pair it with hideLoadingDialog.
     */
    protected void showLoadingDialog(int loadingDialogText) {
        loadingDialog = new LoadingDialog(this, loadingDialogText);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * Does nothing when no dialog has been shown yet, and any exception thrown by dismiss is
     * ignored.
     */
    protected void hideLoadingDialog() {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first because the label lookups, the top bar and the button
        // getters all find their views in it. getBackupSyncButton and getRestoreSyncButton must
        // return non-null buttons by now, since initSyncButton calls setHandler on them without a
        // check.
        setContentView(getContentViewRes());
        loginAuthenticator = new LoginAuthenticator(this);
        localNumberLabel = (TextView) findViewById(getLocalNumberRes());
        cloudNumberLabel = (TextView) findViewById(getCloudNumberRes());
        initMainTopbar();
        initSyncButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered on every resume and removed on every pause, so statistics
        // reach the screen only while it is in the foreground.
        registerStatisticsListener();
        // resumeTaskStatus runs only when TaskHoldersManager reports a current task, and its
        // default body does nothing.
        if (TaskHoldersManager.getCurrent() != null) {
            resumeTaskStatus();
        }
    }

    protected void resumeTaskStatus() {
    }

    @Override
    protected void onPause() {
        // Relies on onResume having set dataSource. The listener is removed before super.onPause.
        unregisterStatisticsListener();
        super.onPause();
    }

    /**
     * Set in registerStatisticsListener, and the same instance is later used to remove the
     * listener.
     */
    private StatisticsInfoDataSource dataSource;

    private void registerStatisticsListener() {
        dataSource = StatisticsInfoDataSource.getInstance(this);
        // The listener is keyed by the runtime class name, which unregisterStatisticsListener
        // passes again to remove it. Each change is posted with runOnUiThread, so refreshCloudData
        // and the subclass's view updates run on the UI thread whatever thread the data source
        // calls from.
        dataSource.addDataChangeListener(getClass().getName(), new StatisticsInfoDataSource.DataChangeListener() {
            @Override
            public void onDataChange(final Map<String, String> statisticsData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshCloudData(statisticsData);
                    }

                });
            }
        });
    }

    private void unregisterStatisticsListener() {
        dataSource.removeDataChangeListener(getClass().getName());
    }

    /**
     * Link between the listener and the subclass. An override that does not call
     * onRefreshCloudData stops the subclass from seeing the data.
     */
    protected void refreshCloudData(Map<String, String> statisticsData) {
        onRefreshCloudData(statisticsData);
    }


    /**
     * All buttons get the same handler and the same tag, so syncExecuteHandler tells them apart
     * only by the message's what value. The operate button is optional and is skipped when
     * getOperateSyncButton returns null.
     */
    private void initSyncButton() {
        backupBtn = getBackupSyncButton();
        backupBtn.setHandler(syncExecuteHandler, "onekey");
        restoreBtn = getRestoreSyncButton();
        restoreBtn.setHandler(syncExecuteHandler, "onekey");
        operateBtn = getOperateSyncButton();
        if (operateBtn != null) {
            operateBtn.setHandler(syncExecuteHandler, "onekey");
        }
    }

    /**
     * Helper for the subclass button getters: it finds the view by id, casts it to MainButton and
     * sets its two texts from the field's name and desc. The id must name a MainButton in the
     * current layout, otherwise the cast or the setText call fails.
     */
    protected MainButton fillSyncButton(int resId, SyncButton.Field field) {
        MainButton syncButton = (MainButton) findViewById(resId);
        syncButton.setText(field.name, field.desc);
        return syncButton;
    }

    /**
     * By default there is no operate button. Returning one here makes initSyncButton wire it and
     * lets syncExecuteHandler route its id to onStartOperate.
     */
    protected MainButton getOperateSyncButton() {
        return null;
    }

    protected abstract MainButton getRestoreSyncButton();

    protected abstract MainButton getBackupSyncButton();

    /**
     * Sets the bar title from getTitleRes, hides the right button and makes the left button finish
     * the activity.
     */
    protected void initMainTopbar() {
        mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
        mainTopBar.initInflater(R.layout.main_top_bar);
        mainTopBar.setTitle(getTitleRes());
        mainTopBar.unvisibilityRightButton();

        mainTopBar.visibilityLeftButton();
        mainTopBar.setOnClickLeftListener(false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseBoxActivity.this.finish();
                    }
                }, R.string.top_bar_left_button);

        // Copies the bar's title into the activity title so both show the same text.
        setTitle(mainTopBar.getTitle());
    }

    protected abstract int getTitleRes();

    protected abstract int getContentViewRes();

    protected abstract int getLocalNumberRes();

    protected abstract int getCloudNumberRes();

    protected abstract void onRefreshCloudData(Map<String, String> statisticsData);

    /**
     * Opens the account page for the fixed realm string.
     */
    protected class SettingAccountClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            LenovoIDApi.showAccountPage(BaseBoxActivity.this, "contact.cloud.sync.example");
        }

    }

    protected class CloudInfoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Without a network, only the network dialog is shown and no login is attempted.
            if (!Utility.isNetworkConnected(BaseBoxActivity.this)) {
                Utility.getNetDialog(BaseBoxActivity.this).show();
            } else {
                // Passes an empty string as the first argument, unlike syncExecuteHandler. On
                // success, the token (lpsust) goes to the cloud request once Networks.checkNetwork
                // continues through onGoing. An unreachable server is ignored without any message.
                loginAuthenticator.hasLogin("",
                        new LoginAuthenticator.Callback() {

                            @Override
                            public void onSuccess(final String lpsust,
                                    String realmId) {
                                Networks.checkNetwork(BaseBoxActivity.this, new Networks.NetworkCallback() {

                                    @Override
                                    public void onGoing() {
                                        AppManagerUtil.requestCloud(
                                                BaseBoxActivity.this, lpsust);
                                    }

                                });
                            }

                            @Override
                            public void onFail(int errCode, String errMsg) {
                                processAuthFail(errCode, errMsg);
                            }

                            @Override
                            public void onServerUnReachable() {
                            }

                        });
            }
        }
    }

    /**
     * Posted with runOnUiThread so it can be called from a login callback on any thread. Only
     * errCode 1 has a visible effect, the network dialog; other codes and messages leave the
     * screen unchanged.
     */
    protected void processAuthFail(final int errCode, final String errMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errCode == 2) {
                }
                if (errCode == 1) {
                    Utility.getNetDialog(BaseBoxActivity.this).show();
                } else if (!TextUtils.isEmpty(errMsg)) {
                }
            }
        });
    }

    protected abstract void onStartBackup();

    protected abstract void onStartRestore();

    protected void onStartOperate() {

    }

    /**
     * A no-argument Handler binds to the looper of the thread that creates it, which for an
     * activity field is the main thread, so handleMessage runs there.
     */
    protected Handler syncExecuteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The checks run in order. A disabled timer (an operation already running) only shows
            // a toast, and a missing network only shows the dialog. Only when both checks pass is
            // the loading dialog shown and login checked.
            if (!OperationEnableTimer.isEnable()) {
                Toast.makeText(
                        BaseBoxActivity.this,
                        BaseBoxActivity.this.getString(R.string.task_state_runing_message),
                        Toast.LENGTH_SHORT).show();
            } else if (!Utility.isNetworkConnected(BaseBoxActivity.this)) {
                Utility.getNetDialog(BaseBoxActivity.this).show();
            } else {
                showLoadingDialog(R.string.loading_dialog_text);
                // Copied to a final local so the callback can read it after handleMessage returns.
                // For example, what equal to R.id.restore_button leads to onStartRestore.
                final int taskType = msg.what;
                loginAuthenticator.hasLogin("contact.cloud.sync.example",
                        new LoginAuthenticator.Callback() {

                            @Override
                            public void onSuccess(String lpsust,
                                    String realmId) {
                                // Only the backup, restore and operate button ids start a task.
                                // Any other value just hides the dialog.
                                if (taskType == R.id.backup_button) {
                                    onStartBackup();
                                } else if (taskType == R.id.restore_button) {
                                    onStartRestore();
                                } else if (operateBtn != null && taskType == operateBtn.getId()) {
                                    onStartOperate();
                                }
                                // The dialog is hidden only after the chosen start hook returns,
                                // and also when no id matched.
                                hideLoadingDialog();
                            }

                            @Override
                            public void onFail(int errCode, String errMsg) {
                                processAuthFail(errCode, errMsg);
                                hideLoadingDialog();
                            }

                            @Override
                            public void onServerUnReachable() {
                                // The long toast uses the application context, so it does not
                                // depend on this activity's window.
                                hideLoadingDialog();
                                Toast.makeText(
                                        BaseBoxActivity.this
                                                .getApplicationContext(),
                                        R.string.photo_network_failure,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }

                        });
            }
        }
    };
}
