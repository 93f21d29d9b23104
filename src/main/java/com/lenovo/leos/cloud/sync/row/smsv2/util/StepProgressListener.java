package com.lenovo.leos.cloud.sync.row.smsv2.util;

import android.os.Bundle;

public interface StepProgressListener {
    /**
     * 监听短信的进度
     *
     * @param step     当前的进度点
     * @param finished 本次完成数量
     * @param data     数据
     */
    boolean onStepProgress(int step, int finished, Bundle data);
}
