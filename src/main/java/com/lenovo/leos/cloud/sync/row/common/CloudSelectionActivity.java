/*
 * Lets the user pick which data to back up to the cloud or restore from it, then runs the choice
 * in a one-key dialog. The mode comes from the "backup" extra or, when the intent has an action,
 * from the end of that action. onCreate refuses to open while the opposite one-key task is
 * running. Loading waits for a login check, doLoad then counts local or cloud records, and the
 * button row appears only after a successful load. A static flag pairs the background-task
 * increments from onCreate and onRestart with the decrement in onStop.
 */
package com.lenovo.leos.cloud.sync.row.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.calllog.util.CalllogUtil;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.row.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.row.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsCheckUtil;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;

import java.util.ArrayList;
import java.util.List;

public class CloudSelectionActivity extends SelectionActivity<SelectItem> {

    private boolean backup = true;
    /**
     * Static, so the background-task count is raised at most once at a time across all
     * instances rather than once per instance.
     */
    private static boolean sBackgroundTaskEnabled = false;

    @Override
    protected void onStop() {
        // Decrements only if this flag recorded an increment, so stop and restart cycles never
        // move the count twice in one direction.
        if (sBackgroundTaskEnabled) {
            sBackgroundTaskEnabled = false;
            ApplicationUtil.decreaseBackgroundTask(this);
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!sBackgroundTaskEnabled) {
            sBackgroundTaskEnabled = true;
            ApplicationUtil.increaseBackgroundTask();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!sBackgroundTaskEnabled) {
            sBackgroundTaskEnabled = true;
            ApplicationUtil.increaseBackgroundTask();
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Defaults to backup when the extra is absent; an action, checked below, overrides it.
            backup = intent.getBooleanExtra("backup", true);
            
            String action = intent.getAction();
            if(action!=null){
                AppInitWork.getInstance(getApplicationContext()).setUiRuning(true);
                // Any other non-null action means restore, for example one ending in
                // "CLOUD_RESTORE".
                if(action.endsWith("CLOUD_BACKUP") || action.endsWith("CLOUD_ONEKEY_BACKUP")){
                  backup = true;
                }else{
                  backup = false;
                }
                
            }
            
        }

        // task types: 1 one-key backup, 2 one-key restore
        if (backup) {
            // A backup is refused while a one-key restore runs (type 2), and a restore is refused
            // while a backup runs (type 1). In both cases the screen closes with a toast.
            if (isTaskRunning(2)) {
                Toast.makeText(this, getString(R.string.restoreTaskRunningPleaseWait), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else {
            if (isTaskRunning(1)) {
                Toast.makeText(this, getString(R.string.backupTaskRunningPleaseWait), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        final int value = backup ? R.string.main_backup_onekey : R.string.main_regain_onekey;
        setTitle(value);

        // The button row stays hidden until onLoaded reports a successful load.
        buttonDiv.setVisibility(View.GONE);

        button.setText(value);
        button.setOnClickListener(new View.OnClickListener() {

            // The order matches the list positions and the task ids in
            // CloudBackupDialog.getTaskId.
            private final String[] templates = {"contact", "sms", "calllog", "app"};

            public void onClick(View v) {
                ListView list = getList();
                ListAdapter adapter = list.getAdapter();
                if (adapter != null) {
                    List<String> operates = new ArrayList<String>();
                    final boolean[] checked = new boolean[templates.length];
                    // The loop is bounded by both lengths. With the three-item adapter that doLoad
                    // builds, checked[3] for "app" stays false.
                    for (int i = 0; i < adapter.getCount() && i < templates.length; i++) {
                        SelectItem item = (SelectItem) adapter.getItem(i);
                        checked[i] = item.checked;
                        if (checked[i]) {
                            operates.add(templates[i]);
                        }
                    }

                    if (operates.size() == 0) {
                        Toast.makeText(CloudSelectionActivity.this, R.string.muti_choose_tip, Toast.LENGTH_SHORT).show();
                    } else {

                        // 恢复短信时需要检查写短信权限
                        try {
                        	// Index 1 is sms. Only a restore writes messages, so only a restore
                        	// checks the write permission. A failed check returns without opening
                        	// the dialog, while an exception from the check is logged and the
                        	// dialog still opens.
                        	if(checked[1] && !backup) {
                        	  if (!SmsCheckUtil.isWriteSmsPermission(CloudSelectionActivity.this)) {
                        		  return ;  
                        	  }	
                        	}
                        } catch (Exception e) {
                             e.printStackTrace();
                        }
                        
                        CloudBackupDialog dialog;
                        if (backup) {
                            // The anonymous subclasses forward the finish-button text to this
                            // activity, so a subclass such as CloudSelectionOutsideActivity can
                            // change it.
                            dialog = new CloudBackupDialog(CloudSelectionActivity.this, 0) {

                                @Override
                                protected int getFinishConfirmTextResId() {
                                    return CloudSelectionActivity.this.getFinishConfirmTextResId();
                                }

                            };
                        } else {
                            dialog = new CloudRestoreDialog(CloudSelectionActivity.this, 0) {

                                @Override
                                protected int getFinishConfirmTextResId() {
                                    return CloudSelectionActivity.this.getFinishConfirmTextResId();
                                }

                            };
                        }
                        
                        // No apps are passed. The module keys come from operates, and the flags
                        // for each position come from checked.
                        dialog.setArguments(operates.toArray(new String[operates.size()]),checked,new ArrayList(0));
                        dialog.show();
                    }
                }
            }
        });
    }

    protected int getFinishConfirmTextResId() {
        return R.string.confirm;
    }

    /**
     * Returns true only when the current holder's status is a "onekey" task of the given type with
     * taskStatus 1. No holder, no status, or another module gives false.
     */
    private boolean isTaskRunning(int taskType) {
        TaskHolder current;
        if ((current = TaskHoldersManager.getCurrent()) != null) {
            TaskStatus currentStatus = current.getCurrentStatus();
            if (currentStatus != null && "onekey".equals(currentStatus.module)) {
                // task status 1: running
                return currentStatus.taskType == taskType && currentStatus.taskStatus == 1;
            }
        }
        return false;
    }

    /*
     * @see
     * com.lenovo.leos.cloud.sync.row.common.SelectionActivity#onLoaded(boolean)
     */
    @Override
    protected void onLoaded(boolean success) {
        // On failure the button row stays hidden, so nothing can be started.
        if (success) {
            buttonDiv.setVisibility(View.VISIBLE);
        }
    }

    protected void processAuthFail(final int errCode, final String errMsg) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (errCode == 2) {

                }
                // 1: network not available
                if (errCode == 1) {
                    Utility.getNetDialog(CloudSelectionActivity.this).show();
                } else if (!TextUtils.isEmpty(errMsg)) {
                }
            }
        });
    }

    /**
     * Inside the callback below, super would refer to the Callback type, so this method is what
     * reaches SelectionActivity's initLoadTask.
     */
    private void doInitLoadTask() {
        super.initLoadTask();
    }

    /**
     * Loading starts only after a successful login check. Otherwise the screen finishes with
     * RESULT_CANCELED, which reaches the original caller when this screen was opened with
     * FORWARD_RESULT.
     */
    @Override
    protected void initLoadTask() {
        LoginAuthenticator loginAuthenticator = new LoginAuthenticator(this);
        loginAuthenticator.hasLogin("contact.cloud.example", new LoginAuthenticator.Callback() {
            @Override
            public void onSuccess(String lpsust, String realmId) {
                doInitLoadTask();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                processAuthFail(errCode, errMsg);
                CloudSelectionActivity.this.setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onServerUnReachable() {
                Toast.makeText(getApplicationContext(), R.string.photo_network_failure, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Backup counts local records and restore counts cloud records. Each item starts checked when
     * its count is above zero, and any exception yields a null adapter.
     */
    @Override
    protected ArrayAdapter<SelectItem> doLoad(Context context) {
        try {
            String contactCount = backup ? ContactUtil.doQueryLocalContactNumber(context) : ContactUtil.doQueryCloudContactNumber(context);
            String smsCount = backup ? SmsUtil.doQueryLocalSmsNumber(context) : SmsUtil.doQueryCloudSmsNumber(context);
            String calllogCount = backup ? CalllogUtil.doQueryLocalCalllogNumber(context) : CalllogUtil.doQueryCloudCalllogNumber(context);

            SelectItem contactItem = new SelectItem(0, R.string.head_contact, parseInt(contactCount), parseInt(contactCount) > 0);
            SelectItem smsItem = new SelectItem(1, R.string.head_sms, parseInt(smsCount), parseInt(smsCount) > 0);
            SelectItem calllogItem = new SelectItem(2, R.string.head_calllog, parseInt(calllogCount), parseInt(calllogCount) > 0);

            return new SelectionAdapter(context, new SelectItem[]{contactItem, smsItem, calllogItem});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Text that cannot be parsed, or null, counts as 0. For example "12" gives 12 and null gives
     * 0, so that item starts unchecked.
     */
    private int parseInt(String countText) {

        int count = 0;

        try {
            count = Integer.parseInt(countText);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return count;
    }
}
