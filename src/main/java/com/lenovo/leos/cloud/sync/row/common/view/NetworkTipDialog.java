/*
 * Builds a cancelable dialog saying the network is not connected, with both of its buttons routed
 * to its own onClick.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.content.DialogInterface;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.Networks;

public class NetworkTipDialog extends MessageResultDialog implements DialogInterface.OnClickListener {
	private Context context;
	
	public NetworkTipDialog(Context context) {
		super(context, 0);
		this.context = context;
		this.setTitle(R.string.net_title);
		this.setMessage(R.string.net_not_connect);
		this.setCancelable(true);
		this.setPositiveButton(R.string.netsetting, this);
		this.setNegativeButton(R.string.cancel, this);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.lenovo_dialog_confirm;
	}

	/**
	 * The negative button cancels, which also fires any cancel listener. Every other button opens
	 * network settings through the stored context and then dismisses.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_NEGATIVE){
			dialog.cancel();
		}else{
			Networks.opentNetworkSettingActivity(context);
			dialog.dismiss();
		}
	}

}
