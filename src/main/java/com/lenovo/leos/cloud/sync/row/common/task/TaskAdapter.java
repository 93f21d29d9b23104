/*
 * Base for sync tasks that talk to the server over HTTP and write contacts through the content
 * resolver. A subclass sends a request with postRequest or getRequest, which run an
 * HttpRequestTask, keep its code in result and return the response stream; readTextFromGzipStream
 * or readTextFromStandardStream then turn that stream into text while flow and realFlow add up
 * bytes. Progress and the final outcome reach every registered ProgressListener as a Bundle, and
 * addOtherFinishParam lets subclasses add entries. The constructor registers with the user-status
 * observer so a logout calls cancel, and only notifyFinish removes that registration.
 */
package com.lenovo.leos.cloud.sync.row.common.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.row.common.auto.LenovoUserStatusReceiver;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskResult;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.GzipUtil;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * 任务的基础实现
 */
public abstract class TaskAdapter implements ProgressableTask, LenovoUserStatusReceiver.LsfUserStatusObservable {

    /**
     * One static map shared by every task; postRequest and getRequest pass it as the headers of
     * each request.
     */
    protected static final Map<String, String> REQUEST_HEADERS = new HashMap<String, String>();

    static {
        REQUEST_HEADERS.put("Connection", "Keep-Alive");
        REQUEST_HEADERS.put("Charset", "UTF-8");
        REQUEST_HEADERS.put("Content-Type", "application/jsonrequest;charset=utf-8");
    }


    protected Context context = null;
    /**
     * flow adds up uncompressed bytes and realFlow the gzip bytes: postRequest adds both on
     * RESULT_OK, and readTextFromGzipStream adds the received sizes.
     */
    public long flow;
    public long realFlow;
    /**
     * Latest status code: overwritten by every postRequest or getRequest with the request's code,
     * and set to RESULT_CANCEL by cancel.
     */
    protected int result = 0;
    /**
     * volatile because cancel may run on another thread while the task's own thread polls
     * isCancelled or netCancelLister.
     */
    protected volatile boolean cancelled = false;
    private Thread taskThread = null;

    /**
     * Index 0 holds the current progress, starting at -1 until the first notifyProgress; the whole
     * array is passed to listeners.
     */
    protected int[] progressFactor = new int[]{-1, 0, 100};


    /**
     * Stage code handed to listeners and to getStatusDiscription; notifyFinish sets it to 10000.
     */
    protected int progressStatus = 0;

    /**
     * Reports the shared cancelled flag and aborts the last request given to setHttpRequest, so
     * cancel can stop a request that is already in flight.
     */
    protected BaseNetWorker.OnCancelListenner netCancelLister = new BaseNetWorker.OnCancelListenner() {

        @Override
        public boolean isCanceled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            try {
                if (request != null) {
                    request.abort();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        HttpRequestBase request = null;

        @Override
        public void setHttpRequest(HttpRequestBase requestBase) {
            this.request = requestBase;
        }
    };
    /**
     * Request task of the most recent call; each postRequest or getRequest replaces it, and cancel
     * and getResponseInputStream act on it.
     */
    protected HttpRequestTask currentTask;

    /**
     * A HashSet, so adding the same listener twice keeps one copy and the order of callbacks is
     * not fixed.
     */
    private Set<ProgressListener> listenerSet = new HashSet<ProgressListener>();


    protected int opAddCount = 0;
    protected int opUpdateCount = 0;
    protected int opDeleteCount = 0;

    protected int opFailedCount = 0;
    protected String opFailedJsonData = null;
    protected String errorMsg;

    public TaskAdapter(Context context) {
        this.context = context;

        // Registering here lets onLsfLogout cancel the task; notifyFinish removes the
        // registration.
        LenovoUserStatusReceiver.LsfUserStatusObserver.getInstance().addObservable(this);
    }

    protected void notifyProgress(int progress) {
        String msg = this.getStatusDiscription(progressStatus);
        notifyProgress(progress, msg);
    }

    protected void notifyTransferProgress(int progress) {
        String msg = this.getStatusDiscription(progressStatus);
        notifyTransferProgress(progress, msg);
    }

    /**
     * Reuses the last stored progress, so it may pass -1 if no numeric progress was sent yet.
     */
    protected void notifyProgress(String message) {
        notifyProgress(progressFactor[0], message);
    }

    protected void notifyProgress(int progress, String msg) {
        // Values above 100 are capped (150 becomes 100) before being stored in progressFactor[0];
        // negative values pass unchanged.
        progress = progress > 100 ? 100 : progress;
        progressFactor[0] = progress;
        Bundle params = new Bundle();
        params.putLong(Task.KEY_RESULT_FLOW, flow);
        params.putLong(Task.KEY_RESULT_REAL_FLOW, realFlow);
        params.putString(Task.KEY_RESULT_MESSAGE, msg);
        addOtherFinishParam(params);

        for (ProgressListener progressListener : listenerSet) {
            try {
                // Each listener is called inside its own try, so one listener that throws does not
                // stop the others.
                progressListener.onProgress(progressStatus, progressFactor, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected int getCurProgress() {
        // Hides the initial -1, returning 0 until a non-negative progress is stored.
        return progressFactor[0] > 0 ? progressFactor[0] : 0;
    }

    protected void notifyTransferProgress(int progress, String msg) {
        // Transfer progress goes in a new one-element array and does not change progressFactor, so
        // getCurProgress is unaffected.
        int[] pros = new int[]{progress};
        Bundle params = new Bundle();
        params.putLong(Task.KEY_RESULT_FLOW, flow);
        params.putLong(Task.KEY_RESULT_REAL_FLOW, realFlow);
        params.putString(Task.KEY_RESULT_MESSAGE, msg);
        addOtherFinishParam(params);
        for (ProgressListener progressListener : listenerSet) {
            try {
                progressListener.onTransferProgress(progressStatus, pros, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        // Replaces all listeners with this one; a null argument leaves the current set untouched.
        if (progressListener != null) {
            listenerSet.clear();
            listenerSet.add(progressListener);
        }
    }

    @Override
    public void addProgressListener(ProgressListener progressListener) {
        if (progressListener != null) {
            listenerSet.add(progressListener);
        }
    }

    public Set<ProgressListener> getProgressListeners() {
        return listenerSet;
    }

    @Override
    public int getResult() {
        return result;
    }

    /**
     * Copies result and the add, update and delete counts into a new TaskResult.
     */
    public TaskResult getDetailResult() {
        TaskResult tr = new TaskResult();
        tr.result = this.result;
        tr.opAdd = this.opAddCount;
        tr.opUpdate = this.opUpdateCount;
        tr.opDelete = this.opDeleteCount;

        return tr;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        // The flag is set first so that polling code sees the cancel before the request is
        // aborted.
        cancelled = true;
        if (netCancelLister != null) {
            netCancelLister.cancel();
        }
        // Waits for a request task to appear: with no currentTask it sleeps 200 ms twice, so
        // cancel can block the caller up to about 400 ms.
        int retry = 2;
        while (retry > 0) {
            if (currentTask != null) {
                currentTask.cancel();
                break;
            } else {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            retry--;
        }
        // Set last, so RESULT_CANCEL replaces any code a request wrote during the wait.
        result = Task.RESULT_CANCEL;
    }

    @Override
    public int getProgressStatus() {
        return progressStatus;
    }

    protected void traceResponse(String response) {
        Log.v("HttpConnection", "RESP: " + response);
    }

    protected InputStream postRequest(HttpURIMaker uriMaker, Protocol httpProtocol) throws IOException, STAuthorizationException, UserCancelException {
        // Bytes are counted before and after gzip: flow gets the raw length and realFlow the
        // compressed length.
        byte[] rawData = httpProtocol.toBytes();
        byte[] gipData = GzipUtil.gzip(rawData);
        currentTask = HttpRequestTask.newPostInstance(this.context, uriMaker, REQUEST_HEADERS, gipData);
        result = currentTask.start();
        // On cancel the response is still read out and logged before UserCancelException is
        // thrown.
        if (result == Task.RESULT_CANCEL) {
            InputStream stream = getResponseInputStream();
            readStreamWithoutReturn(stream);
            throw new UserCancelException();
        }

        if (result == Task.RESULT_OK) {
            flow += rawData.length;
            realFlow += gipData.length;
        }
        // Throws STAuthorizationException on 401 and IllegalStateException on any other status but
        // 200, even when result is not RESULT_OK.
        InputStream responseInPutStream = getResponseInputStream();
        return responseInPutStream;
    }

    protected InputStream getRequest(HttpURIMaker uriMaker) throws Exception {
        currentTask = HttpRequestTask.newGetInstance(this.context, uriMaker, REQUEST_HEADERS);
        result = currentTask.start();
        if (result == Task.RESULT_CANCEL) {
            throw new UserCancelException();
        }
        return getResponseInputStream();
    }

    private InputStream getResponseInputStream() throws IOException, STAuthorizationException {
        HttpURLConnection conn = currentTask.getHttpConnection();
        int responseCode = conn.getResponseCode();
        // Only status 200 yields a stream; every other status ends in an exception carrying the
        // request task's error message.
        if (responseCode == 200) {
            return conn.getInputStream();
        } else {
            String errMsg = currentTask.getErrorMsg();
            if (responseCode == 401) {
                throw new STAuthorizationException("Authorization Failed , ResponseCode= " + responseCode + ";ErrorMsg:" + errMsg);
            }
            throw new IllegalStateException("service error, ResponseCode=" + responseCode + ";ErrorMsg:" + errMsg);
        }
    }

    protected String readTextFromGzipStream(InputStream is) throws IOException {
        GZIPInputStream gis = null;
        try {
            // Reads the whole body into memory before unzipping; realFlow gets the compressed size
            // and flow the unzipped size.
            byte[] realBytes = StreamUtil.readBytes(is);
            realFlow += realBytes.length;
            byte[] unzipBytes = GzipUtil.ungzip(realBytes);
            String text = new String(unzipBytes, "UTF-8");
            if (Devices.debug) {
                traceResponse(text);
            }
            flow += unzipBytes.length;
            return text;
        } finally {
            StreamUtil.close(gis);
            // The stream is closed in finally, so it is closed even when reading or unzipping
            // throws.
            StreamUtil.close(is);
        }
    }

    /**
     * Unlike the gzip reader, this adds nothing to flow or realFlow.
     */
    protected String readTextFromStandardStream(InputStream is) throws IOException {
        try {
            byte[] realBytes = StreamUtil.readBytes(is);
            String text = new String(realBytes, "UTF-8");
            if (Devices.debug) {
                traceResponse(text);
            }
            return text;
        } finally {
            StreamUtil.close(is);
        }
    }

    /**
     * Reads the response fully and discards it; the text is built and logged only when
     * Devices.debug is set.
     */
    private void readStreamWithoutReturn(InputStream inStream) throws IOException {
        if (inStream != null) {
            byte[] bs = IOUtils.readFully(inStream, 0, true);
            if (Devices.debug) {
                String text = new String(bs, "UTF-8");
                traceResponse(text);
            }
        }
    }

    protected void notifyFinish() {
        // Marks the finished state before listeners run, so getProgressStatus returns 10000 inside
        // onFinish.
        this.progressStatus = 10000;
        Bundle params = new Bundle();
        params.putInt(Task.KEY_RESULT, result);
        params.putLong(Task.KEY_RESULT_FLOW, flow);
        params.putLong(Task.KEY_RESULT_REAL_FLOW, realFlow);
        params.putString(Task.KEY_RESULT_ERROR_MESSAGE, errorMsg);
        addOtherFinishParam(params);

        for (ProgressListener progressListener : listenerSet) {
            try {
                Log.d("progressListener", "DocUploadTask start,progressListener:" + progressListener);
                progressListener.onFinish(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // After this a logout no longer cancels the task, so notifyFinish should be the last step
        // of a run.
        LenovoUserStatusReceiver.LsfUserStatusObserver.getInstance().removeObservable(this);
    }

    /**
     * Applies the operations in batches of the stored commit size (300 by default) and returns the results in order. ops is always
     * cleared. On a null or empty list, or any failure, it returns null. Batches already applied
     * stay applied.
     */
    protected ContentProviderResult[] digestDBBatchOperation(ArrayList<ContentProviderOperation> ops) {
        ContentProviderResult[] results = null;
        if (ops != null && ops.size() > 0) {
            try {
                List<ContentProviderResult> resultList = new ArrayList<ContentProviderResult>(ops.size());
                int start = 0;
                ContentResolver resolver = context.getContentResolver();
                do {
                    // 分批提交，每批大小取自设置，默认 300 条操作
                    int commitSize = SettingTools.readInt(context, "CONTACT_DB_COMMIT_SIZE", 300);
                    int curNum = Math.min(ops.size() - start, commitSize);
                    List<ContentProviderOperation> sub = ops.subList(start, start + curNum);
                    // applyBatch takes an ArrayList, so the subList view is copied; with 650
                    // operations and size 300 the batches are 300, 300 and 50, their results added
                    // in order.
                    ArrayList<ContentProviderOperation> array = new ArrayList<ContentProviderOperation>(sub);
                    ContentProviderResult[] contentProviderResult = resolver.applyBatch(ContactsContract.AUTHORITY, array);
                    Collections.addAll(resultList, contentProviderResult);
                    start += curNum;
                }
                while (start < ops.size());
                ops.clear();
                results = resultList.toArray(new ContentProviderResult[resultList.size()]);
            } catch (Exception e) {
                e.printStackTrace();
                ops.clear();
                // Halves the stored setting and adds 1, for example 150 to 76 to 39. The loop
                // above reads this setting for its batch size.
                int commitSize = SettingTools.readInt(context, "CONTACT_DB_COMMIT_SIZE", 150);
                commitSize = (commitSize / 2 + 1);
                SettingTools.saveInt(context, "CONTACT_DB_COMMIT_SIZE", commitSize);
            }
        }

        return results;
    }

    /**
     * Hook called by both progress notifiers and notifyFinish; subclasses add their own Bundle
     * entries here.
     */
    protected void addOtherFinishParam(Bundle params) {
    }

    @Override
    public void onLsfLogin() {
    }

    @Override
    public void onLsfLogout() {
        // Logging out stops the running task through the normal cancel path.
        cancel();
    }

    @Override
    public void setTaskThread(Thread taskThread) {
        this.taskThread = taskThread;
    }

    @Override
    public void waitTaskThread() {
        if (taskThread != null) {
            try {
                // Blocks until the task thread ends; any exception from join is ignored, and the
                // reference is cleared either way.
                taskThread.join();
            } catch (Exception e) {
            } finally {
                taskThread = null;
            }
        }
    }
}
