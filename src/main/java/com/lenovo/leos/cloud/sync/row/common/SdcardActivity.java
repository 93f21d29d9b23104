/*
 * Shows the SD card screen with a backup button and a restore button, each opening its matching
 * one-key activity. Both buttons get an SD card title, a description and an icon.
 */
package com.lenovo.leos.cloud.sync.row.common;

import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.view.v4.MainButton;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.OnekeyBackupActivity;
import com.lenovo.leos.cloud.sync.row.common.activity.OnekeyRestoreActivity;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;

public class SdcardActivity extends TwoButtonsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.backup_sdcard);

        MainTopBar topBar = (MainTopBar) findViewById(R.id.mainTopBar);
        topBar.setTitle(R.string.backup_sdcard);

    }


    /**
     * Each button gets a title and a description string plus its SD card icon.
     */
    protected void setButtonLable(MainButton backupBtn, MainButton restoreBtn) {
        backupBtn.setText(R.string.backup_sdcard, R.string.backup_onekey_desc2);
        backupBtn.setIcon(R.drawable.v4_mainbutton_sd_backup);

        restoreBtn.setText(R.string.regain_sdcard, R.string.regain_onekey_desc2);
        restoreBtn.setIcon(R.drawable.v4_mainbutton_sd_restore);
    }

    @Override
    protected void onClickRestore() {
        // The application context only names the target class; startActivity is called on this
        // activity, so no new-task flag is needed.
        Intent intent = new Intent(this.getApplicationContext(), OnekeyRestoreActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onClickBackup() {
        Intent intent = new Intent(this.getApplicationContext(), OnekeyBackupActivity.class);
        startActivity(intent);
    }

}
