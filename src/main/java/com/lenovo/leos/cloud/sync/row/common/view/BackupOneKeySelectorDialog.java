/*
 * One-key selector dialog for backup: it passes the backup title string to the parent and reports
 * operation type 1.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.R;

public class BackupOneKeySelectorDialog extends OnekeySelectorDialog{
	public static final int OPERATION_TYPE_BACKUP = 1;
	public BackupOneKeySelectorDialog(Context context){
		super(context,context.getResources().getString(R.string.backup_onekey));
	}
	public BackupOneKeySelectorDialog(Context context, int theme) {
		super(context, theme,context.getResources().getString(R.string.backup_onekey));
	}
	@Override
	protected int getOperationType(){
		return OPERATION_TYPE_BACKUP;
	}
}
