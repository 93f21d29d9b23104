/*
 * Connects app data restore to the shared task holder. getAppContext lazily fetches the
 * AppRegainContext singleton. onStartRestoreTask reads regainContext, so getAppContext must have
 * run first. loadData asks the server which backups can be recovered and reports the result to a
 * Handler.
 */
package com.lenovo.leos.cloud.sync.row.app.data.task.holder;

import android.content.Context;
import android.os.Handler;

import com.lenovo.leos.cloud.sync.row.app.AppBackupService;
import com.lenovo.leos.cloud.sync.row.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.row.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.row.app.biz.AppRegainContext;
import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.data.task.biz.AppdataRegainTask;
import com.lenovo.leos.cloud.sync.row.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.row.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.row.app.http.result.RecoveryCheckResult;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;

import java.io.IOException;
import java.util.List;

public class AppdataRegainTaskHolder extends AppTaskHolder {
    
    private AppRegainContext regainContext;

    /**
     * The single listener attached to every restore task this holder starts.
     */
    private ProgressProxy proxy = new ProgressProxy();

    @Override
    public AppContext getAppContext() {
        if (regainContext == null) {
            regainContext = AppRegainContext.getInstance();
        }
        return regainContext;
    }
    
    @Override
    protected ProgressableTask onStartRestoreTask(Context context, Object... params) {
        List<ListItem> restoreList = getParams(params);
        // Moves the chosen items into the regaining state before the task that restores them is
        // built.
        regainContext.intoRegaining(restoreList);
        AppdataRegainTask task = new AppdataRegainTask(context, restoreList);
        // setProgressListener replaces any listener already on the task, leaving only the proxy.
        task.setProgressListener(proxy);
        return task;
    }

    @Override
    public AsyncTaskExecuter loadData(final Context context, final Handler handler) {
        AsyncTaskExecuter.AppExecute<RecoveryCheckResult> invoke = new AsyncTaskExecuter.AppExecute<RecoveryCheckResult>() {

            @Override
            protected RecoveryCheckResult newResult() {
                return new RecoveryCheckResult();
            }

            @Override
            protected RecoveryCheckResult exetuce(AppBackupService service) throws IOException, STAuthorizationException {
                // The rooted state of the device is sent with the recovery check.
                return service.recoveryCheck(RootUtils.isRooted());
            }

            @Override
            protected void onUnauthorized(HttpResult r) {
                // Message 401 tells the handler the check failed on authorization.
                handler.sendEmptyMessage(401);
            }

            @Override
            protected void onUpdateUI(Context context, com.lenovo.leos.cloud.sync.row.app.http.result.RecoveryCheckResult result) {

                // The inherited handling runs before the result is checked.
                super.onUpdateUI(context, result);
                
                
                // Success is judged by HttpResult.isSuccessful rather than by a raw code, so every
                // failure, whatever its code, becomes message 1.
                if (HttpResult.isSuccessful(result)) {
                	List<AppInfo> baklist = result.getBaklist();

                    getRegainContext().updateRecoveryCheck(context, baklist);
                    getRegainContext().updateRecoveryCheck(context, baklist);
                    handler.sendEmptyMessage(0);
                }else{
                	handler.sendEmptyMessage(1);
                }
                
            }

            @Override
            public void cancel() {

            }

        };
        return AsyncTaskExecuter.execute(context, invoke);
    }

}
