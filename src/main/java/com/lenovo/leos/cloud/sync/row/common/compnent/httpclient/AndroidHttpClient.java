package com.lenovo.leos.cloud.sync.row.common.compnent.httpclient;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * The app's HTTP client, shaped like the platform's old android.net.http.AndroidHttpClient: one
 * thread-safe pooled client for all tasks, a fixed user agent, 60 s timeouts unless a request
 * sets its own, no automatic redirects and no automatic unzipping (callers use
 * {@link #getUngzippedContent}). HTTPS trusts the JVM's default trust store and checks host
 * names.
 */
public final class AndroidHttpClient extends CloseableHttpClient {
    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private final CloseableHttpClient delegate;

    AndroidHttpClient(String userAgent) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(SOCKET_OPERATION_TIMEOUT)
                .setSocketTimeout(SOCKET_OPERATION_TIMEOUT)
                .setConnectionRequestTimeout(SOCKET_OPERATION_TIMEOUT)
                .build();
        delegate = HttpClientBuilder.create()
                .setUserAgent(userAgent)
                .setDefaultRequestConfig(config)
                .setMaxConnPerRoute(10)
                .setMaxConnTotal(20)
                .disableRedirectHandling()
                .disableContentCompression()
                .build();
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request,
            HttpContext context) throws IOException {
        return delegate.execute(target, request, context);
    }

    @Override
    public void close() {
        try {
            delegate.close();
        } catch (IOException e) {
            // the pool is shut down either way
        }
    }

    @Override
    @Deprecated
    public HttpParams getParams() {
        return delegate.getParams();
    }

    @Override
    @Deprecated
    public org.apache.http.conn.ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    /**
     * The entity's content, unzipped when its Content-Encoding says gzip; null for no entity.
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        if (entity == null) {
            return null;
        }
        InputStream in = entity.getContent();
        Header encoding = entity.getContentEncoding();
        if (in != null && encoding != null && encoding.getValue() != null
                && encoding.getValue().contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        return in;
    }
}
