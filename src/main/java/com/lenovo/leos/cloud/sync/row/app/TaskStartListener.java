/*
 * Callback with a single no-argument method, invoked when a task starts.
 */
package com.lenovo.leos.cloud.sync.row.app;

public interface TaskStartListener {
	void onTaskStart();
}
