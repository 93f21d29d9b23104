/*
 * Same selection screen, with a different label on the finish confirmation button.
 */
package com.lenovo.leos.cloud.sync.row.common;

import com.lenovo.leos.cloud.sync.row.R;

public class CloudSelectionOutsideActivity extends CloudSelectionActivity{
	
	@Override
	protected int getFinishConfirmTextResId() {
		return R.string.confirm_outside; 
	}

}
