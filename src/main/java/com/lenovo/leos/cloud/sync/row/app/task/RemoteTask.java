/*
 * Runs a network call on an AsyncTask background thread and reports a RemoteResult back on the UI
 * thread. doInBackground checks server reachability, fetches a service ticket, and passes it to
 * the subclass's execute; any exception is turned into a numeric code on the shared result object.
 * onPostExecute then hands that object to runOnUi unless the task was cancelled. DownloadTask is
 * one such subclass: it streams a response into a file, compares the byte count with an expected
 * size, and encodes the outcome as a JSON string.
 */
package com.lenovo.leos.cloud.sync.row.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.http.result.RecommendAppResult;
import com.lenovo.leos.cloud.sync.row.app.http.result.RemoteResult;
import com.lenovo.leos.cloud.sync.row.app.utils.ExceptionUtils;
import com.lenovo.leos.cloud.sync.row.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;

public abstract class RemoteTask extends AsyncTask<Void, Long, RemoteResult> {
    private Context mContext;
    /**
     * One result object per task, filled by doInBackground and passed to onPostExecute; if the
     * task is cancelled before execute runs, it is returned without a result set.
     */
    protected  RemoteResult result = new RemoteResult();

    public RemoteTask(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Passes true so a running background thread is also interrupted, per AsyncTask.cancel.
     */
    public void cancel(){
        cancel(true);
    }

    /*
     * 先判断服务器可达性,然后取ticket,再执行
     */
    @Override
    protected RemoteResult doInBackground(Void... params) {
        try{
            if(!Utility.isServerReachable(mContext)){
                // Thrown as IOException so it is reported like a network failure: code 4 with the
                // not-connected text.
                throw new IOException("server is unreachable!");
            }
            // The ticket is requested for a fixed service host with the server lookup flag set.
            String ticket = Utility.getServiceTicket(mContext,"contact.cloud.lps.lenovo.com",true);
            // A cancel during the reachability or ticket steps skips execute entirely.
            if(!isCancelled()){
                String responseData = execute(mContext,ticket);
                result.setResult(responseData);
            }
        }catch(STAuthorizationException ae){
            ae.printStackTrace();
            result.setResult(3L,"");
        }catch(JSONException jsone){
            jsone.printStackTrace();
            result.setResult(4L,"");
        }catch(IOException ioe){
            if(ExceptionUtils.onNoneSpaceIOException(mContext, ioe)){
                result.setResult(7L,mContext.getString(R.string.app_none_space));
            }else{
                result.setResult(4L,mContext.getString(R.string.net_not_connect));
            }
            ioe.printStackTrace();
        }catch(ServiceException se){
            se.printStackTrace();
            result.setResult(-1L,"");
        }catch(Exception e){
            e.printStackTrace();
            result.setResult(6L,"");
        }
        return result;
    }

    /*
     * 回到UI线程
     */
    @Override
    protected void onPostExecute(RemoteResult result) {
        try {
            // Exceptions from runOnUi are printed and swallowed so they do not propagate on the UI
            // thread.
            if(!isCancelled()){
                runOnUi(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract String execute(Context mContext, String ticket) throws Exception;

    protected abstract void runOnUi(RemoteResult result) throws Exception;

    /**
     * True only while the task is executing and has not been cancelled.
     */
    public boolean isRunning(){
        return !isCancelled() && getStatus() == AsyncTask.Status.RUNNING;
    }

    public static abstract class DownloadTask extends RemoteTask{
        private static final String TAG = "DownloadTask";
        public DownloadTask(Context context) {
            super(context);
        }

        @Override
        protected String execute(Context context, String ticket) throws Exception {
            // Start time for the elapsed-milliseconds value stored with the result.
            long serviceTime = System.currentTimeMillis();
            RecommendAppResult result = new RecommendAppResult();
            // The request is made before the existing-file check, so a complete file still costs
            // one request whose body is then discarded.
            HttpResponse response = executeDownload(context, ticket);
            File temp = getDownloadFile();
            // An existing file whose size matches getFileSize counts as a finished download with
            // code 0.
            if(temp.exists() && temp.length() == getFileSize()){
                consumeEntity(response);
                result.setResult(0L,context.getString(R.string.app_recommend_download_ok));
                return result.toJsonResult();
            }
            InputStream in = null;
            FileOutputStream out = null;
            // For a non-200 status nothing is written and the result is the download error 6.
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                try{
                    HttpEntity entity = response.getEntity();
                    in = AndroidHttpClient.getUngzippedContent(entity);
                    // Opening with FileOutputStream truncates the file, so a leftover partial
                    // download is written over from the start.
                    out = getOutputStream(temp);
                    byte[] buf = new byte[8192];
                    int len = -1;
                    long writeLen = 0;
                    while(((len = in.read(buf)) > -1)){
                        // Cancellation is checked once per chunk; the partial file is deleted
                        // before the cancel exception leaves the loop.
                        if(isCancelled()){
                            temp.delete();
                            throw new HttpCancelException();
                        }
                        // Progress is published before each write, so it reports bytes written
                        // before this chunk: a 20000-byte body read as 8192, 8192 and 3616
                        // publishes 0, 8192 and 16384, never the final total.
                        publishProgress(writeLen);
                        out.write(buf, 0, len);
                        writeLen += len;
                    }
                    out.flush();
                    // A finished stream is accepted only if its length equals getFileSize; a
                    // shorter or longer file is deleted and reported as 6.
                    if(getFileSize() == writeLen){
                        result.setResult(0L, context.getString(R.string.app_recommend_download_ok), System.currentTimeMillis() - serviceTime);
                    }else{
                        Log.e(TAG, "软件下载失败,服务器返回的大小与实际大小不一致.服务器返回的大小:"+getFileSize()+";实际大小:"+writeLen);
                        result.setResult(6L, context.getString(R.string.app_recommend_download_error),System.currentTimeMillis() - serviceTime);
                        temp.delete();
                    }
                }catch(Exception e){
                	if(ExceptionUtils.onNoneSpaceIOException(context, e)){
                		result.setResult(7L, context.getString(R.string.app_none_space),System.currentTimeMillis() - serviceTime);
                	}
                    e.printStackTrace();
                    // Any failure while streaming deletes the partial file and rethrows, so
                    // doInBackground assigns the final code.
                    temp.delete();
                    throw e;
                }finally{
                    // Runs on every path through the 200 branch, including the rethrow.
                    IOUtils.cleanup(out, in);
                }
            }else{
                // Draining the unused body lets the connection be released.
                consumeEntity(response);
                result.setResult(6L, context.getString(R.string.app_recommend_download_error), System.currentTimeMillis() - serviceTime);
            }
            return result.toJsonResult();
        }

        private FileOutputStream getOutputStream(File temp)
                throws FileNotFoundException {
            FileOutputStream out = new FileOutputStream(temp);
            return out;
        }

        /**
         * Skips a null entity; otherwise reads out the rest of the body.
         */
        private void consumeEntity(HttpResponse response) throws IOException {
            HttpEntity entity = response.getEntity();
            if(entity != null){
                entity.consumeContent();
            }
        }

        /**
         * Expected byte size, compared against both an existing file and the bytes written.
         */
        protected abstract long getFileSize();
        protected abstract File getDownloadFile();
        protected abstract HttpResponse executeDownload(
                Context context, String ticket) throws Exception;

    }

}
