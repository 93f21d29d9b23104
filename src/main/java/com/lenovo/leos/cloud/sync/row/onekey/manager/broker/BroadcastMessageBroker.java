/*
 * Delivers task messages as system broadcasts, so receivers in any process can listen for them by
 * action. Each send method picks the action for its message kind and uses one shared helper that
 * copies the bundle into the Intent's extras.
 */
package com.lenovo.leos.cloud.sync.row.onekey.manager.broker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.onekey.manager.TaskManager;

public class BroadcastMessageBroker implements IMessageBroker {
	
	private Context context;

	public BroadcastMessageBroker(Context context) {
		this.context=context;
	}
	@Override
	public void sendProgressMessage(Bundle bundle) {
        Intent progressIntent = new Intent(TaskManager.INTENT_ACTION_BROADCAST_PROGRESS);
        sendBroadcast(bundle, progressIntent);
	}

	@Override
	public void sendFinishMessage(Bundle bundle) {
        Intent progressIntent = new Intent(TaskManager.INTENT_ACTION_BROADCAST_FINISH);
        sendBroadcast(bundle, progressIntent);
	}

	@Override
	public void sendAllFinishMessage(Bundle bundle) {
        Intent progressIntent = new Intent(TaskManager.INTENT_ACTION_BROADCAST_ALL_FINISH);
        sendBroadcast(bundle, progressIntent);
	}
	
    /**
     * The bundle's entries become the Intent's extras, so receivers read them with the same
     * TASK_VALUE_ keys.
     */
    private void sendBroadcast(Bundle bundle, Intent progressIntent) {
        progressIntent.putExtras(bundle);
        context.sendBroadcast(progressIntent);
    }

}
