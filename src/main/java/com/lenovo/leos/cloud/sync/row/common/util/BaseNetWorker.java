/*
 * Sends blocking HTTP GET and POST requests through one shared AndroidHttpClient, retries them on
 * I/O failure, and either hands back a response already known to be 200 or throws a checked
 * exception chosen from the status code. The public doPost/doGet overloads build a request (a
 * plain string, URL-encoded pairs, a multipart entity or a gzipped string) and pass it to a
 * private retry loop. That loop calls executeRequest, which applies the HttpURIMaker's headers and
 * timeouts and rebuilds the URI after a 401 or an unknown host, and then checkAndReturnResponse
 * turns non-200 codes into exceptions. The client field is state shared across threads under the
 * class lock: each retry loop first creates it if absent, and releaseHttpResource drops it. An
 * OnCancelListenner is handed the live request and polled so that a cancel aborts with
 * UserCancelException.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.AndroidHttpClientFactory;
import com.lenovo.leos.cloud.sync.row.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.row.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class BaseNetWorker {

    private static final String TAG = "BaseNetWorker";
    /**
     * Query text checked in request URIs: when a URI already contains it, no "Accept-Encoding:
     * gzip" header is added (createHttpGet, buildGzipHttpPost).
     */
    private static final String HTTP_PARAM_GZIP_TRUE = "gzip=true";
    /**
     * Pause in milliseconds between attempts of a retry loop; four attempts give at most three
     * pauses, 300 ms in all.
     */
    private static final int HTTP_REQUEST_INTERVAL_SLEEP_TIME = 100;
    /**
     * Total attempts per retry loop, counting the first: tryCount runs 0..3 and the IOException
     * from attempt 3 is rethrown.
     */
    private static final int RETRY_TIMES = 4;
    /**
     * Read and written only while holding the BaseNetWorker.class lock; null until the first
     * request and again after releaseHttpResource.
     */
    private static AndroidHttpClient client = null;

    private BaseNetWorker() {
    }

    /**
     * Creates the client only when the field is null, so ctx matters only on first use or after a
     * release; the lock stops two threads from each creating one.
     */
    private static void checkInitHttpClient(Context ctx) {
        synchronized (BaseNetWorker.class) {
            if (client == null) {
                client = AndroidHttpClientFactory
                        .getAndroidHttpClient(ctx);
            }
        }
    }

    /**
     * After this, a request already inside a retry loop gets IOException from currentClient on
     * each remaining attempt, because checkInitHttpClient runs only once before the loop; it fails
     * after four attempts, and only the next call to a request method re-creates the client.
     */
    public static void releaseHttpResource() {
        synchronized (BaseNetWorker.class) {
            AndroidHttpClientFactory.destroyAndroidHttpClient();
            client = null;
        }
    }

    /**
     * The shared client as it is now. A client released meanwhile gives an IOException.
     */
    private static AndroidHttpClient currentClient() throws IOException {
        AndroidHttpClient httpClient;
        // Copies the field to a local under the lock so the null check and the returned client are
        // the same object even if a release runs concurrently.
        synchronized (BaseNetWorker.class) {
            httpClient = client;
        }
        if (httpClient == null) {
            throw new IOException("Http client has been released.");
        }
        return httpClient;
    }

    public static String doPost(Context ctx, HttpURIMaker uriMaker,
            String data) throws IOException, STAuthorizationException,
            ServiceException, ResourceNotFoundException, BadHttpCodeException,
            UserCancelException {
        return doPost(ctx, uriMaker, data, false);
    }

    /**
     * With useGzip true the request body is gzipped and the reply body is always gunzipped from
     * raw bytes, whatever headers the reply carries; with false both go through the plain paths.
     */
    public static String doPost(Context ctx, HttpURIMaker uriMaker,
            String data, boolean useGzip) throws IOException,
            STAuthorizationException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException,
            UserCancelException {
        HttpResponse resp = doPostResponse(ctx, uriMaker, data, useGzip);
        return readResponse(resp, useGzip);
    }

    /**
     * The pairs are URL-encoded in UTF-8 by buildHttpPost; no listener, so the request cannot be
     * cancelled.
     */
    public static String doPost(Context ctx, HttpURIMaker uriMaker,
            List<BasicNameValuePair> data) throws IOException,
            STAuthorizationException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException,
            UserCancelException {
        HttpResponse resp = doPostResponse(ctx, uriMaker, data);
        return readResponse(resp);
    }

    /**
     * Multipart upload with no listener; the result is the body read through getUngzippedContent.
     */
    public static String doPost(Context ctx, HttpURIMaker uriMaker,
            MultipartEntity data) throws IOException,
            STAuthorizationException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException,
            UserCancelException {
        HttpPost post = buildHttpPost(uriMaker, data);
        HttpResponse resp = doPostResponse(ctx, post, uriMaker, null);
        return readResponse(resp);
    }

    /**
     * Returns the response with status 200 and an unread entity; the caller reads it. The listener
     * gets the same HttpPost before every attempt.
     */
    public static HttpResponse doPostResponse(Context ctx,
            HttpURIMaker uriMaker, String data, OnCancelListenner listener)
            throws IOException, STAuthorizationException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException,
            UserCancelException {
        HttpPost post = buildHttpPost(uriMaker, data);
        return doPostResponse(ctx, post, uriMaker, listener);
    }

    public static HttpResponse doPostResponse(Context ctx,
            HttpURIMaker uriMaker, String data) throws IOException,
            STAuthorizationException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException,
            UserCancelException {

        HttpPost post = buildHttpPost(uriMaker, data);
        return doPostResponse(ctx, post, uriMaker, null);
    }

    /**
     * useGzip chooses between the gzipped-body builder and the plain string builder; both then go
     * through the same retry loop without a listener.
     */
    public static HttpResponse doPostResponse(Context ctx,
            HttpURIMaker uriMaker, String data, boolean useGzip)
            throws IOException, STAuthorizationException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException,
            UserCancelException {
        HttpPost post;
        if (useGzip) {
            post = buildGzipHttpPost(uriMaker, data);
            return doPostResponse(ctx, post, uriMaker, null);
        } else {
            post = buildHttpPost(uriMaker, data);
        }
        return doPostResponse(ctx, post, uriMaker, null);
    }

    private static HttpResponse doPostResponse(Context ctx,
            HttpURIMaker uriMaker, List<BasicNameValuePair> data)
            throws IOException, STAuthorizationException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException,
            UserCancelException {
        HttpPost post = buildHttpPost(uriMaker, data);
        return doPostResponse(ctx, post, uriMaker, null);
    }

    public static HttpResponse doPostResponse(Context ctx,
            HttpURIMaker uriMaker, MultipartEntity data, OnCancelListenner listener)
            throws IOException, STAuthorizationException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException,
            UserCancelException {
        HttpPost post = buildHttpPost(uriMaker, data);
        return doPostResponse(ctx, post, uriMaker, listener);
    }
    
    public static HttpResponse doPostResponse(Context ctx,
            HttpURIMaker uriMaker, MultipartEntity data)
            throws IOException, STAuthorizationException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException,
            UserCancelException {
        HttpPost post = buildHttpPost(uriMaker, data);
        return doPostResponse(ctx, post, uriMaker, null);
    }

    /**
     * The multipart entity is set unchanged, so its own content type and boundary are kept.
     */
    private static HttpPost buildHttpPost(HttpURIMaker uriMaker,
            MultipartEntity data) throws IOException {
        HttpPost post = new HttpPost(uriMaker.make());
        post.setEntity(data);
        return post;
    }
    
    private static HttpPost buildHttpPost(HttpURIMaker uriMaker, String data)
            throws IOException {
        HttpPost post = new HttpPost(uriMaker.make());
        // The string is not encoded here: it goes out as UTF-8 bytes labelled form-urlencoded, so
        // it must already be in key=value form.
        StringEntity entity = new StringEntity(data, "UTF-8");
        entity.setContentEncoding("UTF-8");
        entity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
        post.setEntity(entity);
        return post;

    }

    private static HttpPost buildGzipHttpPost(HttpURIMaker uriMaker,
            String data) throws IOException {
        // The URI is made once and used both for the request and for the gzip-marker test.
        URI uri = uriMaker.make();
        HttpPost post = new HttpPost(uri);
        // Example: a URI ending "?gzip=true" gets no Accept-Encoding header, while one without the
        // marker asks for a gzip reply; a null URI also gets none.
        if ((uri != null) && (uri.toString().indexOf(HTTP_PARAM_GZIP_TRUE) < 0)) {
            post.setHeader("Accept-Encoding", "gzip");
        }

        // The whole body is gzipped in memory before sending; a null data string fails here with
        // NullPointerException.
        byte[] databytes = data.getBytes("UTF-8");
        byte[] gzipbytes = GzipUtil.gzip(databytes);
        AbstractHttpEntity postdata = new ByteArrayEntity(gzipbytes);
        postdata.setContentEncoding("UTF-8");
        postdata.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
        post.setEntity(postdata);
        return post;
    }

    private static HttpPost buildHttpPost(HttpURIMaker uriMaker,
            List<BasicNameValuePair> data) throws IOException {
        HttpPost post = new HttpPost(uriMaker.make());
        // Pairs are encoded as a form body, e.g. (a, "1") and (b, "x y") become "a=1&b=x+y".
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(data, "UTF-8");
        entity.setContentEncoding("UTF-8");
        entity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
        post.setEntity(entity);
        return post;
    }

    /**
     * Retry loop for every POST: the listener receives the same HttpPost before each attempt and
     * is polled once per attempt before sending. Only IOException, which includes
     * UnknownHostException once executeRequest has given up, leads to another attempt; the request
     * is not rebuilt between attempts.
     */
    private static HttpResponse doPostResponse(Context ctx, HttpPost post,
            HttpURIMaker uriMaker, OnCancelListenner listener) throws IOException,
            STAuthorizationException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException,
            UserCancelException {
        checkInitHttpClient(ctx);

        HttpResponse resp;
        int tryCount = 0;
        while (tryCount < RETRY_TIMES) {
            try {
                if(listener != null) {
                    listener.setHttpRequest(post);
                }
                if(listener != null && listener.isCanceled()) {
                    throw new UserCancelException();
                }
                // executeRequest starts its own counter at 0 on each attempt, so one attempt can
                // re-send after up to two 401s and up to four unknown-host errors. No listener is
                // passed, so a 401 on a POST does not check for cancellation.
                resp = executeRequest(post, uriMaker, 0, null);
                return checkAndReturnResponse(resp);
            } catch (IOException e) {
                ReaperUtil.traceThrowableLog(e);
                // Trace: failures at tryCount 0, 1 and 2 each sleep 100 ms and try again; a
                // failure at tryCount 3 rethrows that exception.
                if (tryCount == RETRY_TIMES - 1) {
                    // 4次都失败了直接抛出此异常
                    throw e;
                } else if (tryCount < RETRY_TIMES) {
                    Utility.sleepForMilliseconds(HTTP_REQUEST_INTERVAL_SLEEP_TIME);
                    tryCount++;
                }
            }
        }
        throw new IOException("Http post failed after retry.");
    }

    /**
     * 实现一个 HTTP GET，同步阻塞
     * 
     * @param uriMaker
     *            工厂类
     * @return 响应内容
     * @throws UserCancelException
     *             GET请求被用户取消了
     * @throws STAuthorizationException
     *             token过期
     * @throws ServiceException
     *             StatusLine的StatusCode>=500
     * @throws BadHttpCodeException
     *             其他400级别的错误
     * @throws IOException
     *             底层其他IO及重试4次后的ConnectionTimeoutException
     */
    public static String doGet(Context ctx, HttpURIMaker uriMaker)
            throws UserCancelException, STAuthorizationException,
            ServiceException, ResourceNotFoundException, BadHttpCodeException,
            IOException {
        // Always asks for a gzip reply but reads the body with useGzip false, that is through
        // getUngzippedContent rather than the raw-gzip path.
        HttpResponse resp = doGetResponse(ctx, uriMaker, true, null);
        return readResponse(resp, false);
    }
    
    /**
     * useGzip controls both the Accept-Encoding header and how the reply body is decoded, so the
     * two always match.
     */
    public static String doGet(Context ctx, HttpURIMaker uriMaker, boolean useGzip)
            throws UserCancelException, STAuthorizationException,
            ServiceException, ResourceNotFoundException, BadHttpCodeException,
            IOException {
        HttpResponse resp = doGetResponse(ctx, uriMaker, useGzip, null);
        return readResponse(resp, useGzip);
    }

    /**
     * String-URL overloads default to sending the gzip header and end in the four-argument String
     * version.
     */
    public static HttpResponse doGetResponse(Context ctx, String url)
            throws IOException, UserCancelException,
            STAuthorizationException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException {
        return doGetResponse(ctx, url, null);
    }
    
    public static HttpResponse doGetResponse(Context ctx, String url, OnCancelListenner listener)
            throws IOException, UserCancelException,
            STAuthorizationException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException {
        return doGetResponse(ctx, url, true, listener);
    }

    public static HttpResponse doGetResponse(Context ctx,
            HttpURIMaker uriMaker) throws UserCancelException,
            STAuthorizationException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException, IOException {
        return doGetResponse(ctx, uriMaker, true, null);
    }
    
    public static HttpResponse doGetResponse(Context ctx, HttpURIMaker uriMaker, OnCancelListenner listener)
            throws UserCancelException, STAuthorizationException,
            ServiceException, ResourceNotFoundException, BadHttpCodeException,
            IOException {
        return doGetResponse(ctx, uriMaker, true, listener);
    }

    public static HttpResponse doGetResponse(Context ctx, String url,
            boolean bAddGzipHeader) throws IOException,
            UserCancelException, STAuthorizationException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException {
        return doGetResponse(ctx, url, bAddGzipHeader, null);
    }
    
    /**
     * Unlike the HttpURIMaker version, this calls currentClient().execute directly, so no uriMaker
     * headers or timeouts are applied and there is no token reset after a 401 or address reset
     * after an unknown host; only the outer four-attempt loop retries.
     */
    public static HttpResponse doGetResponse(Context ctx, String url,
            boolean bAddGzipHeader, OnCancelListenner listener) throws IOException,
            UserCancelException, STAuthorizationException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException {
        checkInitHttpClient(ctx);

        HttpResponse resp;
        int tryCount = 0;
        while (tryCount < RETRY_TIMES) {
            try {
                if(listener != null && listener.isCanceled()) {
                    throw new UserCancelException();
                }
                // A fresh HttpGet is built for each attempt and handed to the listener, so the
                // listener always holds the request currently being sent.
                HttpGet httpGet = createHttpGet(url, bAddGzipHeader);
                if(listener != null) {
                    listener.setHttpRequest(httpGet);
                }
                resp = currentClient().execute(httpGet);
                return checkAndReturnResponse(resp);
            } catch (IOException e) {
                ReaperUtil.traceThrowableLog(e);
                Log.d(TAG, "doGetResponse," + tryCount + ",exception");
                if (tryCount == RETRY_TIMES - 1) {
                    // 4次都失败了直接抛出此异常
                    throw e;
                }
                Utility.sleepForMilliseconds(HTTP_REQUEST_INTERVAL_SLEEP_TIME);
                tryCount++;
            }
        }
        throw new IOException("Http get failed after retry.");
    }
    
    /**
     * Each attempt calls uriMaker.make() again and builds a new HttpGet. The listener is also
     * passed to executeRequest, so a cancel that comes during a 401 is noticed there.
     */
    public static HttpResponse doGetResponse(Context ctx, HttpURIMaker uriMaker, boolean bAddGzipHeader,
            OnCancelListenner listener) throws UserCancelException,
            STAuthorizationException, ServiceException,
            ResourceNotFoundException, BadHttpCodeException, IOException {
        checkInitHttpClient(ctx);

        HttpResponse response;
        int tryCount = 0;
        while (tryCount < RETRY_TIMES) {
            try {
                if(listener != null && listener.isCanceled()) {
                    throw new UserCancelException();
                }
                HttpGet httpGet = createHttpGet(uriMaker.make(), bAddGzipHeader);
                if(listener != null) {
                    listener.setHttpRequest(httpGet);
                }
                response = executeRequest(httpGet, uriMaker, 0, listener);
                return checkAndReturnResponse(response);
            } catch (IOException e) {
                ReaperUtil.traceThrowableLog(e);
                Log.d(TAG, "doGetResponse," + tryCount + ",exception");
                if (tryCount == RETRY_TIMES - 1) {
                    // 4次都失败了直接抛出此异常
                    throw e;
                }
                Utility.sleepForMilliseconds(HTTP_REQUEST_INTERVAL_SLEEP_TIME);
                tryCount++;
            }
        }
        throw new IOException("Http get failed after retry.");
    }
    
    /**
     * Applies the maker's headers and connection/socket timeouts, then sends the request. tryCount
     * is shared by both recovery cases: a 401 at tryCount 0 or 1 resets the lpsust, rebuilds the
     * URI and sends again, so a third 401 is returned and checkAndReturnResponse turns it into
     * STAuthorizationException; an UnknownHostException at tryCount 0..3 resets the address and
     * sends again, and at 4 it is rethrown. Other IOExceptions go straight to the caller's retry
     * loop.
     */
    private static HttpResponse executeRequest(HttpRequestBase request, HttpURIMaker uriMaker,
            int tryCount, OnCancelListenner listener) throws IOException, UserCancelException {
        HttpResponse response = null;
        try {
            // Headers are added again on every recursive send, because the same request object is
            // reused with a new URI.
            uriMaker.addRequestHeaders(request);
            HttpParams params = request.getParams();
            HttpConnectionParams.setConnectionTimeout(params,
                    uriMaker.getConnectionTimeout());
            HttpConnectionParams.setSoTimeout(params, uriMaker.getSoTimeout());
            response = currentClient().execute(request);
            StatusLine sl = response.getStatusLine();
            if (sl.getStatusCode() == 401) {
                // the full URI carries the lpsust token, so only the path is logged
                Log.e(TAG, sl + ", try to get a new lpsust: "
                        + request.getURI().getPath());
                if(listener != null && listener.isCanceled()) {
                    readAndPrintResponse(response);
                    throw new UserCancelException();
                }
                if (tryCount < 2) {
                    // The 401 body is read and logged before the same request object is sent
                    // again.
                    readAndPrintResponse(response);
                    uriMaker.resetLpsust();
                    request.setURI(uriMaker.make());
                    return executeRequest(request, uriMaker, tryCount + 1, listener);
                }
            }
        } catch (UnknownHostException e) {
            if (tryCount < 4) {
                uriMaker.resetAddress();
                request.setURI(uriMaker.make());
                return executeRequest(request, uriMaker, tryCount + 1, listener);
            } else {
                throw e;
            }
        }
        return response;
    }

    private static HttpGet createHttpGet(String url, boolean bAddGzipHeader) {
        HttpGet httpGet = new HttpGet(url);
        if (bAddGzipHeader && (url != null)
                && (url.indexOf(HTTP_PARAM_GZIP_TRUE) < 0)) {
            httpGet.setHeader("Accept-Encoding", "gzip");
        }
        return httpGet;
    }

    private static HttpGet createHttpGet(URI uri, boolean bAddGzipHeader) {
        HttpGet httpGet = new HttpGet(uri);
        if (bAddGzipHeader && (uri != null)
                && (uri.toString().indexOf(HTTP_PARAM_GZIP_TRUE) < 0)) {
            httpGet.setHeader("Accept-Encoding", "gzip");
        }
        return httpGet;
    }    

    /**
     * Only 200 counts as success. 401 and 403 become STAuthorizationException, any code of 500 or
     * above ServiceException, and 404 ResourceNotFoundException; every other code, such as 204,
     * 302 or 400, becomes BadHttpCodeException. The error body is read and logged before each
     * throw.
     */
    private static HttpResponse checkAndReturnResponse(HttpResponse response)
            throws IOException, STAuthorizationException,
            ServiceException, ResourceNotFoundException, BadHttpCodeException {
        StatusLine sl = response.getStatusLine();
        if (sl.getStatusCode() == 200) {
            return response;
        } else if (sl.getStatusCode() == 401 || sl.getStatusCode() == 403) {
            Log.e(TAG, "Http failed, unauthorized:401");
            readAndPrintResponse(response);
            throw new STAuthorizationException();
        } else if (sl.getStatusCode() >= 500) {
            Log.e(TAG, "Http failed, server error code:" + sl.getStatusCode());
            readAndPrintResponse(response);
            throw new ServiceException();
        } else if (sl.getStatusCode() == 404) {
            Log.e(TAG, "Http failed, server error code:404");
            readAndPrintResponse(response);
            throw new ResourceNotFoundException();
        } else { // 其余的是异常
            readAndPrintResponse(response);
             throw new BadHttpCodeException("Http failed, unknown error code:" + sl.getStatusCode());
        }
    }

    /**
     * Reads the entity only to log it; with a null content stream nothing is logged, and the
     * stream is closed in every case.
     */
    private static void readAndPrintResponse(HttpResponse response) throws IOException {
    	InputStream in = null;
		try {
			in = AndroidHttpClient.getUngzippedContent(response.getEntity());
		    if (in != null) {
		        String errContent = StreamUtil.read(in);
		        Log.d(TAG, errContent);
		    }
		} finally {
			StreamUtil.close(in);
		}
    }

    private static String readResponse(HttpResponse response) throws IOException, BadHttpCodeException {
        return readResponse(response, false);
    }
    
    /**
     * Returns the whole body as a String; a non-200 status has its body logged and raises
     * BadHttpCodeException. The stream is closed in the finally block on both branches.
     */
    private static String readResponse(HttpResponse response, boolean useGzip) throws IOException, BadHttpCodeException {
        StatusLine sl = response.getStatusLine();
        InputStream in = null;
        try {
            if (sl.getStatusCode() == 200) {
                in = null;
                if(useGzip) {
                    in = response.getEntity().getContent();
                    return readFromGzipStream(in);
                } else {
                    in = AndroidHttpClient.getUngzippedContent(response.getEntity());
                    return StreamUtil.read(in);
                }
            } else {
                // 读取异常内容
                readAndPrintResponse(response);
                throw new BadHttpCodeException("service errror, response code:" + sl.getStatusCode());
            }
        } finally {
            StreamUtil.close(in);
        }
    }
    
    /**
     * Reads the whole compressed body into memory, gunzips it with GzipUtil and decodes the bytes
     * as UTF-8; the input stream is closed even when reading or unzipping fails.
     */
    private static String readFromGzipStream(InputStream gzipIn) throws IOException {
        GZIPInputStream gis = null;
        try {
            byte[] realBytes = StreamUtil.readBytes(gzipIn);
            byte[] unzipBytes = GzipUtil.ungzip(realBytes);
            return new String(unzipBytes, "UTF-8");
        } finally {
            StreamUtil.close(gis);
            StreamUtil.close(gzipIn);
        }
    }

	/**
	 * GET和POST请求通过监听器来取消
	 */
	public static interface OnCancelListenner {
		/**
		 * Receives each request just before it is sent: a new HttpGet per attempt on the GET
		 * paths, the same HttpPost on every attempt of a POST.
		 */
		void setHttpRequest(HttpRequestBase request);
		/**
		 * Not called anywhere in this class; it is left to the listener's owner.
		 */
		void cancel();
		/**
		 * Polled before each attempt is sent, and on the GET-by-HttpURIMaker path also after a
		 * 401; true leads to UserCancelException.
		 */
		boolean isCanceled();
	}
}
