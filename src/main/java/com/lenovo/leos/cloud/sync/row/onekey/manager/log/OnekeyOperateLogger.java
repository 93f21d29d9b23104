/*
 * Turns a finished one-key run into one user log entry and saves it. buildUserLog walks every
 * TaskInfo, joins each module's localized name and lowercase result message into the operate text,
 * and sums realFlow. From the task results it then works out an overall success or cancel state
 * for the status description. Building the entry also reports the run through OnekeyReaperLogger.
 */
package com.lenovo.leos.cloud.sync.row.onekey.manager.log;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.message.FrenchMessagebuilder;
import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.row.onekey.manager.vo.TaskInfo;

import java.util.Locale;
import java.util.Map;

public abstract class OnekeyOperateLogger {

	public static void saveOperateLog(Context context, int taskType, Map<String, TaskInfo> taskMap, int duration){
		UserLog userLog = buildUserLog(context, taskType, taskMap, duration);
		OperateLogTools.save(context, userLog);
	}
	
	private static UserLog buildUserLog(Context context, int taskType, Map<String, TaskInfo> taskMap, int duration){
		UserLog userLog = new UserLog();
    	StringBuilder operate = new StringBuilder();
        StringBuilder statusDescription = new StringBuilder();
		// success stays true only if every result is 0, 100 or 110, and canceled becomes true if
		// any result is 1. Example: results 0 and 1 give success false and canceled true.
		boolean success = true;
		boolean canceled = false;
		long flux	 	= 0;
		String blank = "";
		// Languages reported as blank-separated get a space after each module name.
		if(Messagebuilder.isBlankLanguage(context)){
			 blank = " ";
		}
		for (Map.Entry<String, TaskInfo> entry : taskMap.entrySet()) {  
			String key = entry.getKey();
			TaskInfo taskHolder = entry.getValue();
			// There is no null check, so every task in the map must already have finished.
			Bundle finishBundle = taskHolder.finishBundle;
			int result = finishBundle.getInt("result");
			success = success && (result == 0 || 110 == result || 100 == result);
			canceled = canceled || (1 == result);
			flux = flux + taskHolder.finishBundle.getLong("realFlow");
			if("contact".equals(key)){
				operate.append(context.getString(R.string.onekey_module_contact)).append(blank);
			}else if("sms".equals(key)){
				operate.append(context.getString(R.string.onekey_module_sms)).append(blank);
			}else if("calllog".equals(key)){
				operate.append(context.getString(R.string.onekey_module_calllog)).append(blank);
			}else if("photo".equals(key)){
				operate.append(context.getString(R.string.onekey_module_photo)).append(blank);
			}else if("app".equals(key)){
				operate.append(context.getString(R.string.onekey_module_app)).append(blank);
			}else if ("mms".equals(key)) {
				operate.append(context.getString(R.string.onekey_module_mms)).append(blank);
			}
			if(taskHolder.message!=null)  {
			    operate.append(taskHolder.message.toLowerCase(Locale.US));
            }
			operate.append("; ");
		}
		// Removes only the last semicolon, so "A x; B y; " becomes "A x; B y " and keeps its
		// trailing space.
		if(operate.length()>1)operate.deleteCharAt(operate.lastIndexOf(";"));
		
		if(1 == taskType){
			statusDescription.append(context.getString(R.string.onekey_operate_name_backup)).append(blank);
		}else{
			statusDescription.append(context.getString(R.string.onekey_operate_name_restore)).append(blank);
		}
		// A run that failed without being cancelled gets only the operation name as its status.
		if(success ){
            String success_for_trans = context.getString(R.string.result_success);
			statusDescription.append(success_for_trans.toLowerCase(Locale.US));
		} else  if(canceled) {			
			// A cancelled run reports zero flux and replaces the per-module text with the
			// no-change message.
			flux = 0;
			operate=new StringBuilder();
			operate.append(context.getString(R.string.result_nochange));
			String canceled_for_trans = context.getString(R.string.result_cancel);
			statusDescription.append(canceled_for_trans.toLowerCase(Locale.US));
		}  
		String statusDescriptionStr = statusDescription.toString();
		// The French rewrite applies to the status text only, not to operate.
		if(Messagebuilder.isLanguage(context, "fr"))
			statusDescriptionStr = FrenchMessagebuilder.replaceText(statusDescriptionStr);
		userLog.setSuccess(success);
		userLog.setFlux(Devices.toLargeUnit(flux, 2));
		userLog.setOperate(operate.toString());
		userLog.setStatusDescription(statusDescriptionStr);
		OnekeyReaperLogger.trackEvent(context, taskType, taskMap, success, duration);
		return userLog;
	}
}
