/*
 * One-key progress dialog whose only change is the backup title, read from resources on each
 * getTitleText call.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.R;

public class BackupOnekeyProgressDialog extends OnekeyProgressDialog{

	public BackupOnekeyProgressDialog(Context context, int theme) {
		super(context, theme);
	}
	
	@Override
	protected String getTitleText(){
		return getContext().getResources().getString(R.string.backup_onekey);
	}

}
