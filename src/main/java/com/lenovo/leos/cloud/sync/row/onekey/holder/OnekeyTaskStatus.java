/*
 * TaskStatus plus a map from each module key to its latest progress Bundle.
 */
package com.lenovo.leos.cloud.sync.row.onekey.holder;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;

import java.util.Map;

public class OnekeyTaskStatus extends TaskStatus {
    public Map<String, Bundle> taskIdentifiersProgress;
}
