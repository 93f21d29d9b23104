/*
 * Runs the one-key backup of the modules chosen in CloudSelectionActivity and reports the result
 * for each module. The constructor registers a task holder with TaskHoldersManager for the
 * operation type, startAction hands the module keys to that holder, and progress comes back as
 * Bundles keyed by "moduleKey". At the end, displayTaskList turns those Bundles into TaskInfo rows
 * in a fixed module order, and buildResultData packs them into the result Intent. Dismissing the
 * dialog clears the manager's current task.
 */
package com.lenovo.leos.cloud.sync.row.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.onekey.holder.OnekeyTaskStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CloudBackupDialog extends OpDialog<String[]> {

    public CloudBackupDialog(Context context, int theme) {
        // 1: one-key backup
        this(context, theme, 1);
    }

    public CloudBackupDialog(Context context, int theme, int optType) {
        super(context, theme, optType);

        // The holder is read only after init, so it is the one just registered for this operation
        // type.
        TaskHoldersManager.init(getOperationType(), 5);
        holder = TaskHoldersManager.getCurrent();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // isTaskRunning in CloudSelectionActivity reads the manager's current task, which this
        // call clears on every dismissal.
        TaskHoldersManager.clearCurrentTask();
    }

    @Override
    public void setArguments(String[] message, boolean[] checked, List<AppInfo> selectedApps) {
        this.param = message;
        this.selectedApps = selectedApps;
        this.checked = checked;
    }

    @Override
    protected void initBodyView(Context context) {
        super.initBodyView(context);
        setTitle(R.string.main_backup_onekey);
        ((TextView) mBody.findViewById(R.id.handle_title)).setText(R.string.onekey_backuping);
    }

    @Override
    protected void startAction() {
        holder.startBackupTask(mContext, param, this);
    }

    @Override
    protected void setFinishTitle() {
        setTitle(R.string.photo_finish_title);
        ((Button) mBody.findViewById(R.id.button1)).setText(R.string.confirm);
    }

    @Override
    protected int getTaskId(Bundle bundle) {

        // Uses the same numbering as the selection positions. "sms" gives 1, and a missing or
        // unknown key gives -1.
        String identifier = bundle.getString("moduleKey");

        if ("contact".equals(identifier)) {
            return 0;
        } else if ("sms".equals(identifier)) {
            return 1;
        } else if ("calllog".equals(identifier)) {
            return 2;
        } else if ("app".equals(identifier)) {
            return 3;
        }

        return -1;
    }

    @Override
    protected List<TaskInfo> displayTaskList(Bundle endBundle) {
        OnekeyTaskStatus currentStatus = (OnekeyTaskStatus) holder.getCurrentStatus();
        Collection<Bundle> values = currentStatus.taskIdentifiersProgress.values();
        List<TaskInfo> displayTaskList = new ArrayList<TaskInfo>();
        for (Bundle bundle : values) {
            TaskInfo taskInfo = new TaskInfo();

            String identifier = bundle.getString("moduleKey");

            if ("contact".equals(identifier)) {
                taskInfo.taskType = 0;
            } else if ("sms".equals(identifier)) {
                taskInfo.taskType = 1;
            } else if ("calllog".equals(identifier)) {
                taskInfo.taskType = 2;
            } else if ("app".equals(identifier)) {
                taskInfo.taskType = 3;
            }

            taskInfo.message = bundle.getString("resultMessage");
            displayTaskList.add(taskInfo);
        }

        // The order of the progress map is not relied on; sorting by taskType gives contact, sms,
        // calllog, app in that order.
        Collections.sort(displayTaskList, new Comparator<TaskInfo>() {

            @Override
            public int compare(TaskInfo lhs, TaskInfo rhs) {
                return Integer.valueOf(lhs.taskType).compareTo(Integer.valueOf(rhs.taskType));
            }
        });

        return displayTaskList;
    }

    @Override
    protected Intent buildResultData(Bundle endBundle) {
        Intent resultData;
        OnekeyTaskStatus currentStatus = (OnekeyTaskStatus) holder.getCurrentStatus();
        // When there is no status yet, the result is an empty Intent rather than null.
        if (currentStatus == null) {
            resultData = new Intent();
        } else {
            Collection<Bundle> values = currentStatus.taskIdentifiersProgress.values();
            resultData = ResultIntentBuilder.build(values);
        }

        return resultData;
    }
}
