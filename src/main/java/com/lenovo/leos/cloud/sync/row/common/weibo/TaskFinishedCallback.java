/*
 * Callback that receives the parsed TaskResult of a task-completion call.
 */
package com.lenovo.leos.cloud.sync.row.common.weibo;

public interface TaskFinishedCallback {
	void onFinished(HttpRequest.TaskResult result);
}
