/*
 * Builds request URIs for cloud sync calls from a server root, a relative business path and an
 * optional lpsust token, and queues one-shot headers for the next request. The root comes either
 * from the static sid table or from rotating through serverAddress, and is switched to https when
 * ssl is set. The token is fetched through LenovoIDApi and cached per instance. make() picks the
 * address, then the token, then assembles the URI, and throws IOException when no root was found.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpRequestBase;

public class HttpURIMaker {

    private static final String TAG = "HttpURIMaker";
    /**
     * 保存req字符串 每个模块sid和服务器地址的映射关系
     */
    private static final Map<String, String> MODULE_SERVER_URL_MAP = new HashMap<String, String>();
    private static Map<String, String> localeCache = new HashMap<String, String>();
    private String sid; // 请求的sid
    private String rid;
    private String bizUrl; //请求的url
    private String[] serverAddress; //服务地址
    private String lpsust; //lpsust
    /**
     * Root chosen by makeServerAddress; it stays cached across make calls unless a refresh is
     * asked for, and while it is null makeURI yields no URI.
     */
    private String curAddress;
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * Counts picks from serverAddress; it grows on each pick and is taken modulo the array length.
     */
    private int addressIndex = 0;
    private boolean ssl = true;
    private Context mContext;
    private boolean addLpsust = true;
    /**
     * Both timeouts default to 30 000 ms and are only stored and read through the getters here.
     */
    private int connectionTimeout = 30 * 1000;
    private int soTimeout = 30 * 1000;

    public HttpURIMaker(Context context, String bizUrl, String sid, String rid, boolean addLpsust) {
        // Context and sid are required; rid and bizUrl may be null, and a null bizUrl later
        // becomes an empty path.
        if (context == null || sid == null) {
            throw new IllegalArgumentException("HttpUrIMaker params is null");
        }

        // bizUrl must be relative, such as "v2/list?x=1", because makeURI appends it directly
        // after the root.
        if (bizUrl != null && (bizUrl.startsWith("http://") || bizUrl.startsWith("https://"))) {
            throw new IllegalArgumentException("BizUrl should not start with https:// or http://");
        }

        this.mContext = context;
        this.bizUrl = bizUrl;
        this.sid = sid;
        this.rid = rid;
        this.addLpsust = addLpsust;

    }

    public HttpURIMaker(Context context, String sid, String rid) {
        this(context, null, sid, rid);
    }

    public HttpURIMaker(Context context, String bizUrl, String sid, String rid) {
        this(context, bizUrl, sid, rid, true);
    }


    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    /**
     * 修改 bizUrl
     *
     * @param bizUrl
     */
    public HttpURIMaker resetBizUrl(String bizUrl) {
        // Unlike the constructor, a null bizUrl here throws NullPointerException from startsWith.
        if (bizUrl.startsWith("http://") || bizUrl.startsWith("https://")) {
            throw new IllegalArgumentException("BizUrl should not start with https:// or http://");
        }

        this.bizUrl = bizUrl;
        return this;
    }

    /**
     * 重新获取服务器地址
     */
    public HttpURIMaker resetAddress() {
        // Forces a new root pick, which advances the rotation when a server list exists; the
        // cached token is left alone.
        makeServerAddress(true);
        return this;
    }

    /**
     * 重新获取lpsust
     */
    public HttpURIMaker resetLpsust() {
        makeLpsust(true);
        return this;
    }

    /**
     * 制作URL
     *
     * @param ignoreAddressBuffer true:表示服务器地址需要重新获取(不使用缓存的地址) false:服务器地址如果已缓存，将使用缓存的地址
     * @param ignoreLpsustBuffer  true:表示需要重新获取用户信息验证信息 false:如果有缓存的验证信息，将使用缓存的验证信息
     */
    public URI make(boolean ignoreAddressBuffer, boolean ignoreLpsustBuffer) throws IOException {
        // The root is resolved before the token; a null URI afterwards means neither the sid table
        // nor a server list gave an address.
        makeServerAddress(ignoreAddressBuffer);
        makeLpsust(ignoreLpsustBuffer);
        URI uri = makeURI();
        if (uri == null) {
            throw new IOException("Url is null");
        }
        return uri;
    }

    /**
     * 使用缓存的服务器地址和验证信息制作URL
     */
    public URI make() throws IOException {
        return make(false, false);
    }

    private URI makeURI() throws IOException {
        URI uri = null;
        if (curAddress != null) {
            String urlString = curAddress;
            if (addLpsust) {
                urlString = urlString + appendBizUrlAndLpsust();
            } else {
                urlString = urlString + appendBizUrl();
            }

            // The _t_ millisecond value makes each built URI differ; it joins with & when a query
            // already exists, otherwise with ?.
            if (urlString.indexOf('?') >= 0) {
                urlString += "&_t_=" + System.currentTimeMillis();
            } else {
                urlString += "?_t_=" + System.currentTimeMillis();
            }
            uri = URI.create(urlString);
            if (Devices.debug) {
                String url = uri.toString();
                Log.i(TAG, "maked URI is " + Devices.USTReplace(url));
            }

        }
        return uri;
    }

    private String appendBizUrlAndLpsust() {
        String url = bizUrl == null ? "" : bizUrl;
        // Without a token the path is returned unchanged, so the request carries no lpsust
        // parameter.
        if (lpsust == null) { // 如果不能获取到ust
            return url;
        }
        if (url.indexOf('?') > 0) {
            return url + "&lpsust=" + lpsust;
        }

        return url + "?lpsust=" + lpsust;

    }

    private String appendBizUrl() {
        return bizUrl == null ? "" : bizUrl;
    }

    // 制作缓存
    private void makeLpsust(boolean ignoreLpsustBuffer) {
        // Reuses the cached token unless it is null or a refresh is asked for; the refresh flag is
        // also passed on to getStData.
        if (lpsust == null || ignoreLpsustBuffer) {
            lpsust = LenovoIDApi.getStData(mContext, rid, ignoreLpsustBuffer);
        }

    }

    // 制作地址
    private void makeServerAddress(boolean ignoreAddressBuffer) {
        Log.d(TAG, "serverAddress=" + serverAddress);
        // With no server list, the root comes from the sid table; the system property
        // sync.cloud.root, when set, replaces its host. The exception is never thrown; it only
        // records the caller's stack in the log.
        if (serverAddress == null || serverAddress.length == 0) {

            String moduleRootPath = MODULE_SERVER_URL_MAP.get(sid);
            Log.d(TAG, "moduleRootPath=" + moduleRootPath);
            if (!TextUtils.isEmpty(moduleRootPath)) {
                RuntimeException re = new RuntimeException();
                re.fillInStackTrace();
                Log.d(TAG, "Use default host: " + moduleRootPath, re);
                curAddress = moduleRootPath.replace("http://sync-api.example/",
                        System.getProperty("sync.cloud.root", "http://sync-api.example/"));
            }
        }

        // Example with three servers and addressIndex 0: index 3-1-0 = 2, the last server; later
        // picks give 1, then 0, then 2 again, since % binds before the subtraction. A list pick
        // replaces a cached root only when that root is null or a refresh was asked for.
        if ((curAddress == null || ignoreAddressBuffer) && serverAddress != null && serverAddress.length > 0) {//需获取最新的地址
            curAddress = serverAddress[serverAddress.length - 1 - addressIndex++ % serverAddress.length];
            Log.d(TAG, "curAddress:" + curAddress);
        }

        // Only the scheme changes; an https root contains no "http:" substring, so repeated calls
        // leave it as it is.
        if (ssl && curAddress != null) {
            curAddress = curAddress.replace("http:", "https:");
            Log.d(TAG, "ssl url:" + curAddress);
        }

    }

    public void setSSL(boolean ssl) {

        this.ssl = ssl;
    }

    /**
     * Copies every queued header onto the request and then empties the queue, so headers apply to
     * one request only; a later call adds nothing until addHeader is used again.
     */
    public void addRequestHeaders(HttpRequestBase request) {
        if (!isHeaderEmpty()) {
            Set<Map.Entry<String, String>> entrySet = headers.entrySet();
            for (Map.Entry<String, String> header : entrySet) {
                request.addHeader(header.getKey(), header.getValue());
            }
            headers.clear();
        }
    }

    /**
     * Same one-shot rule as the HttpRequestBase variant; setRequestProperty replaces any earlier
     * value for the same key.
     */
    public void addRequestHeaders(HttpURLConnection conn) {
        if (!isHeaderEmpty()) {
            Set<Map.Entry<String, String>> entrySet = headers.entrySet();
            for (Map.Entry<String, String> header : entrySet) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            headers.clear();
        }
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void clearHeader() {
        headers.clear();
    }

    public boolean isHeaderEmpty() {
        return headers.isEmpty();
    }

    static {
        // Default root per module sid, read by makeServerAddress when the instance has no server
        // list; every entry shares the host prefix that makeServerAddress rewrites.
        MODULE_SERVER_URL_MAP.put("rpim001", "http://sync-api.example/pimapi/");
        MODULE_SERVER_URL_MAP.put("rpms001", "http://sync-api.example/smsapi/");
        MODULE_SERVER_URL_MAP.put("rmms001", "http://sync-api.example/mmsapi/");
        MODULE_SERVER_URL_MAP.put("rpms001", "http://sync-api.example/smsapi/");
        MODULE_SERVER_URL_MAP.put("rpca001", "http://sync-api.example/appapi/");
        MODULE_SERVER_URL_MAP.put("rpcp001", "http://sync-api.example/photoapi/");
        MODULE_SERVER_URL_MAP.put("rpdo001", "http://sync-api.example/docapi/");
        MODULE_SERVER_URL_MAP.put("rpat001", "http://sync-api.example/active/");
        MODULE_SERVER_URL_MAP.put("rpcx001", "http://sync-api.example/shareapi/");
        MODULE_SERVER_URL_MAP.put("rpng001", "http://sync-api.example/netdisk/");
    }

}
