/*
 * Uploads the data of each selected app, plus the app package when it is not already on the
 * server, and reports per-item progress through a listener. For each item, proccess clears the old
 * local data file, checks storage space, builds an executor with factoryCreate, runs it, and marks
 * the list item as done or failed. Authorization and space failures are thrown as exceptions. The
 * running executor is kept in a volatile field so that cancel() on another thread can stop it.
 */
package com.lenovo.leos.cloud.sync.row.app.data.task.biz;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.app.AppBackupService;
import com.lenovo.leos.cloud.sync.row.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.row.app.OnSurroundListenerAdapter;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.OperateStatus;
import com.lenovo.leos.cloud.sync.row.app.content.Status;
import com.lenovo.leos.cloud.sync.row.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.util.ExternalStorage;

import java.util.List;

@SuppressWarnings("rawtypes")
public class AppdataBackupTask extends AppdataTaskAbs<ListItem> {

    @SuppressWarnings({ "unchecked" })
    @Override
    public boolean proccess(ListItem param, String itemId, int index) throws Exception {
    	if(isCancelled())
            throw new HttpCancelException();
    	AppBackupService.getInstance(getContext()).deleteDataFile(param.getPackageName());
        long maxSize = param.getAppDataSize();
		long availableSize = ExternalStorage.getAvailableSize();
		// Equal sizes also fail, because space must be strictly larger than the app data size; for
		// example, 500 available for 500 of data throws.
		if(availableSize <= maxSize){
		    throw new AsyncTaskExecuter.NoneEnoughException();
		}
        // Stored in the field before it runs so that cancel() can reach the executor in progress.
        execute = (AsyncTaskExecuter.AppUploadExecute) factoryCreate(param);
        if(isCancelled())
            throw new HttpCancelException();
        HttpResult result = execute.execute(getContext());
        boolean successful = HttpResult.isSuccessful(result); 
        if (successful) {
            AppLayoutUtils.setProgressing(param, OperateStatus.DONE);
        } else {
            // Results 401 and 2 are turned into exceptions after marking the item; any other
            // failure only marks this item as an error and returns false.
            if(result.getResult() == 401){
                AppLayoutUtils.setProgressing(param, OperateStatus.ERROR);
                throw new STAuthorizationException();
            }
            if(result.getResult() == 2){
                AppLayoutUtils.setProgressing(param, OperateStatus.ERROR);
                throw new AsyncTaskExecuter.NoneEnoughException();
            }
            AppLayoutUtils.setProgressing(param, OperateStatus.ERROR);
        }
        return successful;
    }
    
    private volatile AsyncTaskExecuter.AppUploadExecute execute;

    @Override
    public void cancel() {
        super.cancel();
        // Copied to a local first because the field can change between the null check and the
        // call.
        AsyncTaskExecuter.AppUploadExecute current = execute;
        if(current != null){
            current.cancel();
        }
    }

    public AppdataBackupTask(Context context, List<ListItem> args) {
        super(context, args);
    }

    @Override
    public String getItemId(ListItem param) {
        return param.getPackageName();
    }
    
    protected AsyncTaskExecuter.NetworkExecute<?, Integer> factoryCreate(ListItem item){
        LocalAppInfo app = (LocalAppInfo) item;
        AsyncTaskExecuter.AppUploadExecute currExecute = null;
        // Apps already on the server (EXISTS or BACKUPED) get a link executor instead of a full
        // upload; getTransferSize uses the same test to size the transfer.
        if (app.getStatus() == Status.EXISTS || app.getStatus() == Status.BACKUPED) {
            currExecute = new AsyncTaskExecuter.AppLinkExecute(app,true);
        } else {
            currExecute = new AsyncTaskExecuter.AppUploadExecute(app,true);
        }
        currExecute.setListener(new SurroundListenerAdapter(item));
        return currExecute;
    }

    @Override
    public long getTransferSize(ListItem param) {
        LocalAppInfo app = (LocalAppInfo) param;
        long allSize = 0;
        if (app.getStatus() == Status.EXISTS || app.getStatus() == Status.BACKUPED) {
            allSize = app.getAppDataSize();
        } else {
            // For example, a 20 MB package with 5 MB of data transfers 25 MB, while an app already
            // stored on the server transfers only the 5 MB.
            allSize = param.getSize() + app.getAppDataSize();
        }
        return allSize;
    }

    @Override
    public boolean isRealFlow(ListItem param) {
        return true;
    }

    @Override
    public Object getItemOperate(ListItem param) {
        return param.getOperateStatus().value;
    }

    protected class SurroundListenerAdapter extends OnSurroundListenerAdapter {

        /**
         * Slot 0 carries the current percent and slots 1 and 2 the fixed range 0 to 100; slot 0
         * holds -1 until the first update.
         */
        private int[] factor = {-1, 0, 100};
        private ListItem item;

        public SurroundListenerAdapter(ListItem item){
            this.item = item;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // The percent is the rounded ratio of values[0] to values[1]; for example, 300 and
            // 1200 give 25, and any result above 100 is capped at 100.
            long percent = (long) Math.round(((double) values[0] / values[1]) * 100);
            factor[0] = Math.min(100, (int) percent);
            item.progress = factor[0];
            item.max = 100;
            Bundle bundle = AppdataBackupTask.this.buildBundle("item_id", AppdataBackupTask.this.getItemId(item));
            AppdataBackupTask.this.dispatch(2, 1000,
                    factor, bundle);
        }

    }

}
