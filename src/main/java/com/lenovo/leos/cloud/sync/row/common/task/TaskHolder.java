/*
 * Contract for an object that runs one backup or restore task at a time, passes its progress to a
 * registered listener and reports its current status.
 */
package com.lenovo.leos.cloud.sync.row.common.task;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;

public interface TaskHolder {
    public void startRestoreTask(Context context, Object... params);

    public void startBackupTask(Context context, Object... params);

    public void cancelTask();

    public void clearTask();

    public TaskStatus getCurrentStatus();

    public void registerListener(ProgressListener listener);

    public void unRegisterListener();

}
