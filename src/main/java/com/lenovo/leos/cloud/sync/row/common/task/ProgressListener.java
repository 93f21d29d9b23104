/*
 * Callbacks a task invokes with progress, transfer progress and a final result Bundle.
 */
package com.lenovo.leos.cloud.sync.row.common.task;

import android.os.Bundle;

public interface ProgressListener {
	
	public void onProgress(int status, int[] progressFactor, Bundle data);
	
	public void onFinish(Bundle data);
	
	/** 传输进度 */
	public void onTransferProgress(int status, int[] progressFactor, Bundle data);
	
}
