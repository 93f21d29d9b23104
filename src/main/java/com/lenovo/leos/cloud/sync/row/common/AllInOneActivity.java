/*
 * Presents the two one-key buttons, backup and restore, and opens CloudSelectionActivity in the
 * chosen mode once the login check passes. A launch action read in onCreate is acted on once in
 * onResume, so an external intent can go straight to backup or restore. Both button paths pass the
 * same gate: OperationEnableTimer must allow the operation, the operation is then disabled, and
 * authenticateAndExecute runs the launch only on login success. Login failures are reported
 * through processAuthFail on the UI thread, and an unreachable server is reported with a toast.
 */
package com.lenovo.leos.cloud.sync.row.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.common.view.v4.MainButton;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.row.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

public class AllInOneActivity extends TwoButtonsActivity {
    private LoginAuthenticator loginAuthenticator;

    /**
     * Launch action waiting for onResume; it is cleared there so it is handled only once.
     */
    private String mIntentAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginAuthenticator = new LoginAuthenticator(this);
        MainTopBar topBar = ((MainTopBar) this.findViewById(R.id.mainTopBar));

        this.setTitle(R.string.onekey_module_sync);
        topBar.setTitle(R.string.onekey_module_sync);

        Intent intent = this.getIntent();
        if (intent != null) {
            mIntentAction = intent.getAction();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the action before dispatch means that returning to this screen later does not
        // relaunch the selection. An action ending in "CLOUD_RESTORE" opens restore, and any other
        // action, such as one ending in "CLOUD_BACKUP", opens backup.
        if (mIntentAction != null) {
            String curr = mIntentAction;
            mIntentAction = null;

            if (curr.endsWith("CLOUD_RESTORE")) {
                onClickRestore();
            } else {
                onClickBackup();
            }
        }
    }

    @Override
    protected void setButtonLable(MainButton button1, MainButton button2) {
        button1.setText(R.string.main_backup_onekey, R.string.main_backup_onekey_desc);
        button2.setText(R.string.main_regain_onekey, R.string.main_regain_onekey_desc);
    }

    protected void processAuthFail(final int errCode, final String errMsg) {
        // This class does not control which thread calls it, so the dialog is built on the UI
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (errCode == 2) {

                }
                // 1: network not available
                if (errCode == 1) {
                    Utility.getNetDialog(AllInOneActivity.this).show();
                } else if (!TextUtils.isEmpty(errMsg)) {
                }
            }
        });
    }

    public void hideLoadingDialog() {
    }

    /**
     * Runs the given launch only after hasLogin reports success. On a failure or an unreachable
     * server the launch is dropped and the user is told why.
     */
    private void authenticateAndExecute(final Runnable runnable) {
        loginAuthenticator.hasLogin("contact.cloud.example", new LoginAuthenticator.Callback() {
            @Override
            public void onSuccess(String lpsust, String realmId) {
                runnable.run();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                processAuthFail(errCode, errMsg);
                hideLoadingDialog();
            }

            @Override
            public void onServerUnReachable() {
                hideLoadingDialog();
                Toast.makeText(getApplicationContext(), R.string.photo_network_failure, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onClickRestore() {
        // The timer is checked and then disabled at once, so a second tap does not start another
        // login check and launch.
        if (OperationEnableTimer.isEnable()) {
            OperationEnableTimer.disableOperation();
            authenticateAndExecute(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), CloudSelectionActivity.class);
                    intent.putExtra("backup", false);
                    // An app that asked this screen for a result gets CloudSelectionActivity's.
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    AllInOneActivity.this.startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onClickBackup() {
        if (OperationEnableTimer.isEnable()) {
            OperationEnableTimer.disableOperation();
            authenticateAndExecute(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), CloudSelectionActivity.class);
                    // This intent carries no action, so CloudSelectionActivity takes its mode from
                    // this extra, and true selects backup.
                    intent.putExtra("backup", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    AllInOneActivity.this.startActivity(intent);
                }
            });
        }
    }
}
