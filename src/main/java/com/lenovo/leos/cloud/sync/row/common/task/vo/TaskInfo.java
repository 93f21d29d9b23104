/*
 * Mutable state for one module's task: the running task, progress, result code, traffic, change
 * counts and failure data. clear() wipes it but first saves taskType in lastTaskType, and reset()
 * clears and then restores that type. snapshot() copies the fields into a new object, leaving
 * titleResource and lastTaskType at their defaults.
 */
package com.lenovo.leos.cloud.sync.row.common.task.vo;

import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;

/**
 * 记录module的信息
 */
public class TaskInfo {
	// 可以被任务适配器处理*********
	public ProgressableTask task;
	public boolean isRuning;
	public int progress;
	/**
	 * -1 means no result yet. clear() sets it back to -1, and isCanceled() treats 1 as canceled.
	 */
	public int result = -1;
	public long flow;
	public long realFlow;
	public boolean checked;
	public String message;
	public int countOfAdd;
	public int countOfUpdate;
	public int countOfDel;
	public int countOfLocalMerge;
	public int countOfCloudMerge; 
	public int countOfFailed;
	public String dataOfFailed;
	public int titleResource;
	public int lastTaskType; // 任务列表上一次的任务类型
	// 可以被任务适配器处理*********

	public int taskType;
	public int operationType;

	public TaskInfo() {
	}
	
	public TaskInfo(int taskType) {
		this.taskType = taskType;
	}

	public TaskInfo(int taskType, int titleResource) {
		this.taskType = taskType;
		this.titleResource = titleResource;
	}
	
	public void clear(){
		this.task = null;
		this.isRuning = false;
		this.progress = 0;
		this.result = -1;
		this.flow = 0;
		this.realFlow=0;
		this.checked = false;
		this.message = "";

		this.countOfAdd = 0;
		this.countOfUpdate = 0;
		this.countOfDel = 0;
		this.countOfLocalMerge = 0;
		this.countOfCloudMerge = 0;
		this.countOfFailed = 0;
		this.dataOfFailed = "";
		// Saved before taskType becomes -1 so reset() can restore it. Two clear() calls in a row
		// store -1 here and lose the type.
		this.lastTaskType = this.taskType;
		this.taskType = -1;
		this.operationType = 0;
	}
	
	public void reset(){
		this.clear();
		this.taskType = this.lastTaskType;
	}
	
	public TaskInfo snapshot(){
		TaskInfo ti = new TaskInfo();
		// 可以被任务适配器处理*********
		ti.task = this.task;
		ti.isRuning = this.isRuning;
		ti.progress = this.progress;
		ti.result = this.result;
		ti.flow = this.flow;
		ti.realFlow = this.realFlow;
		ti.checked = this.checked;
		ti.message = this.message;
		
		ti.countOfAdd = this.countOfAdd;
		ti.countOfUpdate = this.countOfUpdate;
		ti.countOfDel = this.countOfDel;
		ti.countOfLocalMerge = this.countOfLocalMerge;
		ti.countOfCloudMerge = this.countOfCloudMerge;
		ti.countOfFailed = this.countOfFailed;
		ti.dataOfFailed = this.dataOfFailed;
		// 可以被任务适配器处理*********
		
		ti.taskType = this.taskType;
		ti.operationType = this.operationType;

		return ti;
	}
	
	/**
	 * 任务是否被取消<br/>
	 * true if canceled<br/>
	 * false if some reason run failed or finished
	 */
	public boolean isCanceled(){
		return this.result == 1;
	}
	

}
