/*
 * Backup variant of the one-key task screen: it lists locally installed apps with none selected,
 * reports operation type 1 and formats per-task SD card backup results. While it is visible it
 * counts as one background task. A static flag is raised in onCreate or onRestart and lowered in
 * onStop, so the count goes up and down in pairs. It closes straight away with a toast when a
 * restore task (type 2) is already running.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.view.SDcardAppBackupExpandableAdatper;

import java.util.Date;
import java.util.List;

public class OnekeyBackupActivity extends OnekeyTaskActivity {
    
    @Override
    protected void onStop() {
        // The flag is lowered before super.onStop, and only when it was raised, so a second stop
        // cannot decrease the count twice.
        if (sBackgroundTaskEnabled) {
            sBackgroundTaskEnabled = false;
            ApplicationUtil.decreaseBackgroundTask(this);
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (sBackgroundTaskEnabled == false) {
            sBackgroundTaskEnabled = true;
            ApplicationUtil.increaseBackgroundTask();
        }
    }
    
    /**
     * Shared by every instance: increaseBackgroundTask runs on onCreate or onRestart while it is
     * false. onStop resets it, so each raise is matched by one decrease.
     */
    private static boolean sBackgroundTaskEnabled = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The background task is counted before the base class is created, so any work it starts
        // is already covered.
        if (sBackgroundTaskEnabled == false) {
            sBackgroundTaskEnabled = true;
            ApplicationUtil.increaseBackgroundTask();
        }
        super.onCreate(savedInstanceState);
        // 2 is the restore operation type
        if (isTaskRunning(2)) {
            Toast.makeText(this, getString(R.string.restoreTaskRunningPleaseWait), Toast.LENGTH_SHORT).show();
            OnekeyBackupActivity.this.finish();
        }
    }

    @Override
    protected void getAppList() {
        // Every app is deselected after loading, so the list opens with nothing checked, whatever
        // state loadLocalApp returned.
        List<LocalAppInfo> appInfos = Devices.loadLocalApp(this,false);
        for (LocalAppInfo localAppInfo : appInfos) {
            localAppInfo.setSelected(false);
        }
        appAdatper=new SDcardAppBackupExpandableAdatper(this, appInfos,statisticsData);
        appList.setAdapter(appAdatper);
        showListView();
        // While a type-1 task is running, the bottom bar is hidden instead of removed, so the
        // layout keeps its height.
        if (isTaskRunning(getOperationType()) && bottomLayout != null) {
            bottomLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected Date getTime() {
        // Always the current moment, taken fresh on each call.
        return new Date();
    }

    @Override
    protected void initFileNames() {
        // Four entries, each set to "0".
        fileNames = new String[] { "0", "0", "0", "0" };

    }

    @Override
    protected void initMainTopBarTitle() {
        _mainTopBar.setTitle(R.string.one_key_title);
    }

    @Override
    protected void setBottomButtonText() {
        backupButton.setText(R.string.one_key_title);

    }

    @Override
    protected int getOperationType() {
        // 1 marks backup, distinct from the restore type 2 checked in onCreate.
        return 1;
    }

    @Override
    protected void initFinishedTitle() {
    }

    @Override
    protected void updateOperationMsg(TaskInfo taskInfo, TextView taskView) {
        // The resource is filled with the task's title text and its countOfAdd.
        String msg = getString(R.string.backup_info_in_sdcard, getString(taskInfo.titleResource), taskInfo.countOfAdd);
        // Only contact tasks (taskType 0) with at least one local merge get the merge text. The
        // final character of the combined string is then cut, which is the last character of that
        // merge text.
        if (taskInfo.taskType == 0 && taskInfo.countOfLocalMerge > 0) {
            msg += ", "+getString(R.string.tip_auto_backup_contact_success_desc_local_merge, taskInfo.countOfLocalMerge);
            msg = msg.substring(0, msg.length() - 1);
        }
        taskView.setText(msg);
    }

    @Override
    protected String getReaperAction() {
        // Action string "SDB" handed to the base class for this screen.
        return "SDB";
    }
}
