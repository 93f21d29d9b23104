/*
 * Connects app data backup to the shared task holder. getAppContext lazily fetches the
 * AppBackupContext singleton and stores it in backupContext. onStartBackupTask reads that field,
 * so getAppContext must have run first. loadData sends a server backup check and turns its result
 * into Handler message codes.
 */
package com.lenovo.leos.cloud.sync.row.app.data.task.holder;

import android.content.Context;
import android.os.Handler;

import com.lenovo.leos.cloud.sync.row.app.AppBackupService;
import com.lenovo.leos.cloud.sync.row.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.row.app.biz.AppBackupContext;
import com.lenovo.leos.cloud.sync.row.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.row.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.row.app.data.task.biz.AppdataBackupTask;
import com.lenovo.leos.cloud.sync.row.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.row.app.http.result.BackupCheckResult;
import com.lenovo.leos.cloud.sync.row.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;

import java.io.IOException;
import java.util.List;

public class AppdataBackupTaskHolder extends AppTaskHolder {

    private AppBackupContext backupContext;

    /**
     * The single listener attached to every task this holder starts.
     */
    private ProgressProxy proxy = new ProgressProxy();

    @Override
    public AppContext getAppContext(){
        if (backupContext == null) {
            backupContext = AppBackupContext.getInstance();
        }
        return backupContext;
    }
    
    @Override
    protected ProgressableTask onStartBackupTask(Context context, Object... params) {
        List<ListItem> backupList = getParams(params);
        // Marks the chosen items in the backup context before the task that processes them is
        // built.
        backupContext.setSpecialState(backupList);
        AppdataBackupTask task = new AppdataBackupTask(context, backupList);
        // setProgressListener replaces any listener already on the new task, leaving only the
        // proxy.
        task.setProgressListener(proxy);
        return task;
    }

    @Override
    public AsyncTaskExecuter loadData(final Context context, final Handler handler) {
        AsyncTaskExecuter.AppExecute<BackupCheckResult> invoke = new AsyncTaskExecuter.AppExecute<BackupCheckResult>() {

            @Override
            protected BackupCheckResult newResult() {
                return new BackupCheckResult();
            }

            @Override
            protected BackupCheckResult exetuce(AppBackupService service) throws IOException, STAuthorizationException {
                // The rooted state of the device is sent with the check request.
                return service.backupCheck(RootUtils.isRooted());
            }

            @Override
            protected void onUnauthorized(HttpResult r) {
                // Message 401 tells the handler the check failed on authorization.
                handler.sendEmptyMessage(401);
            }

            @Override
            protected void onUpdateUI(Context context, com.lenovo.leos.cloud.sync.row.app.http.result.BackupCheckResult result) {

                
            	// A null result sends no message at all.
            	if(result != null){
            		int code = result.getResult();
            	       switch (code) {
            	            case 0:
            	                List<BackupStatus> s = result.getAppstatus();
            	                // The context is updated with the per-app statuses before message
            	                // 0 is sent, so the handler sees the new data.
            	                getBackupContext().updateBackupCheckup(context, s);

            	                handler.sendEmptyMessage(0);
            	                break;
            	            case 500:
            	                // Code 500 is passed through unchanged, while any other nonzero
            	                // code becomes message 1.
            	                handler.sendEmptyMessage(code);
            	                break;
            	            default:
            	                handler.sendEmptyMessage(1);
            	                break;
            	        }
            	}
                
            }

            @Override
            public void cancel() {

            }

        };
        return AsyncTaskExecuter.execute(context, invoke);
    }

}
