/*
 * Plain holder for a module's progress report: a Bundle payload, status codes, module id and
 * label, and per-module progress weight factors.
 */
package com.lenovo.leos.cloud.sync.row.common.task.vo;

import android.os.Bundle;

public class TaskStatus {
    public static final int STATUS_NOT_START = 0;
    public static final int STATUS_PROGRESS = 1;
    public static final int STATUS_FINISH = 2;
    public static final int STATUS_CANCEL = -1;

    public Bundle bundle;
    public int status; // 模块状态
    public int module_id; // 模块ID
    public String module; //模块简要信息
    public int taskType;
    public int taskStatus; // task状态
    public int[] progressFactor; //模块进度权重因子
}
