/*
 * Serves the restore side of the app task holders. It lazily binds the shared AppRegainContext and
 * builds the restore task for the chosen mode. loadData asks BackupUtils to delete data files,
 * makes sure busybox is in place, and then requests a recovery check that carries the device's
 * root state. The app and app-data lists from that check are stored in the regain context before
 * the handler is signalled. Restore tasks report through the holder's ProgressProxy, so their
 * progress and finish reach the regain context as well as the page listener.
 */
package com.lenovo.leos.cloud.sync.row.app.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.app.AppBackupService;
import com.lenovo.leos.cloud.sync.row.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.row.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.row.app.biz.AppRegainContext;
import com.lenovo.leos.cloud.sync.row.app.biz.AppRegainTask;
import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.data.task.biz.AppdataRegainTask;
import com.lenovo.leos.cloud.sync.row.app.data.util.BackupUtils;
import com.lenovo.leos.cloud.sync.row.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.row.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.row.app.http.result.RecoveryCheckResult;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;

import java.io.IOException;
import java.util.List;

public class AppRegainTaskHolder extends AppTaskHolder {

	/**
	 * Created along with the holder, so every task built here shares this one proxy.
	 */
	private ProgressProxy proxy = new ProgressProxy();
	private AppRegainContext regainContext;

	@Override
	public AppContext getAppContext() {
		// Fetched on first use only; later calls return the cached singleton.
		if (regainContext == null) {
			regainContext = AppRegainContext.getInstance();
		}
		return regainContext;
	}
	@Override
    protected ProgressableTask onStartRestoreTask(Context context, Object... objects) {
        List<ListItem> restoreList = getParams(objects);
        // Uses the field set by getAppContext, and marks the chosen items as regaining before the
        // task object exists.
        regainContext.intoRegaining(restoreList);
        String taskMod = getTaskModle(objects);
        ProgressableTask task;
        // A null or empty mode (as with fewer than three start arguments) or APP_REGAIN_MOD picks
        // the app restore task. Any other string, such as APP_DATA_REGAIN_MOD passed as the third
        // argument, picks the app-data task.
        if (TextUtils.isEmpty(taskMod) || APP_REGAIN_MOD.equals(taskMod)) {
            task = new AppRegainTask(context, restoreList);
        } else {
            task = new AppdataRegainTask(context, restoreList);
        }
        task.setProgressListener(proxy);
        return task;
    }

	@Override
	public AsyncTaskExecuter loadData(final Context context,
			final Handler handler) {
		AsyncTaskExecuter.AppExecute<RecoveryCheckResult> invoke = new AsyncTaskExecuter.AppExecute<RecoveryCheckResult>() {

			@Override
			protected RecoveryCheckResult newResult() {
				return new RecoveryCheckResult();
			}

			@Override
			protected RecoveryCheckResult exetuce(AppBackupService service)
					throws IOException, STAuthorizationException {
				BackupUtils backupUtils = new BackupUtils(context);
				backupUtils.deleteDataFile(null);  // delete all data file
				checkIfBusyboxExists(context); 
				return service.recoveryCheck(RootUtils.isRooted());
			}

			@Override
			protected void onUnauthorized(HttpResult result) {
				handler.sendEmptyMessage(401);
			}

			@Override
			protected void onUpdateUI(Context ctx, RecoveryCheckResult result) {
				super.onUpdateUI(ctx, result);
				// The regain context is updated before message 0 is sent, so the handler reads the
				// fresh lists. A failed result sends 1, and an unauthorized response sends 401
				// from onUnauthorized.
				if(HttpResult.isSuccessful(result)){
					List<AppInfo> baklist = result.getBaklist();
					getRegainContext().updateRecoveryCheck(ctx,baklist);
					List<AppInfo> dataBaklist = result.getDataBaklist(); // for app data
					getRegainContext().updateDataRecoveryCheck(ctx, dataBaklist);
					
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
