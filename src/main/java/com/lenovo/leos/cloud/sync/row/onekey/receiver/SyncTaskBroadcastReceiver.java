/*
 * Dispatches task broadcasts by action string to one handler per action: progress, single-task
 * finish and all-tasks finish. The all-tasks handler reads a list of keys from the extras and
 * gathers each key's task message into a map local to the call.
 */
package com.lenovo.leos.cloud.sync.row.onekey.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.onekey.manager.vo.TaskInfo;

import java.util.HashMap;
import java.util.Map;

public class SyncTaskBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "SyncTaskBroadcastReceiver";
	

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Log.d(TAG, "action:" + action);
			if ("com.lenovo.leos.cloud.sync.row.broadcast.TASK_PROGRESS".equals(action)) {
				onUpdateTaskProgress(intent);
			} else if ("com.lenovo.leos.cloud.sync.row.broadcast.TASK_FINISH".equals(action)) {
				onFinishSingleTask(intent);
			} else if ("com.lenovo.leos.cloud.sync.row.broadcast.TASK_ALL_FINISH".equals(action)) {
				onFinishAllTask(intent);
			}
		}
	}

	private void onUpdateTaskProgress(Intent intent) {

	}

	private void onFinishSingleTask(Intent intent) {
		
	}

	private void onFinishAllTask(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		// Each name in operateKeys is itself an extra key whose value is expected to be a
		// TaskInfo. If the extras or this array are absent, the method returns with no effect.
		String[] optTasks = bundle.getStringArray("operateKeys");
		if (optTasks == null) {
			return;
		}
		Map<String, String> result = new HashMap<String, String>();
		for (String key : optTasks) {
			// A missing key yields null and is skipped, while a value of any other type throws
			// ClassCastException here.
			TaskInfo taskHolder = (TaskInfo) bundle.get(key);
			if (taskHolder != null) {
				// A null message is stored as an empty string, so every key kept in the map has a
				// non-null value.
				result.put(key, taskHolder.message == null ? "" : taskHolder.message);
			}
		}
	}
}
