/*
 * Restore version of OnekeyProgressDialog; it differs only in its title, read from the
 * regain_onekey string whenever getTitleText is called.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.R;

public class RegainOnekeyProgressDialog extends OnekeyProgressDialog{
 
	public RegainOnekeyProgressDialog(Context context, int theme){
        super(context, theme);
    }


	@Override
	protected String getTitleText() {
		
		return  getContext().getResources().getString(R.string.regain_onekey);
	}
	
}
