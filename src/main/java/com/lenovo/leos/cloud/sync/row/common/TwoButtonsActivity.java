/*
 * Builds a screen with a top bar whose left button closes the activity and two buttons, backup and
 * restore, that share one click listener. onClick routes each button by view id to onClickBackup
 * or onClickRestore, both empty hooks for subclasses. setButtonLable lets a subclass label the
 * buttons, and the layout's count area is hidden.
 */
package com.lenovo.leos.cloud.sync.row.common;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.lenovo.leos.cloud.sync.common.view.v4.MainButton;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;

/**
 * 带有两个按钮的Activity, 子类只需重写
 */
public abstract class TwoButtonsActivity extends SyncReaperActivity implements View.OnClickListener {
    private MainButton mBackupButton;
    private MainButton mRestoreButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.v4_two_buttons_layout);
        MainTopBar topBar = (MainTopBar) this.findViewById(R.id.mainTopBar);
        topBar.initInflater();

        topBar.setOnClickLeftListener(true, new OnClickListener() {
            @Override
            public void onClick(View v) {
                TwoButtonsActivity.this.finish();
            }
        }, 0);

        initButtons();

        // Hidden after the buttons are set up; this screen shows no counts.
        this.findViewById(R.id.count_layout).setVisibility(View.GONE);
    }

    private void initButtons() {
        this.mBackupButton = (MainButton) this.findViewById(R.id.backup_button);
        this.mBackupButton.setOnClickListener(this);
        this.mRestoreButton = (MainButton) this.findViewById(R.id.restore_button);
        this.mRestoreButton.setOnClickListener(this);
        
        // Called after both buttons are found and their listeners attached, so an override may
        // label or restyle them.
        setButtonLable(this.mBackupButton, this.mRestoreButton);
    }
    
    protected void setButtonLable(MainButton backupButton, MainButton restoreButton) {
        
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored.
        if (v.getId() == R.id.backup_button) {
            this.onClickBackup();
        }
        else if (v.getId() == R.id.restore_button){
            this.onClickRestore();
        }
    }
 
    protected void onClickRestore() {
        
    }
    
    protected void onClickBackup() {
        
    }
    
}
