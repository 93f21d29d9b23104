/*
 * Plugs the SMS module into the generic task holder: it names the module "sms" with id 1, starts
 * backup and restore through the NetSmsManagerImpl singleton with the holder's progressListener,
 * and reports start, cancel and finish actions through ReaperUtil. The varargs follow one layout:
 * obj[0] is the activity's ProgressListener, obj[1] the per-conversation selection flags and
 * obj[2] the conversations they refer to.
 */
package com.lenovo.leos.cloud.sync.row.sms.task.taskholder;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.manager.impl.NetSmsManagerImpl;

import java.util.List;

public class SmsTaskHolder extends SimpleTaskHolder {
    @Override
    protected String getTaskModule() {
        return "sms";
    }

    @Override
    public int getTaskModuleId() {
        return 1;
    }

    @Override
    protected ProgressableTask onStartBackupTask(Context context,
                                                 Object... obj) {
        ProgressableTask progressTask;
        // Any extra argument switches to a selective backup, so such callers must pass both obj[1]
        // and obj[2]; with only the listener, no selection is handed to startBackup.
        if (obj.length > 1) {
            List<Boolean> selected = (List<Boolean>) obj[1];
            List<SmsConversation> source = (List<SmsConversation>) obj[2];
            progressTask = NetSmsManagerImpl.getInstance().startBackup(context,
                    progressListener, selected, source);
        } else {
            progressTask = NetSmsManagerImpl.getInstance().startBackup(context,
                    progressListener);
        }
        ReaperUtil.trackUserAction("smsBackupStart", "smsBackupSelect");
        return progressTask;
    }

    @Override
    protected ProgressableTask onStartRestoreTask(Context context,
                                                  Object... obj) {
        // Restore has no unselected form and always reads obj[1] and obj[2].
        List<Boolean> selected = (List<Boolean>) obj[1];
        List<SmsConversation> source = (List<SmsConversation>) obj[2];
        ProgressableTask progressTask = NetSmsManagerImpl.getInstance().startRestore(context, progressListener, selected, source);
        ReaperUtil.trackUserAction("smsRestoreStart", "smsRestoreSelect");
        return progressTask;
    }
    
    @Override
	protected ProgressListener getActivtiyListener(Object... obj) {
		return (ProgressListener)obj[0];
	}

	@Override
	protected void trackTaskCancelAction() {
		// taskType 1 is reported as a backup and any other value as a restore, here and in
		// trackTaskFinishAction.
		if (taskStatus.taskType==1) {
			ReaperUtil.trackUserAction("smsBackupCancel", "smsBackupSelect");
		}else {
			ReaperUtil.trackUserAction("smsRestoreCancel", "smsRestoreSelect");
		}
	}
	
	@Override
	protected void trackTaskFinishAction() {
		if (taskStatus.taskType==1) {
			ReaperUtil.trackUserAction("smsBackupFinish", "smsBackupSelect");
		}else {
			ReaperUtil.trackUserAction("smsRestoreFinish", "smsRestoreSelect");
		}		
	}

	@Override
	protected void reloadModuleData() {
        StatisticsInfoDataSource.getInstance(context).reloadSmsData();
	}

}
