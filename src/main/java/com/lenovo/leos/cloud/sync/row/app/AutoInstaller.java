/*
 * Queues package files by package name and walks them one at a time on a background thread named
 * "InstallWatcher", gated by a one-permit semaphore. The worker takes the permit before each
 * entry. It goes on when onInstalled reports the current package, when the entry's file is
 * skipped, or when the 30-second wait runs out. update feeds onInstalled from an Observable whose
 * data is a two-element String array. destroy sets a stop flag and releases the permit so a
 * waiting worker can exit. addPackage starts a new worker whenever none is alive.
 */
package com.lenovo.leos.cloud.sync.row.app;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AutoInstaller implements Runnable, Observer {

	/**
	 * One permit, so while one package is pending, the next entry waits for onInstalled, a skip,
	 * or the 30-second timeout.
	 */
	private Semaphore semaphore = new Semaphore(1);

	/**
	 * Concurrent map because addPackage inserts while run iterates its key set and removes
	 * entries.
	 */
	private Map<String, File> waitInstalls = new ConcurrentHashMap<String, File>();

	private Activity mContext;
	private boolean stopInstall = false;

	private Thread thread;

	public AutoInstaller(Activity mContext) {
		super();
		init(mContext);
	}

	private void init(Activity context) {
		this.mContext = context;
	}

	public synchronized void destroy() {
		try {
			if (thread != null && thread.getState() != Thread.State.TERMINATED) {
				// Only set while a worker is alive; the worker checks it at the loop top and after
				// each wait.
				stopInstall = true;
			}
			semaphore.release();
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	private int times = 0;

	@Override
	public void update(Observable observable, Object data) {
		String[] pkg;
		// The data must be a String[] of length 2, since another type throws ClassCastException;
		// index 1 is taken as the package name.
		if (data != null && (pkg = (String[]) data) != null && pkg.length == 2) {
			onInstalled(pkg[1]);
		}
	}

	public void addPackage(final String packageName, final String appPath) {
		addPackage(packageName, new File(appPath));
	}

	public synchronized void addPackage(final String packageName,
			final File appFile) {
		// A repeated package name keeps the file from its first request.
		if (!waitInstalls.containsKey(packageName)) {
			waitInstalls.put(packageName, appFile);
		}
		if (waitInstalls.size() > 0) {
			final String threadName = "InstallWatcher";
			if (thread == null) {
				thread = new Thread(this, threadName);
				thread.start();
			} else {
				Thread.State state = thread.getState();
				if (state == Thread.State.TERMINATED) {
					thread = new Thread(this, threadName);
					thread.start();
				} else {
					Log.d(thread.getName(), "state: " + state.name());
				}
			}
		}
	}

	public void onInstalled(String packageName) {
		// TextUtils.equals tolerates null, so a report for a package that is not current changes
		// nothing and returns no permit.
		if (TextUtils.equals(installing, packageName)) {
			installing = null;
			installFile = null;
			semaphore.release();
		}
	}

	private String installing;
	private File installFile;

	@Override
	public void run() {
		while (true) {
			synchronized (this) {
				if (stopInstall || waitInstalls.isEmpty()) {
					// Clear the field only if it still points to this worker, so a newer worker
					// started by addPackage is not forgotten.
					if (thread == Thread.currentThread()) {
						thread = null;
					}
					return;
				}
			}
			Set<String> keys = waitInstalls.keySet();
			for (String key : keys) {
				try {

					// acquire once more and if it can't get semaphore in 30
					// seconds.
					// consider that current install request is ignored.
					semaphore.tryAcquire(30, TimeUnit.SECONDS);
					if (stopInstall) {
						return;
					}
					// A non-null installFile means no onInstalled arrived for the previous entry,
					// so the wait ended by timeout.
					if (installFile != null) {
						Log.w("AutoInstaller", "Install time out: "
								+ installing);
					}
					installing = key;
					installFile = waitInstalls.remove(key);

					// times grows on the UI thread after each valid entry, so from then on every
					// entry is delayed one second.
					if (times > 0) {
						Thread.sleep(1000);
					}
					// Return the permit at once for a missing or non-regular file, so the next
					// entry does not wait 30 seconds.
					if (installFile == null || !installFile.exists()
							|| installFile.isFile() == false) {
						semaphore.release();
						continue;
					}
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							times += 1;
						}
					});
				} catch (InterruptedException ignored) {
					ignored.printStackTrace();
					semaphore.release();
				}
			}
		}
	}

}
