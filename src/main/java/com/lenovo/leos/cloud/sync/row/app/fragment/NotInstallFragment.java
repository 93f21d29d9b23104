/*
 * Regain page for group 5 that only supplies its blank-list text, group id and button label;
 * everything else comes from BaseRaginFragment.
 */
package com.lenovo.leos.cloud.sync.row.app.fragment;

import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;

public class NotInstallFragment extends BaseRaginFragment {
	
	@Override
	protected void setBlankTips(TextView listBlankView){
		listBlankView.setText(R.string.app_not_have_installed_message);
	}
	
	@Override
	protected int getGroupId() {
		return 5;
	}

    @Override
    protected int getOperationText() {
        return R.string.regain_app_button_text;
    }
}
