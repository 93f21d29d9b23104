/*
 * Callback reporting step progress as a module, a page and a Bundle.
 */
package com.lenovo.leos.cloud.sync.row.common.task;

import android.os.Bundle;

/**
 * 步骤进度监听器
 */
public interface StepProgressListener {
    public void onStepProgress(int module, int page, Bundle bundle);
}
