/*
 * In-process broker whose progress and per-module finish messages do nothing; the all-finish
 * message only stops OnekeyTaskService and ignores its bundle.
 */
package com.lenovo.leos.cloud.sync.row.onekey.manager.broker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.onekey.service.OnekeyTaskService;

public class DirectMessageBroker implements IMessageBroker {
	private Context context;

	public DirectMessageBroker(Context context) {
		this.context = context;
	}
	@Override
	public void sendProgressMessage(Bundle bundle) {
	}

	@Override
	public void sendFinishMessage(Bundle bundle) {

	}

	@Override
	public void sendAllFinishMessage(Bundle bundle) {
		// stopService stops the service no matter how many times it was started.
		Intent serviceIntent = new Intent(context,OnekeyTaskService.class);
		context.stopService(serviceIntent);
	}

}
