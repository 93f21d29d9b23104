/*
 * A Task that reports progress and is bound to, and waited on through, a thread.
 */
package com.lenovo.leos.cloud.sync.row.common.task;

/**
 * 可以显示进度的任务
 *
 */
public interface ProgressableTask extends Progressable,Task{
	
	public void setTaskThread(Thread thread);
	
	public void waitTaskThread();
}
