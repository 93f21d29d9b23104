/*
 * Sends one GET or POST over HttpURLConnection and turns the outcome into an int code: 0 for HTTP
 * 200, 1 when cancelled, 2 for unexpected exceptions, 3 for other I/O errors, 5 for any other
 * status and 6 when the host cannot be resolved. start() drives sendRequest through up to three
 * rounds of two attempts. Each attempt rebuilds the URL from the HttpURIMaker and opens a fresh
 * connection through makeConnection. A static block installs a process-wide TLS socket factory
 * whose trust manager checks the leaf certificate's dates and then defers to the platform's
 * default trust manager. cancel() sets a flag that is read before each attempt, and it may
 * disconnect the live connection.
 */
package com.lenovo.leos.cloud.sync.row.common.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.GzipUtil;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpRequestTask implements Task {
	private final static String TAG = "HttpConnection";
	private static final String SURPPORT_HTTPS_TRANSFER = "SURPPORT_HTTPS_TRANSFER";
	/**
	 * In milliseconds, used for both the connect and the read timeout, so an attempt can wait 30 s
	 * to connect and 30 s on each read.
	 */
	private int timeOut = 30000;
	HttpURLConnection httpConnection = null;
	Context context = null;
	DataOutputStream outStream = null;
	String url = null;
	String method = "GET";
	byte[] requestBody = null;
	String errorMsg = null;

	boolean cancelled = false;
	HttpURIMaker uriMaker;
	Map<String, String> headers;

	/**
	 * Stays -1 until the first attempt ends. cancel() disconnects only while it is still -1.
	 */
	int result = -1;

	/**
	 * With Devices.debug set, logs the status line before returning. An IOException from reading
	 * that line is swallowed.
	 */
	public HttpURLConnection getHttpConnection() {
		if (Devices.debug) {
			try {
				Log.v(TAG, String.format("HTTP/1.1 %d %s", httpConnection
						.getResponseCode(), httpConnection
						.getResponseMessage()));
			} catch (IOException e) {
			}
		}
		return httpConnection;
	}

	public int getResult() {
		return result;
	}

	private HttpRequestTask(Context context, String method,
			HttpURIMaker uriMaker, byte[] requestBody,
			Map<String, String> headers) {
		this.context = context;
		this.method = method;
		this.uriMaker = uriMaker;
		this.requestBody = requestBody;
		this.headers = headers;
	}

	// 使用系统默认的主机名校验
	static final HostnameVerifier NO_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// Looks up the default HttpsURLConnection verifier on each call and hands the whole
			// check to it.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	static {
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trusted certificates.
			trustManagerFactory.init((KeyStore) null);
			// 系统默认的证书链校验
			final X509TrustManager systemTrustManager =
					(X509TrustManager) trustManagerFactory.getTrustManagers()[0];

			TrustManager easyTrustManager = new X509TrustManager() {
				public void checkClientTrusted(
						X509Certificate[] chain,
						String authType) throws CertificateException {
				}

				public void checkServerTrusted(
						X509Certificate[] chain,
						String authType) throws CertificateException {
					try {
						Log.d(TAG, "checkServerTrusted chain=" + chain
								+ ",authType=" + authType);
						// An empty chain throws ArrayIndexOutOfBoundsException here. The catch
						// turns that into a CertificateException, the same as for an expired or
						// untrusted chain.
						chain[0].checkValidity();
						systemTrustManager.checkServerTrusted(chain, authType);
					} catch (Exception e) {
						Log.d(TAG, "SSL checkServerTrusted:" + e.getMessage());
						throw new CertificateException(
								"Certification not valid or trusted.");
					}
				}

				public X509Certificate[ ] getAcceptedIssuers() {
					return new X509Certificate[ 0 ];
				}
			};

			TrustManager[ ] trustManagers = new TrustManager[ ] { easyTrustManager };

			//
			// Install the trust manager
			//
			SSLContext sc = SSLContext.getInstance("TLS");
			sc
					.init(
							null,
							trustManagers,
							new SecureRandom());
			// Process-wide: every HttpsURLConnection opened afterwards uses this factory unless it
			// sets its own. If anything above throws, the stack trace is printed and the previous
			// default stays in place.
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static HttpRequestTask newPostInstance(Context context,
			HttpURIMaker uriMaker, Map<String, String> headers,
			byte[] requestBody) {
		HttpRequestTask instance = new HttpRequestTask(context,
				"POST",
				uriMaker,
				requestBody,
				headers);

		return instance;
	}

	public static HttpRequestTask newGetInstance(Context context,
			HttpURIMaker uriMaker, Map<String, String> headers) {
		HttpRequestTask instance = new HttpRequestTask(context,
				"GET",
				uriMaker,
				null,
				headers);

		return instance;
	}

	
	/**
	 * Example: a server answering 500 gives 5 on each attempt. The first round makes 2 attempts, a
	 * connected network adds 2 more, and result 5 adds another 2, so 6 in all. An unknown host
	 * with no network stops after 2 attempts with 6. A cancel during any round makes the final
	 * value 1.
	 */
	public int start() {
			tryTwoTimes();
			
			if (result != 1 && result != 0 && Utility.isNetworkConnected(context)) {
				reTryTwoTimes();
			}
			
			if (result == 5) {
				reTryTwoTimes();
			}

		return result = cancelled ? 1 : result;

	}

	private void reTryTwoTimes() {
		try {
			// Waits one second before the next pair of attempts. An interrupt only cuts this wait
			// short.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		tryTwoTimes();
	}

	private void tryTwoTimes() {
		// Stops early on success or cancel. Otherwise result holds the second attempt's code.
		for (int i = 0; i < 2;i ++) {
			result = cancelled ? 1 : sendRequest();
			if (result == 0 || result == 1)
				break;
		}
	}

	private int sendRequest() {
		int code = 0;
		int error = 0;
		try {
			// The url field is rebuilt here on every attempt, replacing any value set by the
			// make(...) calls in the handlers below.
			url = uriMaker.make().toString();
			Log.d("butnet", "make url: " + url);
			httpConnection = makeConnection(uriMaker);

			if ("POST".equalsIgnoreCase(method)) {
				outStream = new DataOutputStream(httpConnection
						.getOutputStream());

				if (Devices.debug) traceRequest();

				// A null requestBody makes write throw NullPointerException, which falls into the
				// generic catch and yields 2.
				outStream.write(requestBody);
				outStream.flush();
				outStream.close();
			}
			
			// Only status 200 counts as success.
			code = httpConnection.getResponseCode();
			
		} catch (UnknownHostException e) {
			try {
				url = uriMaker.make(true, false).toString();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// 网络错误
			return error = 6;
		} catch (IOException e) {
			// Timeouts and other I/O failures, except UnknownHostException, give 3.
			return error = 3;
		} catch (Exception e) {
			e.printStackTrace();
			return error = 2;
		} finally {
			// Any outcome other than 200 ends here. On 401 the URL is remade with make(false,
			// true). The error body is read into errorMsg, the connection is closed and the caught
			// error's result, or else 5, is returned.
			if (code != 200) {
				if (code == 401) {
					try {
						url = uriMaker.make(false, true).toString();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// code stays 0 after any exception, so caught failures also pass through this
				// branch. The return below replaces the catch's own return but keeps its value,
				// because error was assigned first.
				if (httpConnection != null){
					readErrorStream(httpConnection.getErrorStream());
				}
				closeConnection();
				return error != 0 ? error : 5;//服务器接收到请求 但是状态不对 比如 400,500等
			}
		}
		// Reached only with status 200. The connection is left open, so callers of
		// getHttpConnection() can read the body.
		return 0;
	}

	/**
	 * Logs the method, the query passed through Devices.USTReplace and both timeouts in seconds
	 * (30000 ms shows as 30). It then logs the body as UTF-8, ungzipped first when the query
	 * contains gzip=true.
	 */
	private void traceRequest() throws URISyntaxException {
		String uri = httpConnection.getURL().getQuery();
		int timeout = httpConnection.getConnectTimeout();
		int soTimeout = httpConnection.getReadTimeout();

		Log.v(TAG, String
				.format("%s %s => %d,%d",
						httpConnection.getRequestMethod(),
						Devices.USTReplace(uri),
						timeout / 1000,
						soTimeout / 1000));

		byte[] body = this.requestBody;

		if (uri.contains("gzip=true"))
			body = GzipUtil.ungzip(this.requestBody);

		try {
			Log.v(TAG, "BODY: " + new String(body, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * A null stream returns "" and leaves errorMsg as an earlier attempt set it. A read failure
	 * also keeps the earlier value.
	 */
	private String readErrorStream(InputStream inStream) {
		if (inStream == null)
			return "";
		try {
			errorMsg = new String(IOUtils.readFully(inStream, 0, true));
		} catch (IOException e) {

			e.printStackTrace();

		}
		return errorMsg;
	}

	private void clearInputStream(InputStream in) {
		try {
			IOUtils.readFully(in, 0, true);
		} catch (IOException e) {
		}
	}

	private void closeConnection() {

		try {
			if (httpConnection != null) {
				//需要读取服务器响应，否则httpclient认为客户端没有处理好，阻止下次重用 连接，和也必须关闭连接
				clearInputStream(httpConnection.getErrorStream());
				// On an error status getInputStream throws IOException. The catch swallows it, and
				// finally still disconnects.
				clearInputStream(httpConnection.getInputStream());
			}
		} catch (Exception e) {
		} finally {
			if (httpConnection != null)
				httpConnection.disconnect();
		}
	}

	/**
	 * Opens the url field set by sendRequest. uriMaker only adds headers here.
	 */
	private HttpURLConnection makeConnection(HttpURIMaker uriMaker) throws MalformedURLException, IOException {
		// The setting defaults to true. When it is false, an https URL is switched to plain http
		// before opening.
		if(!SettingTools.readBoolean(context, SURPPORT_HTTPS_TRANSFER,true)){
			if(url.toLowerCase().startsWith("https:")){
				url=url.replace("https:", "http:");
				Log.d(TAG, "replace ssl url:"+url);
			}
		}
		Log.d(TAG, "open url:"+url);
		
		HttpURLConnection conn;
		if(url.toLowerCase().startsWith("https:")){
			conn  =  (HttpsURLConnection)new URL(url).openConnection();
			((HttpsURLConnection)conn).setHostnameVerifier(NO_VERIFIER);
		}else{
			conn  =  (HttpURLConnection)new URL(url).openConnection();
		}
		conn.setConnectTimeout(timeOut);
		conn.setReadTimeout(timeOut);

		// Output is enabled only for POST, because sendRequest calls getOutputStream only for
		// POST.
		if ("POST".equalsIgnoreCase(method)) {
			conn.setDoOutput(true);
		}

		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod(method);
		
		// A later setRequestProperty replaces an earlier value for the same key, so uriMaker
		// headers, Content-Length and User-Agent take precedence over the caller's headers.
		if (headers != null) {
			Set<Map.Entry<String, String>> h = headers.entrySet();
			for (Map.Entry<String, String> entry : h) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}
		
		uriMaker.addRequestHeaders(conn);

		if (requestBody != null)
			conn.setRequestProperty("Content-Length", String.valueOf(requestBody.length));

		conn.setRequestProperty("User-Agent", Utility.getUserAgent(context));

		return conn;
	}

	/**
	 * Makes up to two rounds, 200 ms apart. While no attempt has finished (result is still -1),
	 * each round disconnects the current connection. Once result is set it stops and leaves the
	 * flag to end later attempts.
	 */
	public void cancel() {
		cancelled = true;

		// 尝试两次中断连接
		for (int i = 2; i > 0; i--) {
			if (result != -1) {
				break;
			}
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			try {
				Thread.sleep(200);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	
	public String getErrorMsg() {
		return null;
	}

}
