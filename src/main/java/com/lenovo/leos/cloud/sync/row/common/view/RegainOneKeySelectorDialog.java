/*
 * Specializes OnekeySelectorDialog for restoring: both constructors pass the regain_onekey string
 * as title text and getOperationType reports the restore code.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.R;

public class RegainOneKeySelectorDialog extends OnekeySelectorDialog{

	/**
	 * Returned by getOperationType.
	 */
	public static final int OPERATION_TYPE_RESTORE = 2;

	public RegainOneKeySelectorDialog(Context context, int theme) {
		super(context, theme, context.getResources().getString(R.string.regain_onekey));
	}

	public RegainOneKeySelectorDialog(Context context){
		super(context, context.getResources().getString(R.string.regain_onekey));
	}

	@Override
	protected int getOperationType() {
		return OPERATION_TYPE_RESTORE;
	}
}
