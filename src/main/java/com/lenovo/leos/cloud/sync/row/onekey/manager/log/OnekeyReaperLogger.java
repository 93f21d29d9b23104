/*
 * Reports a finished one-key run as an analytics event through ReaperUtil. It sets the user name
 * and the chosen modules as parameters, then tracks the event with an action picked by operation
 * type, a result code and the duration.
 */
package com.lenovo.leos.cloud.sync.row.onekey.manager.log;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.onekey.manager.vo.TaskInfo;

import java.util.Map;

public abstract class OnekeyReaperLogger {
	/**
	 * Result code reported when the operation succeeded.
	 */
	private static final int ERR_NONE = 0;
	/**
	 * Result code reported when the operation did not succeed.
	 */
	private static final int ERR_MINOR = 2;

	public static void trackEvent(Context context, int taskType, Map<String, TaskInfo> taskMap, boolean success, int duration) {
		ReaperUtil.setParam(1, "userName", Utility.getUserName(context));
		ReaperUtil.setParam(2, "checkItems", parseCheckItems(taskMap));
		String userAction = parseUserAction(taskType);

		ReaperUtil.trackEvent("PCMOnekey", userAction, parseResult(success), duration);
	}

	private static String parseResult(boolean success) {
		return success ? String.valueOf(ERR_NONE) : String.valueOf(ERR_MINOR);
	}

	/**
	 * Maps each known module key to a digit, from contact as 1 to app as 5, joined by commas in
	 * map iteration order with the trailing comma cut. Keys {contact, app} give "1,5" or "5,1",
	 * and a map with no known key gives an empty string.
	 */
	private static String parseCheckItems(Map<String, TaskInfo> taskMap){
		StringBuilder checkItems = new StringBuilder();
		for (String key : taskMap.keySet()) {
			if ("contact".equals(key)) {
				checkItems.append(1).append(",");
			}
			if ("sms".equals(key)) {
				checkItems.append(2).append(",");
			}
			if ("calllog".equals(key)) {
				checkItems.append(3).append(",");
			}
			if ("photo".equals(key)) {
				checkItems.append(4).append(",");
			}
			if ("app".equals(key)) {
				checkItems.append(5).append(",");
			}
		}

		return checkItems.length() > 1 ? checkItems.substring(0, checkItems.length() - 1) : "";
	}

	/**
	 * Type 1, which TaskManagerImpl starts as a backup, gets one action code, and every other type
	 * gets the other.
	 */
	private static String parseUserAction(int taskType){
		return 1 == taskType ? "OKB" : "OKR";
	}
}
