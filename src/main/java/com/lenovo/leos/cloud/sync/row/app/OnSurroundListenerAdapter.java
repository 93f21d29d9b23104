/*
 * No-op implementation of AsyncTaskExecuter.OnSurroundListener with Integer progress; subclasses
 * override only the callbacks they need.
 */
package com.lenovo.leos.cloud.sync.row.app;

public class OnSurroundListenerAdapter implements AsyncTaskExecuter.OnSurroundListener<Integer> {

	@Override
	public void before(Object pkg) {
	}

	@Override
	public void onProgressUpdate(Integer... progress) {
	}

	@Override
	public void after(Object pkg) {
	}

	@Override
	public void onCancelled(Object pkg) {
	}

	@Override
	public void onAbort() {
	}

}
