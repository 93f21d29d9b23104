/*
 * Runs a restore through an SDCardHolder: startAction starts it with the values given to
 * setArguments. When the task finishes, displayTaskList turns each checked task from the holder
 * into a report row whose message depends on its result code. Result 0 gets the count summary from
 * updateOperationMsg, which the backup subclass overrides; other codes map to fixed message
 * resources, and codes with no match fall back to the unknown exception text.
 */
package com.lenovo.leos.cloud.sync.row.common;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.common.activity.sdcardHolder.SDCardHolder;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;

import java.util.ArrayList;
import java.util.List;

public class SdcardRestoreDialog extends OpDialog<String[]> {

    public SdcardRestoreDialog(Context context, int theme, SDCardHolder holder) {
        // Without an explicit type, the dialog runs as a restore.
        this(context, theme, holder, OPERATION_TYPE_REGAIN);
    }

    public SdcardRestoreDialog(Context context, int theme, SDCardHolder holder, int optType) {
        super(context, theme, optType);
        // Replaces the holder created by OpDialog, so cancel and status reads go to the caller's
        // holder.
        this.holder = holder;
    }

    @Override
    protected void startAction() {
        holder.startRestoreTask(mContext, param, selectedApps, this);
    }

    public void setArguments(String[] message, boolean[] checked, List<AppInfo> selectedApps) {
        // The checked flags also go to the holder, alongside the rows built in onCreate.
        super.setArguments(message, checked, selectedApps);
        ((SDCardHolder) holder).setChecked(checked);
    }

    @Override
    protected List<TaskInfo> displayTaskList(Bundle data) {
        // Tasks whose checked flag is false are left out of the report.
        TaskInfo[] activedTasks = ((SDCardHolder) holder).getTaskList();
        List<TaskInfo> tasks = new ArrayList<TaskInfo>();

        for (TaskInfo task : activedTasks) {
            if (task.checked) {
                // While info stays 0, acturalInfo holds the text; a non-zero resource id replaces
                // it after the chain.
                int info = 0;
                String acturalInfo = "";
                if (task.result == 0) {
                    acturalInfo = updateOperationMsg(task);
                } else if (task.result == 7) {
                    // The file-not-exist text differs between restore and backup.
                    if (getOperationType() == OPERATION_TYPE_REGAIN) {
                        info = R.string.file_not_exist1;
                    } else {
                        info = R.string.file_not_exist;
                    }

                } else if (task.result == 110) {
                    acturalInfo = mContext.getString(R.string.no_data_exist1, mContext.getString(task.titleResource));
                } else if (task.result == 503) {
                    acturalInfo = mContext
                            .getString(R.string.no_sdcard, mContext.getString(task.titleResource));
                } else if (task.result == 501) {
                    acturalInfo = mContext
                            .getString(R.string.no_sdcard, mContext.getString(task.titleResource));
                } else if (task.result == 8) {
                    info = R.string.file_noexist;
                } else if (task.result == 2) {
                    info = R.string.unknown_exception;

                } else if (task.result == 1) {
                    info = R.string.photo_finish_dialog_cancel;
                } else if (task.result == 10) {
                    info = R.string.unknown_exception;
                } else {
                    info = R.string.unknown_exception;
                }

                // Example: result 8 sets info to file_noexist, so that string becomes the message.
                if (info > 0) {
                    acturalInfo = mContext.getString(info);
                }
                task.message = acturalInfo;
                tasks.add(task);
            }
        }
        return tasks;
    }
}
