/*
 * Shows a contact screen of three text lines, each a string resource label followed by a space and
 * a fixed value, under a top bar whose left button finishes the activity. The second line is
 * hidden unless the device language is Chinese.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;

public class ContactUsActivity extends SyncReaperActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "ContactUsActivity";

	protected MainTopBar _mainTopBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_us_layout);
		initMainTopBar();
		
		TextView text = (TextView) findViewById(R.id.text1);
		text.setText(append(R.string.official_mail, "support@sync.example"));
		
		TextView text1 = (TextView) findViewById(R.id.text2);
		text1.setText(append(R.string.official_weibo, "SyncOfficial"));
		// Locale.getLanguage returns the lowercase language code, so any Chinese locale, whether
		// zh-CN or zh-TW, keeps the line. All other locales hide it with GONE, which also frees
		// its space.
		if (!"zh".equals(getResources().getConfiguration().locale.getLanguage())) {
		    text1.setVisibility(View.GONE);
		}
		
		TextView text2 = (TextView) findViewById(R.id.text3);
		text2.setText(append(R.string.official_qq_group, "123456789"));
	}
	
	/**
	 * Joins the resolved label and the value with a single space: a label "Mail:" and the value
	 * "X" give "Mail: X".
	 */
	private CharSequence append(int officialMail, String value) {
		String res = getString(officialMail);
		return res + " " + value;
	}
	
	protected void initMainTopBar() {
        _mainTopBar = (MainTopBar)findViewById(R.id.mainTopBar);
        _mainTopBar.initInflater();
        _mainTopBar.setTitle(R.string.setting_connect);
        
        _mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View clickTarget) {
				finish();
			}
		}, R.string.top_bar_left_button);
    }
}
