/*
 * Runs a list of per-item jobs one after another on the thread that calls start, and reports
 * progress to registered listeners on the UI thread. start walks the argument list and, for each
 * item, calls the subclass hooks getItemId, proccess, getTransferSize, isRealFlow and
 * getItemOperate, while keeping success, failure and byte counters in fields. Each item that
 * returns normally gets a "start" and an "end" onProgress bundle. After the loop, one onFinish
 * bundle carries the totals and a result code. cancel only sets a flag, which the loop reads
 * before each item.
 */
package com.lenovo.leos.cloud.sync.row.app.data.task.biz;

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

public abstract class AppdataTaskAbs<Param> implements ProgressableTask {

    public static final String KEY_ITEM_ID = "item_id";
    public static final String KEY_ITEM_OPERATE = "item_operate";
	public static final String KEY_ITEM_STATUS = "item_status";
	public static final String KEY_ITEM_RESULT = "item_result";

	public static final int METHOD_ON_PROGRESS = 1;
	public static final int METHOD_ON_TRANSFER_PROGRESS = 2;
    public static final int METHOD_ON_FINISH = 3;

    /**
     * A HashSet, so adding the same listener twice has no effect and the order of calls is
     * unspecified; dispatch iterates it on the UI thread.
     */
    private Set<ProgressListener> listeners = new HashSet<ProgressListener>();

    private List<Param> mArgs;
    protected Context mContext;
    
    private int progressStatus;
    /**
     * Stays 0 unless cancel sets it to 1 or a subclass calls setResult; start tracks its own local
     * code and never writes this field.
     */
    private int result = 0;
    private Thread taskThread;
    /**
     * Volatile so that a cancel call from another thread is seen by the start loop, which reads it
     * before each item.
     */
    private volatile boolean cancelled = false;

    protected int successCount = 0;
    protected int failedCount = 0;
    /**
     * The 1-based position of the item being processed, set by start; proccess receives the
     * 0-based index instead.
     */
    protected int currentCount = 0;
    
    /**
     * realFlow sums getTransferSize only for successful items where isRealFlow is true, while flow
     * sums it for every successful item.
     */
    private long realFlow = 0;
    private long flow = 0;

    public AppdataTaskAbs(Context context, List<Param> args) {
        mContext = context;
        mArgs = args;
    }

    public List<Param> getArgs(){
        return mArgs;
    }
    
    public Context getContext(){
    	return mContext;
    }
    
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        // Replaces every registered listener with this one; a null argument ends up as a null
        // entry, which dispatch skips.
        listeners.clear();
        listeners.add(progressListener);
    }

    @Override
    public void addProgressListener(ProgressListener progressListener) {
        listeners.add(progressListener);
    }

    @Override
    public String getStatusDiscription(final int progressStatus) {
        return "";
    }

    @Override
    public void cancel() {
        // Does not interrupt the running item: proccess finishes, the loop then stops, and the
        // finish bundle reports result 1.
        cancelled = true;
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

    protected void setProgressStatus(int progressStatus) {
        this.progressStatus = progressStatus;
    }

    protected void setResult(int result) {
        this.result = result;
    }

    protected final void dispatch(final int method, final int status) {
        // The default factor {-1, 0, 100} carries no percentage, only the 0 to 100 range.
        dispatch(method, status, new int[] { -1, 0, 100 });
    }

    protected final void dispatch(final int method, final int status, final int[] factor) {
        dispatch(method, status, factor, Bundle.EMPTY);
    }

    @Override
    public int start() {
        // Taken before any item runs and sent in the finish bundle as "restoredTime".
        final long restoredTime = System.currentTimeMillis();
        dispatch(METHOD_ON_PROGRESS, 1);

        final List<Param> args = getArgs();
        // This local code is reported in the finish bundle: 0 if no exception, 4 on
        // STAuthorizationException, 501 on NoneEnoughException, -3 on any other exception;
        // HttpCancelException leaves it at 0.
        int result = 0;
        for (int i = 0; !cancelled && i < args.size(); i++) {
        	
            currentCount = i+1;
            
            final int currentCount = i;

            final Param param = args.get(i);
            final String id = getItemId(param);

            Bundle bundle = buildBundle(KEY_ITEM_ID, id, KEY_ITEM_STATUS, "start", "countOfTotal", args.size(),
                    "countOfAdd", successCount, "failedCount", failedCount);

            // Percentage of items done before this one, not including it: with 4 items, index 1
            // gives round(1 / 4 * 100) = 25, and the last item is announced at 75.
            long progress = Math.round(Double.valueOf(currentCount) / Double.valueOf(args.size()) * 100);
            dispatch(METHOD_ON_PROGRESS, 1, new int[] { Math.min(100, (int) progress), 0, 100 }, bundle);

            boolean success = false;
            try {
	            success = proccess(param, id, currentCount);
                if(success){
                    successCount++;
                    
                    long transferSize = getTransferSize(param);
                    flow += transferSize;
                    
                    if(isRealFlow(param)){
                    	realFlow += transferSize;
                    }
                }else{
                    failedCount++;
                }
            } catch (HttpCancelException e) {
                // Stops the batch without counting a failure or sending an "end" bundle for this
                // item.
                break;
            } catch (STAuthorizationException e) {
                // Each error branch counts the item as failed and leaves the loop, so the "end"
                // bundle below is skipped and the remaining items never run.
                result = 4;
                failedCount++;
                break;
            } catch (AsyncTaskExecuter.NoneEnoughException e) {
                result = 501;
                failedCount++;
                break;
            } catch (Exception e) {
                result = -3;
                failedCount++;
                break;
            }

            // The "end" bundle reuses the same percentage as the "start" one and adds the item's
            // operation and success flag.
            bundle = buildBundle(KEY_ITEM_ID, id, KEY_ITEM_STATUS, "end", "countOfTotal", args.size(),
                    "countOfAdd", successCount, "failedCount", failedCount, KEY_ITEM_OPERATE, getItemOperate(param), KEY_ITEM_RESULT, success);
            dispatch(METHOD_ON_PROGRESS, 1, new int[] { Math.min(100, (int) progress), 0, 100 }, bundle);
        }

        int[] factor = { -1, 0, 100 };
        Bundle bundle = buildBundle("countOfTotal", args.size(), "restoredTime", restoredTime, "countOfAdd", successCount, "failedCount", failedCount, "flow", flow, "realFlow", realFlow,
                "result", cancelled ? 1 : result);
        // A cancelled run reports result 1 here whatever the local code was.
        dispatch(METHOD_ON_FINISH, 2, factor, bundle);
        // The outcome is delivered only through the finish bundle; this return value is 0 in every
        // case.
        return 0;
    }

    /**
     * On the UI thread the listeners are called at once; otherwise the same calls are posted
     * through ThreadUtil.runOnUiThread, so the caller does not wait for them.
     */
    protected final void dispatch(final int method, final int status, final int[] factor, final Bundle in) {
        // A null bundle is replaced by Bundle.EMPTY, so listeners never receive null.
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
                            progressListener.onTransferProgress(status, factor, bundle);
                            break;
                        case METHOD_ON_FINISH:
                            progressListener.onFinish(bundle);
                            break;
                        }
                    } catch (Exception e) {
                        // A listener's exception is printed and swallowed, so it neither stops the
                        // other listeners nor aborts the task.
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // The posted runnable reads the listener set when it runs, so listeners added after
            // dispatch still receive the call.
            Runnable recall = new Runnable() {
                @Override
                public void run() {
                    for (ProgressListener progressListener : listeners) {
                        if (progressListener != null) {
                            try {
                                switch (method) {
                                case METHOD_ON_PROGRESS:
                                    progressListener.onProgress(status, factor, bundle);
                                    break;
                                case METHOD_ON_TRANSFER_PROGRESS:
                                    progressListener.onTransferProgress(status, factor, bundle);
                                    break;
                                case METHOD_ON_FINISH:
                                    progressListener.onFinish(bundle);
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            ThreadUtil.runOnUiThread(recall);
        }
    }
    
    /**
     * Takes alternating key, value arguments, for example ("countOfTotal", 3, "flow", 10L); no
     * arguments yield the shared Bundle.EMPTY.
     */
    protected final Bundle buildBundle(Object... bundleObj) {
        Bundle bundle = Bundle.EMPTY;
        if(bundleObj != null && bundleObj.length > 0){
        	bundle = new Bundle();
        	for(int i = 0;i < bundleObj.length;i+=2){
        		String key = (String)bundleObj[i];
        		Object value = bundleObj[i+1];
        		
        		put2Bundle(bundle, key, value);
        	}
        }
        return bundle;
    }

    /**
     * Boxed numbers, Boolean and String are tested before Serializable, so they keep their typed
     * put method; null or other values are dropped without error.
     */
    private void put2Bundle(Bundle bundle,String key,Object value){
	    if(value instanceof Integer){
	        bundle.putInt(key, (Integer)value);
	    }else if(value instanceof Long){
	    	bundle.putLong(key, (Long)value);
	    }else if(value instanceof Float){
	    	bundle.putFloat(key, (Float)value);
	    }else if(value instanceof Double){
	    	bundle.putDouble(key, (Double)value);
	    }else if(value instanceof Boolean){
	    	bundle.putBoolean(key, (Boolean)value);
	    }else if(value instanceof String){
	    	bundle.putString(key, (String)value);
	    }else if(value instanceof Serializable){
	    	bundle.putSerializable(key, (Serializable)value);
	    }
        
    }
    
    @Override
    public void setTaskThread(Thread taskThread) {
        this.taskThread = taskThread;
    }

    @Override
    public void waitTaskThread() {
        if (taskThread != null) {
            try {
                // Blocks until the task thread ends; an interruption is ignored, and the reference
                // is cleared either way.
                taskThread.join();
            } catch (Exception e) {
            } finally {
                taskThread = null;
            }
        }
    }

    /**
     * Returning false counts one failure and the batch continues; throwing ends the whole batch
     * with the error codes set in start.
     */
    public abstract boolean proccess(Param param, String id, int currentCount) throws Exception;
    
    public abstract String getItemId(Param param);
    
    public abstract Object getItemOperate(Param param);
    
    public abstract long getTransferSize(Param param);
    
    public abstract boolean isRealFlow(Param param);

}
