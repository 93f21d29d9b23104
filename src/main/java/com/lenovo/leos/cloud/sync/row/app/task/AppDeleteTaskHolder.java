/*
 * Runs the cloud-backup deletion side of the app screen. Its "restore" hook actually starts a
 * DeleteTaskAdapter, which calls one of two removal endpoints depending on the task mode. The
 * selected items are marked in the regain context before the task starts. loadData fetches the
 * recovery check and refreshes both the app list and the app-data list in that context before
 * signalling the screen.
 */
package com.lenovo.leos.cloud.sync.row.app.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.app.AppBackupService;
import com.lenovo.leos.cloud.sync.row.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.row.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.row.app.biz.AppRegainContext;
import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.row.app.http.result.RecoveryCheckResult;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;

import java.io.IOException;
import java.util.List;

public class AppDeleteTaskHolder extends AppTaskHolder{
    /**
     * One progress listener is shared by every delete task this holder starts.
     */
    private ProgressProxy proxy = new ProgressProxy();
    private AppRegainContext regainContext;
    @Override
    protected ProgressableTask onStartRestoreTask(Context context,  Object... params) {
        List<ListItem> restoreList = getParams(params);
        // Reads the field directly, so getAppContext must have set regainContext before a task is
        // started.
        regainContext.intoRegaining(restoreList);
        String url;
        String taskMod=getTaskModle(params);
        // Only "APP_DATA_BACKUP_MOD" targets the data-link endpoint. An empty or any other mode
        // removes app links.
        if(!TextUtils.isEmpty(taskMod)&&"APP_DATA_BACKUP_MOD".equals(taskMod)){
            url = "v3/removedatalink";
        }else{
            url = "v3/removelink";
        }
        // The item list is shared with the regain context marked just above, not copied.
        ProgressableTask task = new DeleteTaskAdapter(context, url, restoreList);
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
             protected RecoveryCheckResult exetuce(AppBackupService backupService) throws IOException, STAuthorizationException {
                return backupService.recoveryCheck(true);
            }

            @Override
            protected void onUnauthorized(HttpResult result) {
                // 401 tells the screen the session is not authorized.
                handler.sendEmptyMessage(401);
            }

            @Override
            protected void onUpdateUI(Context context, RecoveryCheckResult result) {
                // The base handling runs before this holder's own updates.
                super.onUpdateUI(context, result);
                // On success both lists are refreshed before message 0 is sent. Any failure sends
                // 1 and leaves the context as it was.
                if (HttpResult.isSuccessful(result)) {
                    List<AppInfo> baklist = result.getBaklist();
                    getRegainContext().updateRecoveryCheck(context, baklist, true);
                    
                    List<AppInfo> dataBaklist = result.getDataBaklist();
                    getRegainContext().updateDataRecoveryCheck(context, dataBaklist);
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void cancel() {
                
            }
        };
        return AsyncTaskExecuter.execute(context, invoke);
    }

    @Override
    public AppContext getAppContext() {
        if (regainContext == null) {
            // Fetched lazily, then cached for the field reads in onStartRestoreTask and
            // getRegainContext.
            regainContext = AppRegainContext.getInstance();
        }
        return regainContext;
    }
    
    
}
