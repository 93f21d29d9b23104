/*
 * Turns a finished recycle-bin restore task into user-facing text. On success with added items it
 * builds a sentence from string resources, the restored names and the count; on failure it uses
 * the inherited error tip. The returned array has two elements, and the second is always empty
 * here.
 */
package com.lenovo.leos.cloud.sync.row.contact.task.builder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;

import java.util.List;

public class RecycleBinTaskMessageBuilder extends Messagebuilder {
	
	/**
	 * Name lists shorter than this are shown in full, while longer ones show only the first two
	 * names followed by the count.
	 */
	private static final int BUILD_NAME_THRESHOLD_VALUE = 3;
	
	private int operationType;
	
	public RecycleBinTaskMessageBuilder(Context context, int operationType) {
		super(context);
		this.operationType = operationType;
	}

	@Override
	protected String[] buildMessage(TaskInfo taskInfo, Bundle resultBundle) {
		int result = taskInfo.result;
		int taskType = taskInfo.taskType;
		int countOfAdd = taskInfo.countOfAdd;
		// May be null; a null list and an empty list both fall back to the count-only wording.
		List<String> recycleContent = resultBundle.getStringArrayList("revertDescription");
		StringBuilder message = new StringBuilder();
		StringBuilder merginMessage = new StringBuilder();
		// A result of zero means success, and a success with a countOfAdd of zero leaves the
		// message empty.
		if(result == 0){
			//成功时
			if(countOfAdd > 0) {
				//增加数大于0
				message.append(getString(R.string.recycle_bin_restore_sucess_prefix));
				if(recycleContent == null || recycleContent.size() == 0) {
					message.append(countOfAdd)
						.append(getString(R.string.recycle_bin_restore_sucess_suffix1));
				} else {
					// For example, ["A","B"] yields prefix, "A,B", suffix2 with no count, while
					// five names yield prefix, "A,B", prefix2, the count, suffix1 and suffix2.
					if(recycleContent.size() < BUILD_NAME_THRESHOLD_VALUE){
						boolean first = true;
						for (String str : recycleContent) {
							if(!first){
								message.append(",").append(str);
							} else {	
								message.append(str);
							}
							first = false;
						}
					} else {
						 message.append(recycleContent.get(0))
						 	.append(",")
						 	.append(recycleContent.get(1))
						 	.append(getString(R.string.recycle_bin_restore_sucess_prefix2))
						 	.append(countOfAdd)
						 	.append(getString(R.string.recycle_bin_restore_sucess_suffix1));
					}
				
				}
				message.append(getString(R.string.recycle_bin_restore_sucess_suffix2));
			}
			
		} else {
			//失败时
			String errorTipMessage = getErrorTipMessage(result, taskType, taskInfo.operationType);
			message.append(errorTipMessage);
		}
		return new String[]{message.toString(),merginMessage.toString()};
	}



}
