package com.lenovo.leos.cloud.sync.row.app;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.http.result.AppResult;
import com.lenovo.leos.cloud.sync.row.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.CancelListener;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.HttpProgressListener;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

import java.io.IOException;
import java.util.Collections;

/**
 * Runs one job of the app module against the cloud off the UI thread: the job's exetuce in the
 * background, then its onUpdateUI on the UI thread. get() returns the job's result.
 */
public class AsyncTaskExecuter extends AsyncTask<Void, Void, Object> {
    private static final String TAG = "AsyncTaskExecuter";

    private final Context context;
    private final HttpExecute<?> job;

    private AsyncTaskExecuter(Context context, HttpExecute<?> job) {
        this.context = context;
        this.job = job;
    }

    /**
     * Starts the job on the shared thread pool; callable from any thread.
     */
    public static AsyncTaskExecuter execute(Context context, HttpExecute<?> job) {
        AsyncTaskExecuter task = new AsyncTaskExecuter(context.getApplicationContext(), job);
        task.executeOnExecutor(THREAD_POOL_EXECUTOR);
        return task;
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            return job.call(AppBackupService.getInstance(context));
        } catch (Exception e) {
            Log.w(TAG, "Job failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        job.deliver(context, result);
    }

    /**
     * A job: exetuce runs in the background, onUpdateUI gets its result on the UI thread.
     */
    public abstract static class HttpExecute<T> {

        protected abstract T exetuce(AppBackupService service) throws Exception;

        protected void onUpdateUI(Context context, T result) {
        }

        public abstract void cancel();

        T call(AppBackupService service) throws Exception {
            return exetuce(service);
        }

        @SuppressWarnings("unchecked")
        void deliver(Context context, Object result) {
            onUpdateUI(context, (T) result);
        }
    }

    /**
     * A request whose failure still gives a result: 401 when the ticket is refused, which goes to
     * onUnauthorized instead of onUpdateUI, and 1 for any other error.
     */
    public abstract static class AppExecute<R extends HttpResult> extends HttpExecute<R> {

        protected abstract R newResult();

        protected abstract void onUnauthorized(HttpResult result);

        @Override
        R call(AppBackupService service) {
            R result;
            try {
                result = exetuce(service);
            } catch (STAuthorizationException e) {
                result = newResult();
                result.setResult(401);
            } catch (Exception e) {
                Log.w(TAG, "Request failed", e);
                result = newResult();
                result.setResult(1);
                result.setError(e.getMessage());
            }
            return result;
        }

        @Override
        @SuppressWarnings("unchecked")
        void deliver(Context context, Object result) {
            R r = (R) result;
            if (r != null && r.getResult() == 401) {
                onUnauthorized(r);
            } else {
                onUpdateUI(context, r);
            }
        }
    }

    /**
     * A transfer that reports its progress (bytes done, total) and can be cancelled. execute runs
     * it on the caller's thread. A refused ticket gives result 401 and any error other than a
     * cancel or an abort gives result 1.
     */
    public abstract static class NetworkExecute<Result, Progress> extends HttpExecute<Result>
            implements HttpProgressListener, CancelListener {

        private final String packageName;
        private OnSurroundListener<Progress> listener;
        private volatile boolean cancelled;

        protected NetworkExecute(String packageName) {
            this.packageName = packageName;
        }

        protected abstract Result newResult();

        public void setListener(OnSurroundListener<Progress> listener) {
            this.listener = listener;
        }

        public Result execute(Context context) throws IOException {
            return call(AppBackupService.getInstance(context));
        }

        @Override
        Result call(AppBackupService service) throws IOException {
            if (listener != null) {
                listener.before(packageName);
            }
            Result result;
            try {
                result = exetuce(service);
            } catch (HttpCancelException e) {
                if (listener != null) {
                    listener.onCancelled(packageName);
                }
                throw e;
            } catch (AbortException e) {
                if (listener != null) {
                    listener.onAbort();
                }
                throw e;
            } catch (STAuthorizationException e) {
                result = failure(401, e);
            } catch (Exception e) {
                Log.w(TAG, "Transfer failed: " + packageName, e);
                result = failure(1, e);
            }
            if (result == null) {
                result = failure(1, null);
            }
            if (listener != null) {
                listener.after(packageName);
            }
            return result;
        }

        private Result failure(int code, Exception e) {
            Result result = newResult();
            ((HttpResult) result).setResult(code);
            ((HttpResult) result).setError(e == null ? null : e.getMessage());
            return result;
        }

        public void onProgressUpdate(Progress... values) {
            if (listener != null) {
                listener.onProgressUpdate(values);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onTransferProgress(int current, int total) {
            onProgressUpdate((Progress[]) new Integer[] { current, total });
        }

        /**
         * Also true once the thread running the transfer is interrupted (AsyncTask.cancel(true)).
         */
        @Override
        public boolean isCanneled() {
            return cancelled || Thread.currentThread().isInterrupted();
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Backs up an app: uploads its APK and icon (v3/appupload, v3/iconupload), then, with data,
     * packs its data and uploads it.
     */
    public static class AppUploadExecute extends NetworkExecute<HttpResult, Integer> {
        protected final LocalAppInfo app;
        private final boolean withData;

        public AppUploadExecute(LocalAppInfo app) {
            this(app, false);
        }

        public AppUploadExecute(LocalAppInfo app, boolean withData) {
            super(app.getPackageName());
            this.app = app;
            this.withData = withData;
        }

        @Override
        protected HttpResult newResult() {
            return new HttpResult();
        }

        @Override
        protected HttpResult exetuce(AppBackupService service) throws Exception {
            HttpResult result = upload(service);
            if (withData && HttpResult.isSuccessful(result)) {
                service.zipAppdata(app.getPackageName());
                result = service.uploadAppdata(app, this, this);
            }
            return result;
        }

        protected HttpResult upload(AppBackupService service) throws IOException {
            HttpResult result = service.uploadApp(app, this, this);
            if (HttpResult.isSuccessful(result)) {
                // The icon only serves the cloud lists; its failure does not fail the backup.
                service.uploadIcon(app, this);
            }
            return result;
        }
    }

    /**
     * Backs up an app whose APK the cloud already holds by linking it to the user (v3/applink).
     */
    public static class AppLinkExecute extends AppUploadExecute {

        public AppLinkExecute(LocalAppInfo app) {
            super(app);
        }

        public AppLinkExecute(LocalAppInfo app, boolean withData) {
            super(app, withData);
        }

        @Override
        protected HttpResult upload(AppBackupService service) throws IOException {
            return service.uploadExistApp(Collections.singletonList(app));
        }
    }

    /**
     * Downloads the target version's APK of a cloud app. Without downloadApk nothing is fetched
     * and the result points at where the app's APK is kept.
     */
    public static class AppDownloadExecute extends NetworkExecute<AppResult, Integer> {
        private final CloudAppInfo app;
        private final boolean downloadApk;

        public AppDownloadExecute(CloudAppInfo app) {
            this(app, true);
        }

        public AppDownloadExecute(CloudAppInfo app, boolean downloadApk) {
            super(app.getPackageName());
            this.app = app;
            this.downloadApk = downloadApk;
        }

        @Override
        protected AppResult newResult() {
            return new AppResult();
        }

        @Override
        protected AppResult exetuce(AppBackupService service) throws IOException {
            if (!downloadApk) {
                AppResult result = new AppResult();
                result.setResult(0);
                result.setDownloadFile(Devices.getDownloadFile(app.getPackageName()));
                return result;
            }
            return service.downloadApp(app, app.getVersion(), this, this);
        }
    }

    /**
     * Downloads a cloud app's data, which is put back into the installed app; its APK came before
     * through AppDownloadExecute.
     */
    public static class AppdataDownloadExecute extends NetworkExecute<AppResult, Integer> {
        private final CloudAppInfo app;

        public AppdataDownloadExecute(CloudAppInfo app, boolean downloadApk) {
            super(app.getPackageName());
            this.app = app;
        }

        @Override
        protected AppResult newResult() {
            return new AppResult();
        }

        @Override
        protected AppResult exetuce(AppBackupService service) throws IOException {
            return service.downloadAppdata(app, this, this);
        }
    }

    /**
     * Told of a transfer's course; key is the app's package name.
     */
    public interface OnSurroundListener<P> {
        void before(Object key);

        void onProgressUpdate(P... progress);

        void after(Object key);

        void onCancelled(Object key);

        void onAbort();
    }

    /**
     * Not enough free space for the operation.
     */
    public static class NoneEnoughException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Ends the whole running operation, not only the current item.
     */
    public static class AbortException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public AbortException(Throwable cause) {
            super(cause);
        }
    }
}
