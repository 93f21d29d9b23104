/*
 * Extends the base task status with a map from module key to that module's latest progress bundle.
 */
package com.lenovo.leos.cloud.sync.row.common.activity.sdcardHolder;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;

import java.util.Map;

public class SDCardTaskStatus extends TaskStatus{
	public Map<Integer, Bundle> taskIdentifiersProgress;
}
