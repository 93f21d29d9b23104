/*
 * Backs up a list of app items one at a time through the AppTaskAbs base, which calls proccess for
 * each item. For each item, factoryCreate builds an upload or link executor whose listener turns
 * byte progress into a percentage and dispatches it keyed by package name. proccess runs the
 * executor, marks the item DONE or ERROR, and maps failed HTTP results to specific exceptions.
 * cancel stops both the base task and the executor currently running.
 */
package com.lenovo.leos.cloud.sync.row.app.biz;

import android.content.Context;
import android.os.Bundle;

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

import java.io.IOException;
import java.util.List;

public class AppBackupTask extends AppTaskAbs<ListItem> {

	/**
	 * Written by proccess on the worker thread and read by cancel from another thread, hence
	 * volatile.
	 */
	private volatile AsyncTaskExecuter.AppUploadExecute execute;

	protected class SurroundListenerAdapter extends OnSurroundListenerAdapter {

		/**
		 * Slot 0 carries the latest percentage, starting at -1 before any update; the other two
		 * slots stay 0 and 100.
		 */
		private int[] factor = { -1, 0, 100 };
		
		private ListItem item;

		public SurroundListenerAdapter(ListItem item) {
			this.item = item;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			// Converts done/total to a rounded percentage capped at 100; for example, 512 of 2048
			// gives 0.25 * 100 = 25.
			long percent = Math.round((double) progress[0] / (double) progress[1] * 100);
			int p = (int) percent;
			factor[0] = Math.min(100, p);

			item.progress = factor[0];
			item.max = 100;
			
			// The bundle identifies the item by package name, the same id getItemId returns.
			Bundle bundle = buildBundle("item_id", getItemId(item));
			dispatch(2, 1000, factor, bundle);
		}

	}

	public AppBackupTask(Context context, List<ListItem> list) {
		super(context, list);
	}

	@Override
	public boolean proccess(ListItem task, String itemId, int index) throws Exception {
		// Cancellation is checked both before and after building the executor, so a cancel during
		// creation stops the item before the network call.
		if (isCancelled()) {
			throw new HttpCancelException();
		}
		
		execute = (AsyncTaskExecuter.AppUploadExecute) factoryCreate(task);
		if (isCancelled()) {
			throw new HttpCancelException();
		}
		HttpResult result = execute.execute(getContext());
		// Failures set ERROR first and then throw. Result 401 raises STAuthorizationException,
		// result 2 raises NoneEnoughException, and any other failure raises IOException.
		boolean success = HttpResult.isSuccessful(result);
		if(success){
			AppLayoutUtils.setProgressing(task, OperateStatus.DONE);
			return success;
		}else if(result.getResult() == 401){
			AppLayoutUtils.setProgressing(task, OperateStatus.ERROR);
			throw new STAuthorizationException();
		}else if(result.getResult() == 2){
			AppLayoutUtils.setProgressing(task, OperateStatus.ERROR);
			throw new AsyncTaskExecuter.NoneEnoughException();
		}else{
			AppLayoutUtils.setProgressing(task, OperateStatus.ERROR);
			throw new IOException();
		}
	}

	@Override
	public void cancel() {
		// The base task is cancelled first, then the running transfer is stopped.
		super.cancel();
		// Reads the volatile field once, so the null check and the cancel call use the same
		// executor.
		AsyncTaskExecuter.AppUploadExecute current = execute;
		if (current != null) {
			current.cancel();
		}
	}

	@Override
	public String getItemId(ListItem item) {
		return item.getPackageName();
	}

	protected AsyncTaskExecuter.NetworkExecute<?, Integer> factoryCreate(ListItem item) {
		AsyncTaskExecuter.AppUploadExecute element = null;
		LocalAppInfo info = (LocalAppInfo) item;
		
		// Apps whose status is EXISTS get the link executor; every other status gets a full
		// upload.
		if(info.getStatus() == Status.EXISTS){
			element = new AsyncTaskExecuter.AppLinkExecute(info);
		}else{
			element = new AsyncTaskExecuter.AppUploadExecute(info);
		}
		element.setListener(new SurroundListenerAdapter(item));
		
		return element;
	}

	@Override
	public long getTransferSize(ListItem task) {
		return task.getSize();
	}

	@Override
	public boolean isRealFlow(ListItem task) {
		LocalAppInfo ai = (LocalAppInfo) task;
		Status status = ai.getStatus();
		boolean eq = status.equals(Status.NOT_EXISTS);
		return eq;
	}

	@Override
	public Object getItemOperate(ListItem task) {
		return task.getOperateStatus().value;
	}

}
