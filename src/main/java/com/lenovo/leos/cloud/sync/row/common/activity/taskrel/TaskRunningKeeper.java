/*
 * Step constants mark a task's lifecycle from init through running and cancelling to finish.
 */
package com.lenovo.leos.cloud.sync.row.common.activity.taskrel;

public interface TaskRunningKeeper {
	public static final int STEP_INIT = 0;
	public static final int STEP_RUNNING = 1;
	public static final int STEP_CANCELLING = 2;
	public static final int STEP_FINISH = 3;

	public int getStep();

	public boolean isTaskChecked(int taskType);
}
