/*
 * Builds a new TaskInfo for a finished task from its result Bundle, copying the result code,
 * traffic and change counts under fixed keys and adding the caller's module as taskType and the
 * operation type.
 */
package com.lenovo.leos.cloud.sync.row.common.task.builder;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;

/**
 * 根据任务结果Bundle构建TaskInfo
 */
public abstract class TaskInfoBuilder{
	public static TaskInfo build(Bundle bundle, int module, int operationType){
		TaskInfo taskInfo = new TaskInfo();
		
		// The info starts as not running and checked. A key missing from the bundle reads as 0, or
		// null for failedData, so a missing result gives 0, not TaskInfo's default of -1.
		taskInfo.isRuning = false;
		taskInfo.checked = true;
		taskInfo.result = bundle.getInt("result");
		taskInfo.flow = bundle.getLong("flow");
		taskInfo.realFlow = bundle.getLong("realFlow");
		taskInfo.countOfAdd = bundle.getInt("countOfAdd");
		taskInfo.countOfUpdate = bundle.getInt("countOfUpdate");
		taskInfo.countOfDel = bundle.getInt("countOfDel");
		taskInfo.countOfLocalMerge = bundle.getInt("countOfLocalMerge");
		taskInfo.countOfCloudMerge = bundle.getInt("countOfCloudMerge");
		// The bundle key is failedCount, not the field's own name.
		taskInfo.countOfFailed = bundle.getInt("failedCount");
		taskInfo.dataOfFailed = bundle.getString("failedData");
		
		taskInfo.operationType = operationType;
		taskInfo.taskType = module;
		return taskInfo;
	}
	
}
