/*
 * Shows the Wi-Fi auto-sync settings screen, with one setting each for contacts, SMS and call log.
 * onCreate builds the layout and an AutoSyncSettingHelper that ties each setting view to a
 * preference key and loads the saved values; onStop writes them back. Several base-activity hooks
 * are overridden as empty, so their base behaviour does not run here.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.Config;
import com.lenovo.leos.cloud.sync.row.common.util.AutoSyncSettingHelper;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;

public class WifiAutoSyncActivity extends SingleTaskActivity {
	
	private AutoSyncSettingHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wifi_auto_sync_setting_layout);
		TextView text = (TextView) findViewById(R.id.cloud_total);
		text.setText(Devices.replaceWLAN(getApplicationContext(), R.string.auto_sync_tipe));
		initMainTopBar();
		initMainTopBarTitle();
		_mainTopBar.unvisibilityRightButton();
		
    	View parent = findViewById(R.id.root);
    	
    	// The three arrays are parallel by index: view id, preference key and default. SMS and
    	// call log get a null key when Config reports the feature off, while contacts always has a
    	// key and defaults to on.
    	helper = new AutoSyncSettingHelper(parent, 
    			new int[]{R.id.contact_setting_aotu_sync_wifi, R.id.sms_setting_aotu_sync_wifi, R.id.calllog_setting_aotu_sync_wifi}, 
    			new String[]{"CONTACT_IS_AUTO_SYNC", Config.isSmsEnabled()?"SMS_IS_AUTO_SYNC":null, Config.isCalllogEnabled()?"CALLLOG_IS_AUTO_SYNC":null}, 
    			new boolean[]{true, false, false});
    	helper.read();
	}
	
	protected void initMainTopBarTitle() {
		super.initMainTopBarTitle();
		_mainTopBar.setTitle(R.string.wifi_auto_sync_setting);
	}

	protected void initLeftForMainTopBar() {
		super.initLeftForMainTopBar();
		_mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				
			}
		}, R.string.top_bar_left_button);
	}
	
	protected void initSyncButton() 
	{
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Each stop marks EASY_SYNC_SETTING_AUTO_SYNC true before the helper writes the current
		// choices.
		SettingTools.saveBoolean(this, "EASY_SYNC_SETTING_AUTO_SYNC", true);
		helper.write();
	}

	protected void initStatisticsData() 
	{
	
	}
	
	protected void refreshCloudData() 
	{
		
	}
	
	protected void showAccountName(String userStorageName) 
	{
		
	}

	@Override
	protected void setCustomContentView() {
		
	}

}
