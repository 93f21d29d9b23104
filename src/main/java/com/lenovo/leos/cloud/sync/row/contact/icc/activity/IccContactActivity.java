/*
 * Shows the contacts read from the SIM card and lets the user import them into the phone's
 * contacts. On creation the screen starts in a loading state. initData runs an
 * IccContactQueryTask, drops entries with no content and passes the list to onQueryFinish, which
 * on the UI thread shows either the list or the blank layout. The import button hands the last
 * shown list to the static IccContactTaskHolder, whose progress and finish callbacks drive the
 * progress dialog and the result dialog. Because the holder outlives any one activity instance,
 * onResume reattaches the listener to a running task and onDestroy detaches it.
 */
package com.lenovo.leos.cloud.sync.row.contact.icc.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.row.common.util.SimCardUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.common.view.SingleTaskSuccessDialog;
import com.lenovo.leos.cloud.sync.row.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.row.contact.icc.task.IccContactQueryTask;
import com.lenovo.leos.cloud.sync.row.contact.icc.task.taskholder.IccContactTaskHolder;

import java.util.Iterator;
import java.util.List;

public class IccContactActivity extends SingleTaskActivity {

    RelativeLayout blankLayout;

    MainTopBar mainTopBar;
    ListView listView;
    IccContactListAdapter listAdapter;
    LinearLayout operationLayout;
    LinearLayout previewDesBar, networkError;
    RelativeLayout progressLayout;
    TextView previewDes;

    /**
     * Static, so a task started by one instance of this activity can still be reached after the
     * activity is recreated; onReCreateResumeState relies on this to reconnect to the running
     * import.
     */
    private static final IccContactTaskHolder taskHolder = new IccContactTaskHolder();
    /**
     * Stays null until bindListData runs; startIccContactImport passes whatever this holds to the
     * task holder.
     */
    private List<IccContact> latestIccContacts; // 上次查询到的SIM卡通讯录, 点击导入按钮时，会导入该通讯录
    /**
     * Cancels the running task before clearing it, so the holder can still reach the task it is
     * asked to stop, then closes the progress dialog.
     */
    private View.OnClickListener progressCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showLoadingDialog(R.string.cancel_dialog_text);
            taskHolder.cancelTask();
            taskHolder.clearTask();
            hideProgressDialog();
        }
    };
    /**
     * Callbacks may arrive off the UI thread, so each view change is posted through runOnUiThread;
     * both callbacks ignore a null bundle.
     */
    private ProgressListener importProgressListener = new ProgressListener() {
        @Override
        public void onTransferProgress(int myType, int[] progressAndSpeed, Bundle myBundle) {
        }

        @Override
        public void onProgress(int myType, final int[] progress, final Bundle myBundle) {
            if (myBundle != null) {
                final String msg = getApplicationContext().getString(R.string.contact_sim_import_doing);
                // Only the first element of the progress array is shown; for example, {40, ...}
                // moves the dialog to 40.
                final int progressValue = progress[0];
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeProgress(progressValue, msg);
                    }
                });
            }
        }

        @Override
        public void onFinish(final Bundle myBundle) {
            if (myBundle != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeProgress(100, null);
                        hideProgressDialog();
                        hideLoadingDialog();
                        int result = myBundle.getInt("result");
                        // The result dialog appears only when the holder's status field is
                        // nonzero, the bundle's result is not 1, and this activity is on top of
                        // the stack; otherwise the dialogs just close.
                        if (taskHolder.getCurrentStatus().status != 0 && result != 1) {
                            if (isStackTop()) {
                                newShowResultDialog(myBundle);
                            }
                        }

                    }
                });
            }

        }

    };

    /**
     * Order matters: initViews and initBlank must assign the layouts before initData, because
     * initData can call showBlank at once when no SIM is ready.
     */
    @Override
    protected void setCustomContentView() {
        setContentView(R.layout.contact_sim_layout);
        initMaintopBar();
        initViews();
        initBlank();
        initTitleDesBar();
        initData();
    }

    @Override
    protected void initSyncButton() {
    }

    @Override
    protected void showAccountName(String userName) {
    }

    /**
     * For taskStatus 2 only the listener is reattached; for taskStatus 1 the progress dialog is
     * shown again as well. Any other value leaves the screen untouched.
     */
    public void onReCreateResumeState() {
        TaskStatus status = taskHolder.getCurrentStatus();
        if (status.taskStatus == 2) {
            taskHolder.registerListener(importProgressListener);
        } else if (status.taskStatus == 1) {
            showProgressDialog();
            taskHolder.registerListener(importProgressListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onReCreateResumeState();
    }

    @Override
    protected void refreshCloudData() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static holder keeps the listener, and the listener refers to this activity, so it is
        // unregistered while a task exists to stop callbacks into a destroyed screen.
        TaskStatus status = taskHolder.getCurrentStatus();
        if (status.taskStatus != 0) {
            taskHolder.unRegisterListener();
        }
    }

    private void initData() {
        // Without a ready SIM no query runs and the blank layout replaces the loading layout.
        if (SimCardUtil.isSimReady(getApplicationContext())) {
            IccContactQueryTask t = new IccContactQueryTask();
            t.queryIccContacts(getApplicationContext(), new IccContactQueryTask.IccContactQueryCallback() {
                @Override
                public void onCallback(int result, List<IccContact> iccContacts) {
                    try {
                        // 去掉没有任何内容的联系人
                        Iterator<IccContact> iterator = iccContacts.iterator();
                        while (iterator.hasNext()) {
                            IccContact iccContact = iterator.next();
                            // TextUtils.isEmpty counts null as empty, so a contact is removed only
                            // when all four fields are null or empty. A contact with just a name
                            // is kept.
                            if (TextUtils.isEmpty(iccContact.getEmails())
                                    && TextUtils.isEmpty(iccContact.getName())
                                    && TextUtils.isEmpty(iccContact.getNumber())
                                    && TextUtils.isEmpty(iccContact.getNumber2())) {
                                iterator.remove();
                            }
                        }
                    } catch (Exception e) {
                    }
                    onQueryFinish(result, iccContacts);
                }
            });
        } else {
            showBlank();
        }
    }

    @Override
    protected void initStatisticsData() {
    }

    @Override
    protected View.OnClickListener getProgressCancelListener() {
        return progressCancelListener;
    }

    /**
     * The progress dialog opens right after the task starts; its later updates come through
     * importProgressListener.
     */
    protected void startIccContactImport() {
        taskHolder.startRestoreTask(getApplicationContext(), importProgressListener, latestIccContacts);
        showProgressDialog();
    }

    /**
     * Any earlier result dialog is dismissed first, so two never stack.
     */
    public void newShowResultDialog(Bundle data) {
        try {
            if (resultDialog != null) {
                resultDialog.dismiss();
            }
            resultDialog = createSuccessDialog();
            final int add = data.getInt("countOfAdd", 0);
            String title = getApplicationContext().getString(R.string.contact_sim_list_title);
            String msg = getApplicationContext().getString(R.string.contact_sim_import_success);
            // With countOfAdd of 5, the detail string is formatted with 5. A missing or zero count
            // keeps the plain success text.
            if (add > 0) {
                msg = getApplicationContext().getString(R.string.contact_sim_import_detail, add);
            }
            if (!TextUtils.isEmpty(title)) {
                resultDialog.setTitle(title);
            }
            if (!TextUtils.isEmpty(msg)) {
                resultDialog.setMessage(msg);
            }

            resultDialog.show();
        } catch (Exception e) {
        }
    }

    private SingleTaskSuccessDialog createSuccessDialog() {
        // The dialog has three exits. The button opens the system contact list, while cancel and
        // confirm both clear the task and close this screen.
        SingleTaskSuccessDialog successDialog = new SingleTaskSuccessDialog(this, 0, 2);

        successDialog.setButtonClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // FLAG_ACTIVITY_NEW_TASK starts the contacts viewer in its own task. If no app
                // handles the intent, a toast joins the button title with the failure title.
                Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String actionTitle = getString(R.string.dialog_button_show_contact);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    String toastText = actionTitle + getString(R.string.dialog_fail_title);
                    Toast t = Toast.makeText(IccContactActivity.this, toastText, Toast.LENGTH_SHORT);
                    t.show();
                }
                hideResultDialog();
                taskHolder.clearTask();
            }
        });

        successDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                taskHolder.clearTask();
                finish();
            }
        });

        successDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                taskHolder.clearTask();
                finish();
            }
        });

        return successDialog;
    }

    private void onQueryFinish(final int result, final List<IccContact> iccContacts) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("################", "result:" + result);
                // Only result 0 changes the layout. Any other result leaves the loading layout
                // from initViews showing.
                if (result == 0) {
                    int allSize = iccContacts.size();
                    if (allSize > 0) {
                        showIccContactsList();
                        bindListData(iccContacts);
                    } else {
                        showBlank();
                    }
                }
            }
        });
    }

    private void bindListData(List<IccContact> iccContacts) {
        // Kept so the import button imports exactly the list on screen; the header text is
        // reformatted with its size, e.g. 12 contacts.
        this.latestIccContacts = iccContacts;
        listAdapter = new IccContactListAdapter(this, iccContacts);
        listView.setAdapter(listAdapter);
        previewDes.setText(getString(R.string.contact_sim_list_count, iccContacts.size()));
    }

    /**
     * showIccContactsList and showBlank each set every state layout, so switching between them
     * leaves only one state visible.
     */
    private void showIccContactsList() {
        progressLayout.setVisibility(View.GONE);
        blankLayout.setVisibility(View.GONE);
        networkError.setVisibility(View.GONE);
        previewDesBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        operationLayout.setVisibility(View.VISIBLE);
    }

    private void showBlank() {
        progressLayout.setVisibility(View.GONE);
        previewDesBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        operationLayout.setVisibility(View.GONE);
        networkError.setVisibility(View.GONE);
        blankLayout.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.previewlist);
        operationLayout = (LinearLayout) findViewById(R.id.operation_layout);
        previewDesBar = (LinearLayout) findViewById(R.id.preview_des_bar);
        networkError = (LinearLayout) findViewById(R.id.app_group_error_tab);
        progressLayout = (RelativeLayout) findViewById(R.id.app_loading_tab);

        // Starts in the loading state until onQueryFinish or showBlank picks the next one.
        listView.setVisibility(View.GONE);
        operationLayout.setVisibility(View.GONE);
        previewDesBar.setVisibility(View.GONE);
        networkError.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        Button importButton = (Button) findViewById(R.id.backupButton);
        importButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startIccContactImport();
            }
        });

    }

    private void initMaintopBar() {
        mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
        mainTopBar.initInflater();
        // Uses the fourth entry of box_item_titles as the title; the single string is the fallback
        // when the array is null.
        String[] array = getResources().getStringArray(R.array.box_item_titles);
        if (array != null) {
            mainTopBar.setTitle(array[3]);
        } else {
            mainTopBar.setTitle(getString(R.string.contact_sim_list_title));
        }

        mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {

            @Override
            public void onClick(View clickTarget) {
                finish();
            }
        }, R.string.top_bar_left_button);

    }

    private void initBlank() {
        blankLayout = (RelativeLayout) findViewById(R.id.app_blank_tab);
        blankLayout.setVisibility(View.GONE);
        TextView blankText = (TextView) findViewById(R.id.blank_info);
        ImageView blankImageView = (ImageView) findViewById(R.id.blank_bg);
        blankImageView.setImageResource(R.drawable.combine_none);
        blankText.setText(R.string.contact_sim_no_contact);
    }

    private void initTitleDesBar() {
        previewDes = (TextView) findViewById(R.id.preview_des);
        // Set here without a count; bindListData replaces it with the text formatted with the list
        // size.
        previewDes.setText(R.string.contact_sim_list_count);
    }

}
