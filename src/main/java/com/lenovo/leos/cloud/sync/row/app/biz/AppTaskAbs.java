/*
 * Runs a list of items one at a time: subclasses supply the per-item work, and start reports
 * progress to listeners before and after each item. The loop stops at the first exception or at
 * cancel, then sends a finish Bundle with counts, byte totals and a result code. dispatch delivers
 * every callback on the UI thread, calling listeners directly when already there and posting
 * otherwise. cancel only sets a flag that is read between items, so a subclass must check
 * isCancelled or abort its own work to stop sooner.
 */
package com.lenovo.leos.cloud.sync.row.app.biz;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.row.app.utils.UI;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AppTaskAbs<Param> implements ProgressableTask {

	public static final int METHOD_ON_PROGRESS = 1;
	public static final int METHOD_ON_TRANSFER_PROGRESS = 2;
	public static final int METHOD_ON_FINISH = 3;

	public static final String KEY_ITEM_ID = "item_id";
	public static final String KEY_ITEM_STATUS = "item_status";
	public static final String KEY_ITEM_OPERATE = "item_operate";
	public static final String KEY_ITEM_RESULT = "item_result";
	public static final String KEY_ITEM_RESTORED_TIME = "item_restored_time";

	private int progressStatus;
	/**
	 * A HashSet, so a listener added twice is notified only once per event.
	 */
	private Set<ProgressListener> listeners = new HashSet<ProgressListener>();
	private List<Param> mArgs;
	private Context mContext;
	private int result = 0;

	/**
	 * Volatile so a cancel from another thread is seen by the loop in start.
	 */
	private volatile boolean cancelled = false;
	protected int successCount = 0;
	protected int failedCount = 0;
	protected int currentCount = 0;
	private long realFlow = 0;
	private long flow = 0;
	private Thread taskThread = null;

	public AppTaskAbs(Context context, List<Param> args) {
		mContext = context;
		mArgs = args;
	}

	public List<Param> getArgs() {
		return mArgs;
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setProgressListener(ProgressListener progressListener) {
		// 先清空，后添加
		listeners.clear();
		listeners.add(progressListener);
	}

	@Override
	public void addProgressListener(ProgressListener progressListener) {
		listeners.add(progressListener);

	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		return "";
	}

	@Override
	public void cancel() {
		cancelled = true;
		// Result 1 marks a cancel; start also reports 1 in its finish bundle whenever this flag is
		// set.
		result = 1;
	}

	@Override
	public int getProgressStatus() {
		return progressStatus;
	}

	@Override
	public int getResult() {
		return result;
	}

	protected void setProgressStatus(int status) {
		progressStatus = status;
	}

	protected void setResult(int res) {
		result = res;
	}

	protected final void dispatch(int method, int status) {
		// The default factor is {-1, 0, 100}, the same one start uses for its finish call.
		dispatch(method, status, new int[] { -1, 0, 100 });
	}

	protected final void dispatch(int method, int status, int[] factor) {
		dispatch(method, status, factor, Bundle.EMPTY);
	}

	protected final void dispatch(final int method, final int status,
			final int[] factor, final Bundle in) {
		final Bundle bundle = in == null ? Bundle.EMPTY : in;
		if (UI.inMainThread()) {
			for (ProgressListener progressListener : listeners) {
				if (progressListener != null) {
					try {
						switch (method) {
						case METHOD_ON_PROGRESS:
							progressListener.onProgress(status, factor, bundle);
							break;
						case METHOD_ON_TRANSFER_PROGRESS:
							progressListener.onTransferProgress(status, factor,
									bundle);
							break;
						case METHOD_ON_FINISH:
							progressListener.onFinish(bundle);
						default:
							break;
						}
					} catch (Exception e) {
						// A listener that throws is logged, and the remaining listeners still get
						// the call.
						e.printStackTrace();
					}
				}
			}
		} else {
			// The posted Runnable walks the listener set when it runs on the UI thread, not when
			// it is posted.
			ThreadUtil.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					for (ProgressListener progressListener : listeners) {
						if (progressListener != null) {
							try {
								switch (method) {
								case METHOD_ON_PROGRESS:
									progressListener.onProgress(status, factor,
											bundle);
									break;
								case METHOD_ON_TRANSFER_PROGRESS:
									progressListener.onTransferProgress(status,
											factor, bundle);
									break;
								case METHOD_ON_FINISH:
									progressListener.onFinish(bundle);
								default:
									break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * 由键值对交替排列的参数构造 Bundle
	 */
	protected final Bundle buildBundle(Object... bundleObj) {
		// Arguments must alternate a String key and a value; an odd count throws
		// ArrayIndexOutOfBoundsException. With no arguments the shared Bundle.EMPTY is returned.
		Bundle bundle = Bundle.EMPTY;
		if (bundleObj != null && bundleObj.length > 0) {
			bundle = new Bundle();
			for (int i = 0; i < bundleObj.length; i = i + 2) {
				String key = (String) bundleObj[i];
				Object value = bundleObj[i + 1];
				put2Bundle(bundle, key, value);
			}
		}
		return bundle;
	}

	private void put2Bundle(Bundle bundle, String key, Object value) {
		// The specific types are tested before Serializable so boxed numbers, booleans and strings
		// use their typed putters; null and other values are skipped.
		if (value instanceof Integer) {
			bundle.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			bundle.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			bundle.putFloat(key, (Float) value);
		} else if (value instanceof Double) {
			bundle.putDouble(key, (Double) value);
		} else if (value instanceof Boolean) {
			bundle.putBoolean(key, (Boolean) value);
		} else if (value instanceof String) {
			bundle.putString(key, (String) value);
		} else if (value instanceof Serializable) {
			bundle.putSerializable(key, (Serializable) value);
		}
	}

	public abstract String getItemId(Param param);

	public abstract Object getItemOperate(Param param);

	public abstract boolean proccess(Param param, String item_id, int counter)
			throws Exception;

	public abstract long getTransferSize(Param param);

	public abstract boolean isRealFlow(Param param);

	@Override
	public int start() {
		long resoredTime = System.currentTimeMillis();

		dispatch(METHOD_ON_PROGRESS, 1);

		List<Param> args = getArgs();
		// This local shadows the field and is what reaches the finish bundle; getResult still
		// returns the field.
		int result = 0;
		Bundle bundle;
		// The flag is checked before each item, so a cancel during an item takes effect after it.
		for (int i = 0; !cancelled && i < args.size(); i++) {
			currentCount = i + 1;
			Param param = args.get(i);
			String item_id = getItemId(param);
			bundle = buildBundle(KEY_ITEM_ID, item_id,KEY_ITEM_STATUS, "start", "countOfTotal",
					args.size(), "countOfAdd", successCount, "failedCount",
					failedCount);

			// Example: with 4 items and i = 1, round(25.0) gives 25; the first item gives 0, and
			// the value never reaches 100 inside the loop because i stays below the size.
			int fraction = (int) Math.min(100,
					Math.round(((double) i / (double) args.size()) * 100D));
			int[] factor = new int[] { fraction, 0, 100 };
			dispatch(METHOD_ON_PROGRESS, 1,
					factor, bundle);

			boolean success;
			try {
				success = proccess(param, item_id, i);
				if (success) {
					successCount++;
					long mFlow = getTransferSize(param);
					this.flow = this.flow + mFlow;
					if (this.isRealFlow(param)) {
						realFlow = realFlow + mFlow;
					}
				} else {
					failedCount++;
				}
			} catch (HttpCancelException obj) {
				break;
			} catch (STAuthorizationException obj) {
				// Every break skips the "end" dispatch for the item that failed.
				result = 4;
				failedCount++;
				break;
			} catch (AsyncTaskExecuter.NoneEnoughException e) {
				result = 501;
				failedCount++;
				break;//空间不足，结束当前备份
			} catch (Exception e) {
				result = -3;
				failedCount++;
				break; // 而发生错误则跳出。
			}
			bundle = buildBundle(KEY_ITEM_ID, item_id,KEY_ITEM_STATUS, "end",
					"countOfTotal", args.size(), "countOfAdd", successCount,
					"failedCount", failedCount, KEY_ITEM_OPERATE, getItemOperate(param),
					KEY_ITEM_RESULT, success);

			dispatch(METHOD_ON_PROGRESS, 1,
					factor, bundle);
		}

		int[] factor = new int[] { -1, 0, 100 };

		bundle = buildBundle("countOfTotal", args.size(), "restoredTime",
				resoredTime, "countOfAdd", successCount, "failedCount",
				failedCount, "flow", flow,"realFlow", realFlow, "result",
				cancelled ? 1 : result);
		
		dispatch(METHOD_ON_FINISH, 2,
				factor, bundle);

		// Always returns 0; the real outcome travels only in the finish bundle.
		return 0;
	}

	/**
	 * 表示一个任务对象<code> ProgressableTask </code> 所对应的线程对象。
	 * 
	 * @param taskThread
	 *            null 或 Thread。
	 * @see ProgressableTask#setTaskThread(Thread)
	 */
	@Override
	public void setTaskThread(Thread taskThread) {
		this.taskThread = taskThread;
	}

	/**
	 * 等待任务线程，直到它死亡。
	 */
	@Override
	public void waitTaskThread() {
		if (taskThread != null) {
			try {
				// Exceptions from join are swallowed, and the reference is cleared either way, so
				// a later call returns at once.
				taskThread.join();
			} catch (Exception e) {
			} finally {
				taskThread = null;
			}
		}
	}

}
