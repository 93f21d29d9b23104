/*
 * Settings screen that chooses between manual and automatic contact combining, stored as an int
 * under "AUTO_COMBINE" through SettingTools. The toggle's listener saves the mode and greys out
 * and disables the manual row while auto mode is on. Tapping the manual row opens
 * CombineContactMainActivity. Tapping the auto row flips the toggle, which runs the same listener.
 */
package com.lenovo.leos.cloud.sync.row.combine.activitys;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;

public class CombineContactsSettingActivity extends SingleTaskActivity implements View.OnClickListener{
	private ToggleButton autoButton;
	private LinearLayout manualRow;
	private LinearLayout autoRow;
	private TextView manualText;
	/**
	 * The values stored under "AUTO_COMBINE"; a missing value reads as 0, which is manual.
	 */
	public static final int MANUAL_COMBIE = 0;
	public static final int AUTO_COMBIE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.combie_setting_layout);
		initMainTopBar();
		initLeftForMainTopBar();
		initMainTopBarTitle();
		manualRow = (LinearLayout) findViewById(R.id.manual_row);
		manualRow.setOnClickListener(this);
		autoRow = (LinearLayout) findViewById(R.id.auto_row);
		autoRow.setOnClickListener(this);
		autoButton = (ToggleButton) findViewById(R.id.auto_toggle);
		manualText = (TextView) findViewById(R.id.manual_text);
		autoButton.setOnCheckedChangeListener(listener);
		// The listener is registered before this restore, so restoring auto mode also greys out
		// the manual row, saves the value again and shows the tip toast.
		if(SettingTools.readInt(this, "AUTO_COMBINE", 0) == AUTO_COMBIE){
			autoButton.setChecked(true);
		}
	}
	
	@Override
	protected void setCustomContentView() {
	}

    @Override
    protected void initSyncButton() {
    }

	@Override
	protected void initLeftForMainTopBar() {
		// The parent's left-button setup runs first and is then replaced by a listener that closes
		// the screen.
		super.initLeftForMainTopBar();
		_mainTopBar.setOnClickLeftListener(true,new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		}, R.string.app_operate_btn_text_return);	
	}
	
	@Override
	protected void initMainTopBarTitle() {
		_mainTopBar.setTitle(R.string.combine_contacts);
	}
	
	private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
			if(isChecked){
				SettingTools.saveInt(CombineContactsSettingActivity.this, "AUTO_COMBINE", AUTO_COMBIE);
				manualText.setTextColor(getResources().getColor(R.color.gray));
				// A disabled row gets no clicks, so the manual screen opens only when auto mode is
				// off.
				manualRow.setEnabled(false);
				Toast.makeText(CombineContactsSettingActivity.this, R.string.auto_combine_tip, Toast.LENGTH_SHORT).show();
			}else{
				SettingTools.saveInt(CombineContactsSettingActivity.this, "AUTO_COMBINE", MANUAL_COMBIE);
				manualText.setTextColor(Color.BLACK);
				manualRow.setEnabled(true);
			}
		}
	};

	@Override
	protected void refreshCloudData() {
	}

	@Override
	protected void initStatisticsData() {
	}

	@Override
	protected void showAccountName(String userName) {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.manual_row) {
			Intent intent = new Intent(CombineContactsSettingActivity.this, CombineContactMainActivity.class);
			startActivity(intent);
		} else if (id == R.id.auto_row) {
			// Flipping the toggle runs the checked-change listener, which saves the new mode.
			autoButton.setChecked(!autoButton.isChecked());
		}
	}

}
