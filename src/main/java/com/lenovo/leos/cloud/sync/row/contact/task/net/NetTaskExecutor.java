/*
 * Base for one HTTP call to the contact cloud service. execute builds a URI from the subclass's
 * business URL plus fixed sid and rid values, lets the subclass send the request, checks the
 * status and hands a 200 response to the subclass for parsing. The live request arrives through
 * setHttpRequest, so cancel can abort it from another thread, and both shared fields are volatile
 * for that cross-thread use.
 */
package com.lenovo.leos.cloud.sync.row.contact.task.net;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

public abstract class NetTaskExecutor implements BaseNetWorker.OnCancelListenner {

    protected static final int NET_BUFFER_SIZE = 4096;

    protected static final int RETRY_TIMES = 3;

    protected Context context = null;

    /**
     * Set by cancel; subclasses poll it between units of work.
     */
    protected volatile boolean isCanceled;
    
    private volatile HttpRequestBase request = null;

    public NetTaskExecutor(Context context) {
        this.context = context;
    }

    protected String getRid() {
        return "contact.cloud.lps.lenovo.com";
    }

    protected String getSid() {
        return "rpim001";
    }

    protected abstract String getBizUrl();

    public boolean isCanceled() {
        return isCanceled;
    }

    public void execute() throws Exception {
        HttpURIMaker maker = new HttpURIMaker(context, getBizUrl(), getSid(), getRid(), true);
        
        try {
            HttpResponse response = executeHttpMaker(maker);
            // A null response, such as the uploader returns when nothing is queued, ends the call
            // without error or processing.
            if (response != null) {
                
                StatusLine status = response.getStatusLine();
                int respCode = status.getStatusCode();
                // A 401 is turned into an authorization failure before the general non-200 check,
                // so callers can tell it apart from other service errors.
                if (respCode == 401) {
                    throw new STAuthorizationException();
                }
                if (respCode != HttpStatus.SC_OK) {
                    // The error body is read only for logging, and the thrown exception carries no
                    // detail from it.
                    String html = EntityUtils.toString(response.getEntity());
                    Log.d("NetTaskExecutor",""+html);
                    throw new ServiceException();
                }
                
                processResponse(response);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            // I/O errors are rethrown, after a short wait when the network is down.
            waitCheckConnection();
            throw e;
        }
    }

    /**
     * 耗时操作，应该在后台线程做
     */
    public boolean waitCheckConnection() {
        // Returns true at once when connected; otherwise it waits 500 ms once and reports the
        // state after that wait.
        boolean isConnected = true;
        if (!Utility.isNetworkConnected(context)) {
            try {
                Thread.sleep(500l);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isConnected = Utility.isNetworkConnected(context);
        }
        return isConnected;
    }

    public void cancel() {
        try {
            // The flag is set before the abort, so loops that check it stop even when no request
            // has been recorded yet.
            isCanceled = true;
            if(request!=null){
                request.abort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    protected abstract HttpResponse executeHttpMaker(HttpURIMaker maker) throws Exception;

    protected abstract void processResponse(HttpResponse response) throws Exception;

    @Override
    public void setHttpRequest(HttpRequestBase request) {
        this.request = request;
    }
    
    
}
