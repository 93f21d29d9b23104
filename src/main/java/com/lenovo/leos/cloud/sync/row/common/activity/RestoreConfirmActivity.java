/*
 * A confirmation screen, built on OnekeyTaskActivity with operation type 2, that restores a backup
 * read from local storage to the phone. initFileNames reads a FileReadFinishMessage from the
 * launching intent and copies its contact, SMS, call log and app file names into fileNames.
 * getAppList and initBottom read those names, so they depend on initFileNames having run first.
 * getAppList reads the app backup on a worker thread and installs a filled adapter on the UI
 * thread. A single app installs through startInstall, which compares signatures and passes the
 * installer's result code to installFinish. The default SMS application is restored on finish and
 * on destroy.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.row.common.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.sync.row.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.util.SignatureUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.common.view.SDcardAppRestoreExpandableAdatper;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RestoreConfirmActivity extends OnekeyTaskActivity {

    private AppInstallerProxy installer;
    private FileReadFinishMessage itemMessage;
    /**
     * Set true at the start of startInstall and set false only inside installFinish, on the UI
     * thread.
     */
    private boolean isInstalling = false; // 安装进行中标志

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        installer = new AppInstallerProxy();
    }

    @Override
    protected void getAppList() {
        // An empty adapter is created first, so appAdatper is not null while the backup file is
        // read in the background.
        List<LocalAppInfo> list = Collections.emptyList();
        appAdatper = new SDcardAppRestoreExpandableAdatper(this, list, itemMessage);
        new Thread() {
            @Override
            public void run() {
                List<LocalAppInfo> backupedApp = new ArrayList<LocalAppInfo>();
                try {
                    // Index 3 holds the app backup file name. With no name, or when reading
                    // throws, the list stays empty and an empty adapter is shown.
                    if (!TextUtils.isEmpty(fileNames[3])) {
                        AppPackageFileReaderV2 fileReader = new AppPackageFileReaderV2(fileNames[3]);
                        backupedApp = fileReader.readAppList(getApplicationContext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final List<LocalAppInfo> result = backupedApp;
                // The adapter and list view must be touched on the UI thread, so the result is
                // posted back with runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appAdatper = new SDcardAppRestoreExpandableAdatper(RestoreConfirmActivity.this, result, itemMessage);
                        appList.setAdapter(appAdatper);
                        showListView();

                        // After showListView has run initBottom, the bottom bar is made invisible
                        // if a task of this operation type is already running.
                        if (isTaskRunning(getOperationType())) {
                            if (bottomLayout != null) {
                                bottomLayout.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * 更新ui
     *
     * @param taskInfo
     * @param taskOperationTextView
     */
    protected void updateOperationMsg(TaskInfo taskInfo,
                                      TextView taskOperationTextView) {
        String title = getString(taskInfo.titleResource);
        // In English, a title such as "Contacts" becomes "contacts" and then "contact" once the
        // trailing s is stripped. "SMS" is left as is, and other languages keep the title
        // unchanged.
        if (Utility.isEnglish(getResources()) && !"SMS".equals(title)) {
            title = title.toLowerCase(Locale.ENGLISH);
            if (title.endsWith("s")) {
                title = title.substring(0, title.length() - 1);
            }
        }
        // With nothing added or updated, a single no-change message replaces the counts.
        if (taskInfo.countOfAdd == 0 && taskInfo.countOfUpdate == 0) {
            String label = getString(R.string.no_change_in_phone, title);
            taskOperationTextView.setText(label);
        } else {
            String newCountLabel = "";
            String updateCountLabel = "";
            String separator = "";

            if (taskInfo.countOfAdd != 0) {
                newCountLabel = getString(R.string.new_in_phone1, taskInfo.countOfAdd, title);
            }

            if (taskInfo.countOfUpdate != 0) {
                updateCountLabel = getString(R.string.changed_in_phone1, taskInfo.countOfUpdate, title);
            }

            // The separator appears only when both labels are present. For example, 3 added and 0
            // updated gives the added label, an empty separator and an empty updated label.
            if (!TextUtils.isEmpty(newCountLabel) && !TextUtils.isEmpty(updateCountLabel)) {
                separator = ", ";
            }
            String label = getString(R.string.in_phone, title, newCountLabel, separator, updateCountLabel);
            taskOperationTextView.setText(label);
        }
    }

    public boolean isInstalling() {
        return isInstalling;
    }

    public void startInstall(LocalAppInfo bkApp) {
        isInstalling = true;
        try {
            final File apk = bkApp.asFile();
            // 暂不考虑升级场景,不判断是否可以安装
            if (apk.exists()) { // 判断文件是否存在
                // 判签名
                String installedKey = SignatureUtil.getAPKPublicKey(this,
                        bkApp.getPackageName());
                // The backup APK's key is read only when a key was found for the installed
                // package; otherwise apkKey stays empty.
                String apkKey = "";
                if (!TextUtils.isEmpty(installedKey)) {
                    apkKey = SignatureUtil.getAPKPublicKey(this, apk);
                }
                if (SignatureUtil.checkSignature(installedKey, apkKey)) {
                    new Thread(new Runnable() {
                        public void run() {
                            // The install runs off the UI thread. Its result code goes to
                            // installFinish, which switches back to the UI thread.
                            final int resultCode = installer.normalInstallApk(RestoreConfirmActivity.this, apk);
                            installFinish(resultCode);
                        }
                    }).start();
                } else {
                    showToast(getString(R.string.app_recommend_duplicated));
                    appAdatper.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void installFinish(final int resultCode) {
        runOnUiThread(new Runnable() {
            public void run() {
                isInstalling = false;
                // Only codes 1, -2, -4 and -13 produce a toast. Any other code just clears the
                // flag and refreshes the list.
                switch (resultCode) {
                    case 1:
                        showToast(getString(R.string.app_installed_success));
                        break;
                    case -2:
                        showToast(getString(R.string.app_installed_apk_invalid_fail));
                        break;
                    case -4:
                        showToast(getString(R.string.app_installed_insufficient_storage_fail));
                        break;
                    case -13:
                        showToast(getString(R.string.app_recommend_duplicated));
                        break;
                    default:
                        break;
                }
                appAdatper.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void showListView() {
        super.showListView();
        initBottom();
    }

    @Override
    protected void setBottomButtonText() {
        backupButton.setText(R.string.action_recovery);

    }

    @Override
    protected Date getTime() {
        // The backup time is held as a string of milliseconds since the epoch. A non-numeric value
        // throws NumberFormatException.
        return new Date(Long.parseLong(itemMessage.getTime()));
    }

    @Override
    protected void initFinishedTitle() {
    }

    @Override
    protected void initFileNames() {
        Intent intent = getIntent();
        intent.getSerializableExtra("itemMessage");
        itemMessage = (FileReadFinishMessage) intent
                .getSerializableExtra("itemMessage");
        // The order is fixed: 0 contacts, 1 SMS, 2 call log, 3 apps. getAppList and initBottom
        // index into the array by position.
        fileNames = new String[4];
        fileNames[0] = itemMessage.getContactFileName();
        fileNames[1] = itemMessage.getSMSFileName();
        fileNames[2] = itemMessage.getCalllogFileName();
        fileNames[3] = itemMessage.getAppFileName();
    }

    @Override
    protected void initBottom() {
        // The bottom bar is hidden when the contact, SMS and call log names are all empty, so a
        // backup holding only apps shows no bottom button.
        if (TextUtils.isEmpty(fileNames[0]) && TextUtils.isEmpty(fileNames[1])
                && TextUtils.isEmpty(fileNames[2])) {
            if (bottomLayout != null) {
                bottomLayout.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void initMainTopBarTitle() {
        _mainTopBar.setTitle(R.string.restore_to_phone);
    }

    @Override
    protected int getOperationType() {
        return 2;
    }

    protected String getReaperAction() {
        return "SDR";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 only refreshes the list so the app buttons show their current state.
        // Other codes go to the base class.
        if (requestCode == 10) { // 返回页面更新按钮状态
            appAdatper.notifyDataSetChanged();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appAdatper != null) {
            // App install states are refreshed on every return to this screen, because apps may
            // have been installed or removed in the meantime.
            appAdatper.notifyDataSetChanged(); // app状态更新
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Done on both finish and destroy, so the default SMS app is put back whichever path ends
        // the screen.
        SmsUtil.restoreDefaultSmsApplication(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SmsUtil.restoreDefaultSmsApplication(RestoreConfirmActivity.this);
    }
}
