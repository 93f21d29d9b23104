/*
 * Loads app icons per package with newest requests first. A static stack collects requests, and
 * one "IconCacheCaller" thread pops them and hands each to AsyncTaskExecuter. A two-permit
 * semaphore limits loads in flight to two. Each task reads the icon through NewIconCache,
 * downloads it through the service if absent, then rereads it. Its finally block clears its name
 * from the in-progress list and returns its permit. onUpdateUI stores the bitmap and either sets
 * it on the item and posts message 256, sets it on a matching ImageView, or posts the app's index
 * for a ListView. A request for a package already queued or loading is dropped.
 */
package com.lenovo.leos.cloud.sync.row.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.row.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.app.utils.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Semaphore;

public abstract class IconDownloadManager {

	/**
	 * A Stack pops last-in first, so the most recently requested icon is loaded before older ones.
	 */
	private static Stack<DownloadExecute<? extends View>> waitExecutors = new Stack<DownloadExecute<? extends View>>();

	/**
	 * Names handed to the executor and not yet finished; addExecutor rejects requests for these.
	 */
	private static List<String> downloading = Collections.synchronizedList(Lists.<String> newList());
	/**
	 * Two permits: the worker takes one per task, and the task returns it in exetuce's finally.
	 */
	private static Semaphore semaphore = new Semaphore(2);
	private static Thread thread;
	/**
	 * Set true by each new worker and false by clean; the worker loops while it is true.
	 */
	private static boolean started = false;

	public static void clean() {
		started = false;
		// Interrupting unblocks a worker waiting in acquire so it can see started is false.
		Thread worker = thread;
		if (worker != null) {
			worker.interrupt();
		}
		downloading.clear();
		waitExecutors.clear();
	}

	/**
	 * Request for a list item with no view; the item is cast to CloudAppInfo, and the result
	 * returns as message 256 carrying the item.
	 */
	public static void addExecutor(Context context, ListItem item, Handler handler) {
		CloudAppInfo cloud = (CloudAppInfo) item;

		String packageName = cloud.getPackageName();

		DownloadExecute<View> excuter = new DownloadExecute<View>(context, item, null, handler);
		// contains uses DownloadExecute.equals, so any queued request for the same package counts
		// as a match.
		if (!waitExecutors.contains(excuter) && !downloading.contains(packageName)) {

			keep(15);

			waitExecutors.push(excuter);
			runIt();
		}
	}

	private static void keep(int max) {
		try {
			for (int i = 15; i < waitExecutors.size(); i++) {
				waitExecutors.remove(i);
			}
		} catch (Exception e) {
		}
	}

	public static synchronized void addExecutor(Context context, CloudAppInfo app, View view, Handler handler) {
		// With no context, the view's application context is used, so the view must then be
		// non-null; tasks keep only application contexts.
		if (context == null) {
			context = view.getContext().getApplicationContext();
		} else {
			context = context.getApplicationContext();
		}

		if (context == null) {
			return;
		}

		String packageName = app.getPackageName();

		DownloadExecute<View> excuter = new DownloadExecute<View>(context, app, view, handler);
		if (!waitExecutors.contains(excuter) && !downloading.contains(packageName)) {

			keep(15);

			waitExecutors.push(excuter);
			runIt();
		}
	}

	/**
	 * Starts a worker only when work is queued and no live worker exists.
	 */
	static synchronized void runIt() {
		if (waitExecutors.size() > 0) {
			if (thread == null) {
				thread = new InvokeThread();
				thread.start();
			} else {
				if (thread.getState() == Thread.State.TERMINATED) {
					thread = new InvokeThread();
					thread.start();
				}
			}
		}
	}

	static class InvokeThread extends Thread {

		public InvokeThread() {
			super("IconCacheCaller");
		}

		@Override
		public void run() {
			started = true;

			while (started) {
				try {
					while (!waitExecutors.isEmpty()) {
						// Blocks until fewer than two tasks are running.
						semaphore.acquire();
						// Rechecked after the wait because the stack may have been emptied
						// meanwhile, for example by clean; the unused permit is returned.
						if (!waitExecutors.isEmpty()) {
							DownloadExecute<?> pop = waitExecutors.pop();
							if (pop == null) {
								semaphore.release();
								continue;
							}
							// Recorded before executing, so a repeat request during the load is
							// rejected.
							downloading.add(pop.name);

							AsyncTaskExecuter.execute(pop.ctx, pop);
						} else {
							semaphore.release();
							break;
						}
					}
					// Idle wait of 300 ms before checking the stack again, until clean sets
					// started to false.
					sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	static class DownloadExecute<T> extends AsyncTaskExecuter.HttpExecute<Bitmap> {
		private Context ctx;
		private T view;
		private CloudAppInfo app;
		private Handler handler;

		private String name;

		private ListItem item;

		@Override
		public int hashCode() {
			// Only the package name feeds hashCode and equals, so two requests for one package are
			// equal whatever their view or handler.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// A String is compared with the package name, so a name also matches.
			if (obj instanceof String) {
				return TextUtils.equals(name, String.valueOf(obj));
			}
			if (getClass() != obj.getClass())
				return false;
			DownloadExecute<?> other = (DownloadExecute<?>) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}

		public DownloadExecute(Context applicationContext, CloudAppInfo app, T view, Handler handler) {
			this.app = app;
			this.view = view;
			this.ctx = applicationContext;
			this.handler = handler;
			this.name = app.getPackageName();
		}

		/**
		 * The object argument is dropped and the view stays null, which selects the message-256
		 * branch in onUpdateUI.
		 */
		public DownloadExecute(Context context, ListItem item, Object object, Handler handler) {
			this(context, (CloudAppInfo) item, null, handler);
			this.item = item;
		}

		/**
		 * A bitmap read from disk is also put in the memory cache.
		 */
		private Bitmap loadFromLocalDb(Context context, String name) {
			Bitmap bmp = NewIconCache.readFile(context, name);
			if (bmp != null) {
				NewIconCache.put(context, name, bmp);
			}
			return bmp;
		}

		@Override
		protected Bitmap exetuce(AppBackupService service) throws IOException {
			Bitmap bmp;
			try {
				// Load from local cache.
				bmp = loadFromLocalDb(ctx, name);

				if (bmp == null) {
					long start = System.currentTimeMillis();

					// After a download, the bitmap is reread through loadFromLocalDb rather than
					// decoded from the returned file.
					File file = service.downloadIcon(name, app.getIconUrl());

					if (file != null && file.exists()) {
						bmp = loadFromLocalDb(ctx, name);
					}

					Log.d("AsyncLoadIcon", "Async load icon from " + app.getIconUrl() + " -> "
							+ (System.currentTimeMillis() - start));
				}
			} finally {
				// Runs on success and on IOException alike, so the name is cleared and the permit
				// returned.
				downloading.remove(name);
				
				semaphore.release();
			}

			return bmp;
		}

		void notifyDataChanged(ListView listView) {
			try {
				if (handler != null) {
					Message msg = handler.obtainMessage(app.getIndex(), listView);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onUpdateUI(Context applicationContext, Bitmap bmp) {
			try {

				if (bmp != null) {

					NewIconCache.put(applicationContext, app.getPackageName(), bmp);

					// Only the ListItem constructor sets item, so this branch expects that kind of
					// request.
					if (view == null && handler != null) {
						((CloudAppInfo) item).setIcon(new BitmapDrawable(bmp));

						Message message = handler.obtainMessage(256, item);
						if (message != null) {
							message.sendToTarget();
						}
					} else {
						// The tag check skips an ImageView now showing a different app's icon URL.
						if (view instanceof ImageView && app.getIconUrl().equals(((ImageView) view).getTag())) {
							((ImageView) view).setImageBitmap(bmp);
						}
						if (view instanceof ListView) {
							// Notify to update
							notifyDataChanged((ListView) view);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void cancel() {
		}
	}
}
