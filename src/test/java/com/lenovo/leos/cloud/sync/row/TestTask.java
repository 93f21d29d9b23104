package com.lenovo.leos.cloud.sync.row;

import android.app.Application;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;

import java.util.concurrent.atomic.AtomicReference;

/** A task's listener, where its screen would be: holds the bundle the task finishes with. */
public class TestTask implements ProgressListener {

    private final AtomicReference<Bundle> finish = new AtomicReference<>();

    /**
     * Runs module's (0 contacts, 2 call log) backup (1) or restore (2) as its page starts it, to its
     * end, the work it leaves in the background included; the bundle it finished with.
     */
    public static Bundle run(Application app, int operation, int module) {
        TestTask task = new TestTask();
        TaskHoldersManager.init(operation, module);
        TaskHoldersManager.start(app, task);
        Bundle finish = task.finish();
        TestDevice.awaitBackgroundWork();
        return finish;
    }

    /** Waits until the task has finished; the bundle it finished with. */
    public Bundle finish() {
        Phone.until(() -> finish.get() != null);
        return finish.get();
    }

    @Override
    public void onProgress(int status, int[] progressFactor, Bundle data) {
    }

    @Override
    public void onFinish(Bundle data) {
        finish.set(data);
    }

    @Override
    public void onTransferProgress(int status, int[] progressFactor, Bundle data) {
    }
}
