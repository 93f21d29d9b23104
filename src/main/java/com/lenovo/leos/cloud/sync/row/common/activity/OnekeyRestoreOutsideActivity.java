/*
 * Restore list variant whose item clicks open RestoreConfirmOutsideActivity instead of
 * RestoreConfirmActivity.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

public class OnekeyRestoreOutsideActivity extends OnekeyRestoreActivity {

	@Override
	protected Class<? extends RestoreConfirmActivity> getRestoreConfirmActivityClass() {
		return RestoreConfirmOutsideActivity.class;
	}

}
