/*
 * Shows the privacy statement layout under a top bar whose left button closes the screen. The base
 * activity's hooks for account name, custom content, sync button, task start, statistics and cloud
 * refresh are given empty bodies, so this screen runs no sync work.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.lenovo.leos.cloud.sync.row.R;

public class PrivacyStatementActivity extends AbstractSyncActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_statement_layout);		
		
		initMainTopBar();
	}

	@Override
	protected void initMainTopBarTitle() {
		super.initMainTopBarTitle();
		_mainTopBar.setTitle(R.string.privacy_statement);
		_mainTopBar.visibilityLeftButton();
	}

	@Override
	protected void initLeftForMainTopBar() {
		super.initLeftForMainTopBar();
		// The left button only finishes this activity. The false flag and the button text resource
		// go to the top bar unchanged.
		_mainTopBar.setOnClickLeftListener(false, new OnClickListener() {
			@Override
			public void onClick(View clickTarget) {
				finish();			
			}
		}, R.string.top_bar_left_button);
	}

	/**
	 * Left empty: this screen shows no account name and starts no task, so the base class calls
	 * these hooks without effect.
	 */
	@Override
	protected void showAccountName(String userName) {

	}

	@Override
	protected void setCustomContentView() {

	}


    @Override
    protected void initSyncButton() {

    }


	@Override
	protected void startTask(String realm, String lpsust) {
		
	}
	
	
	@Override
	protected void initStatisticsData() {
		
	}

	@Override
	protected void refreshCloudData() {
		
	}
	

}
