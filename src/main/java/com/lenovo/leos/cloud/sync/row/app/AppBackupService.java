/*
 * Talks to the app backup cloud service: it builds JSON or multipart requests, sends them through
 * BaseNetWorker, and turns responses into HttpResult subclasses or exceptions. Every JSON call
 * runs executeMethod, then onResponse, then onException and, on status 200, wapper and toString.
 * Downloads of APKs, icons and app data stream to local files while reporting progress and polling
 * a cancel flag. App data travels through the SD copy handled by BackupUtils: zipAppdata creates
 * the file, uploadAppdata sends it through the Pilot OSS client, and downloadAppdata fetches it
 * and restores it into the installed package. One singleton holds the context, the BackupUtils and
 * the PolitService that uploadAppdata stores before uploading.
 */
package com.lenovo.leos.cloud.sync.row.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.SelectableAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.Version;
import com.lenovo.leos.cloud.sync.row.app.data.util.BackupUtils;
import com.lenovo.leos.cloud.sync.row.app.data.util.PolitService;
import com.lenovo.leos.cloud.sync.row.app.http.result.AppResult;
import com.lenovo.leos.cloud.sync.row.app.http.result.BackupCheckResult;
import com.lenovo.leos.cloud.sync.row.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.row.app.http.result.RecoveryCheckResult;
import com.lenovo.leos.cloud.sync.row.app.utils.ExceptionUtils;
import com.lenovo.leos.cloud.sync.row.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.CancelListener;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.FileBodyOffset;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.HttpCancelException;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.HttpProgressListener;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.pilot.CallbackData;
import com.lenovo.pilot.OssManager;
import com.lenovo.pilot.PilotException;
import com.lenovo.pilot.PilotOssListener;
import com.lenovo.pilot.PilotOssObjectBase;
import com.lenovo.pilot.TaskStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBackupService {
    /**
     * Last fallback charset in toString, used when neither the entity nor the charset field names
     * one.
     */
    private final String ISO_8859_1 = "ISO-8859-1";
	/**
	 * Caps the attempt loop in uploadAppdata2Polit; with 1 it makes exactly one attempt unless
	 * cancel is already set.
	 */
	public static final int RETRY_TIMES = 1;
	private static final String TAG = "AppBackupService";
	 /**
	  * Prefixed onto every relative path by make, so "/backupcheck" becomes "v3/backupcheck"
	  * before Utility builds the URI.
	  */
	 private static String version = "v3";
	/**
	 * Default charset for decoding responses that declare none and for the icon multipart entity.
	 */
	private String charset = HTTP.UTF_8;
	private Context mContext;
	private static AppBackupService service;
	private BackupUtils backupUtil;
	/**
	 * Assigned only in uploadAppdata; uploadAppdata2Polit reads it, so the upload must always go
	 * through uploadAppdata.
	 */
	private PolitService politService;
	/**
	 * Stores the context exactly as passed; getInstance then swaps in the application context
	 * whenever that context is non-null.
	 */
	private AppBackupService(Context context) {
		this.mContext = context;
		this.backupUtil = new BackupUtils(context);
	}

	/**
	 * Synchronized lazy singleton. Each call with a non-null context refreshes mContext to the
	 * application context, so the long-lived instance keeps no reference to an Activity; a null
	 * context keeps the previous one.
	 */
	public synchronized static AppBackupService getInstance(Context context) {
		if (service == null) {
			service = new AppBackupService(context);
		}
		if (context != null) {
			service.mContext = context.getApplicationContext();
		}
		return service;
	}

	/**
	 * Builds the base request body for backupCheck and recoveryCheck from static Devices fields.
	 * device_id gets a fixed literal when Devices.deviceId is null.
	 */
	private synchronized JSONObject buildDeviceInfoJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("device_id", Devices.deviceId==null?"000000000000":Devices.deviceId);
		json.put("device_model", Devices.deviceModel);
		json.put("os_version", Devices.sdk);
		json.put("lang", Devices.getLanguage());
		json.put("screen", Devices.screen);
		json.put("dpi", Devices.dpi);
		return json;
	}

	/**
	 * Lists the exception kinds that onException rethrows unchanged instead of wrapping:
	 * authorization failure, cancellation and unresolvable host.
	 */
	boolean onExceptionThrow(Exception e) {
		if (e instanceof STAuthorizationException || e instanceof HttpCancelException || e instanceof UnknownHostException) {
			return true;
		}
		return false;
	}

	/**
	 * Treats missing responses and socket errors as transient. A NullPointerException counts as
	 * transient only when its top stack frame lies inside an org.apache.http.impl.client class.
	 */
	boolean onExceptionContinue(Exception e) {
		if (e instanceof NoHttpResponseException || e instanceof SocketException) {
			return true;
		}

		if (e instanceof NullPointerException) {
			StackTraceElement[] elements = e.getStackTrace();
			if (elements != null && elements.length > 0 && elements[0].getClassName().startsWith("org.apache.http.impl.client")) {
				return true;
			}
		}

		return false;
	}

	@SuppressWarnings("unchecked")
	private <T> T wapper(HttpEntity entity, T result) {
		HttpResult res = (HttpResult) result;
		try {
			String html = toString(entity);
			if (Devices.debug) {
				Log.d(TAG, "" + html);
			}

			if (isJosnString(html)) {
				try {
					JSONObject json = new JSONObject(html);
					res.parse(json);
				} catch (Exception e) {
					Log.e(TAG, "Parse json error!", e);
				}
			} else {
				res.setError("Unknown protocol response!");
				res.setResult(HttpStatus.SC_INTERNAL_SERVER_ERROR/*服务器内部错误*/);
				if (Devices.debug) {
					Log.d(TAG, "Error response: " + html);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	  /**
	   * Reads the whole entity as text. The charset comes from the entity, then the charset field,
	   * then ISO-8859-1. The initial buffer size is the declared length, or 4096 when the length
	   * is unknown (-1).
	   */
	  private String toString(final HttpEntity entity) throws IOException, ParseException {
	        InputStream instream = AndroidHttpClient.getUngzippedContent(entity);

	        Reader reader = null;
	        try {
	        	
	            // Checked before the int cast below, so a length above Integer.MAX_VALUE cannot
	            // wrap to a negative buffer size.
	            if (entity.getContentLength() > Integer.MAX_VALUE) {
	                throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
	            }
	            int i = (int)entity.getContentLength();
	            if (i < 0) {
	                i = 4096;
	            }
	            String charset = EntityUtils.getContentCharSet(entity);
	            if (charset == null) {
	                charset = this.charset;
	            }
	            if (charset == null) {
	                charset = ISO_8859_1;
	            }
	            reader = new InputStreamReader(instream, charset);
	            CharArrayBuffer buffer = new CharArrayBuffer(i);
	            char[] tmp = new char[1024];
	            int l;
	            while((l = reader.read(tmp)) != -1) {
	                buffer.append(tmp, 0, l);
	            }
	            return buffer.toString();
	        } finally {
	        	// Closing the reader also closes the ungzipped stream it wraps.
	        	StreamUtil.close(reader);
	        }
		}

	/**
	 * Only the first non-blank character is tested, so "{broken" passes here and then fails inside
	 * JSONObject, where wapper logs the error.
	 */
	private boolean isJosnString(String html) {
		boolean flag = false;
		if (html != null) {
			html = html.trim();
			if (html.startsWith("{") || html.startsWith("[")) {
				flag = true;
			}
		}
		return flag;
	}

	private HttpURIMaker make(String uri) {
		return Utility.getAppURIMaker(mContext, version + uri);
	}

	public BackupCheckResult backupCheck() throws IOException, STAuthorizationException {
		return backupCheck(false);
	}
	
	/**
	 * Sends the device info, every local app from Devices.localAppList(mContext, false) and the
	 * datalist flag. If building the body fails, the error is printed and the POST still goes out
	 * with a null body.
	 */
	public BackupCheckResult backupCheck(boolean isShowDatalist) throws IOException, STAuthorizationException {
		String data = null;
		try {
			JSONObject json = buildDeviceInfoJson();
			List<SelectableAppInfo> localAppList = Devices.localAppList(mContext, false);
			JSONArray array = new JSONArray();
			for (AppInfo appInfo : localAppList) {
				array.put(appInfo.asJson());
			}
			json.put("applist", array);
			json.put("datalist", isShowDatalist);	
			data = json.toString();
			if (Devices.debug) {
				Log.d(TAG, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return executeMethod("POST", "/backupcheck", data, true, new BackupCheckResult());
	}

	public RecoveryCheckResult recoveryCheck() throws IOException, STAuthorizationException {
		return recoveryCheck(false);
	}

	/**
	 * Reloads the statistics app data before querying. Parameters travel in the query string, e.g.
	 * "/appquery?dl=true&lang=<language>". The GET branch of executeMethod does not send the data
	 * argument. On JSONException the empty result created above is returned.
	 */
	public RecoveryCheckResult recoveryCheck(boolean isDataList) throws IOException, STAuthorizationException {
		RecoveryCheckResult result = new RecoveryCheckResult();
		try {
			StatisticsInfoDataSource.getInstance(mContext).reloadAppData();

			JSONObject json = buildDeviceInfoJson();
			String data = json.toString();
			result = executeMethod("GET", "/appquery?dl=" + isDataList + "&lang=" + Devices.getLanguage(), data, true, result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Posts each app's asJson() under "applist". A JSONException is printed and null is returned.
	 */
	public HttpResult uploadExistApp(List<LocalAppInfo> apps) throws IOException, STAuthorizationException {
		HttpResult result = null;
		try {
			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();
			for (LocalAppInfo app : apps) {
				array.put(app.asJson());
			}
			json.put("applist", array);
			String data = json.toString();
			result = executeMethod("POST", "/applink", data, false, new HttpResult());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public HttpResult getCloudBackupCount() throws IOException, STAuthorizationException {
		return executeMethod("GET", "/appcount?mc=true", null, false, new HttpResult());
	}

	/**
	 * Takes a prebuilt JSON body; deleteApp(List) builds one and delegates here.
	 */
	HttpResult deleteApp(String parameters) throws IOException, STAuthorizationException {
		return executeMethod("POST", "/removelink", parameters, false, new HttpResult());
	}

	private boolean isPost(String method) {
		return "POST".equals(method);
	}

	/**
	 * Raises any transport exception first, then fails on a missing response. It maps status
	 * codes: 200 parses the body, 404 throws HttpCancelException, 400/500/502 throw IOException
	 * carrying the status line, 401/403 throw STAuthorizationException, and any other code throws
	 * IOException.
	 */
	public <Result> Result onResponse(HttpResponse response, Exception ex, boolean gzip, Result result) throws IOException,
			STAuthorizationException {
		onException(ex);

		if (response == null) {
			throw new IOException();
		}

		StatusLine statusLine = response.getStatusLine();
		String message = statusLine.toString();
		switch (statusLine.getStatusCode()) {
		case HttpStatus.SC_OK:
			result = wapper(response.getEntity(), result);
			break;
		case HttpStatus.SC_NOT_FOUND:
			throw new HttpCancelException(message);
		case HttpStatus.SC_BAD_GATEWAY:
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
		case HttpStatus.SC_BAD_REQUEST:
			throw new IOException(message);
		case HttpStatus.SC_FORBIDDEN:
		case HttpStatus.SC_UNAUTHORIZED:
			throw new STAuthorizationException();
		default:
			if (Devices.debug) {
				Log.i(TAG, "Response: " + statusLine.toString());
			}
			throw new IOException(message);
		}

		return result;
	}

	/**
	 * Rethrows ex inside the try so one catch handles every type. A null ex returns normally.
	 * Kinds accepted by onExceptionThrow are rethrown as-is; all others are printed and wrapped in
	 * an IOException that keeps the message and cause.
	 */
	protected void onException(Exception ex) throws IOException {
		try {
			if (ex != null) {
				throw ex;
			}
		} catch (Exception e) {
			if (onExceptionThrow(ex)) {
				throw (IOException) e;
			} else {
				e.printStackTrace();
			}
			throw new IOException(ex.getMessage(), e);
		}
	}

	@SuppressWarnings("rawtypes")
	protected <Result> Result executeMethod(String method, HttpURIMaker uriMaker, MultipartEntity entity, boolean gzip, Result result)
			throws IOException, STAuthorizationException {
		HttpResponse response = null;
		Exception ex = null;
		try {
            if (isPost(method)) {
                response = BaseNetWorker.doPostResponse(mContext, uriMaker, entity);
            } else {
                response = BaseNetWorker.doGetResponse(mContext, uriMaker, false, null);
            }
		} catch (Exception e) {
			ex = e;
		}
		return onResponse(response, ex, gzip, result);
	}

	@SuppressWarnings("rawtypes")
    protected <Result> Result executeMethod(String method, String uri, String data, boolean gzip, Result result)
			throws IOException, STAuthorizationException {

		HttpURIMaker uriMaker = make(uri);
		HttpResponse response = null;
		Exception ex = null;
		try {
			if (isPost(method)) {
                response = BaseNetWorker.doPostResponse(mContext, uriMaker, data, false);
            } else {
                response = BaseNetWorker.doGetResponse(mContext, uriMaker, false, null);
            }
		} catch (Exception e) {
			ex = e;
		}
		return onResponse(response, ex, gzip, result);
	}

	/**
	 * Returns null on a non-200 status or any exception, so callers must null-check. On success
	 * the ungzipped body is written to NewIconCache's path for the package.
	 */
	public File downloadIcon(String packageName, String url) throws IOException {
		InputStream in = null;
		File iconPath = null;
		try {
			HttpResponse response = BaseNetWorker.doGetResponse(this.mContext, url, true);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}

			in = AndroidHttpClient.getUngzippedContent(response.getEntity());

			iconPath = NewIconCache.getIconPath(mContext, packageName);
			IOUtils.write(in, iconPath, true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			IOUtils.cleanup(in);
		}
		return iconPath;
	}

	/**
	 * The version parameter shadows the static API version field. If Devices.isDownload reports
	 * the file is already present, the method returns result 0 with that file and makes no
	 * request. Otherwise result codes are 0 for success, 2 for an IOException that ExceptionUtils
	 * treats as no space, and 1 for other non-IO exceptions, where the file becomes null;
	 * remaining IOExceptions become AbortException.
	 */
	public AppResult downloadApp(AppInfo app, Version version, HttpProgressListener listener, CancelListener cancel) throws IOException,
			STAuthorizationException {
		AppResult result = new AppResult();

		File temp = Devices.getDownloadFile(app.getPackageName(), app.getSize());
		if (Devices.isDownload(app, version)) {
			if (Devices.debug) {
				Log.d(TAG, "The version exists local!");
			}
			result.setResult(0);
			result.setDownloadFile(temp);
		} else {
			InputStream in = null;
			FileOutputStream out = null;
			try {
				HttpResponse response = BaseNetWorker.doGetResponse(this.mContext, version.getUrl(), true);

				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
					throw new IOException("Network request fail!");
				}

				in = AndroidHttpClient.getUngzippedContent(response.getEntity());
				out = getOutputStream(temp);

				byte[] buf = new byte[8192];
				int len = 0;
				int total = (int) app.getSize();
				int writeLen = 0;
				while ((len = in.read(buf)) > -1) {
					// Checked after each read and before writing; the partial file is deleted and
					// the HttpCancelException is rethrown by the first catch.
					if (cancel.isCanneled()) {
						temp.delete();
						throw new HttpCancelException();
					}
					out.write(buf, 0, len);
					writeLen += len;
					listener.onTransferProgress(writeLen, total);
				}

				// The byte count must equal the declared app size. For example, a 1,048,576-byte
				// app whose stream ends at 1,040,000 bytes throws IOException, which becomes
				// AbortException unless it is classed as no space.
				if (writeLen != total) {
					Log.e(TAG, "downloaded file lentgh mismatching!");
					throw new IOException("download file has not been completed!");
				} else {
					if (Devices.debug) {
						Log.d(TAG, "download done! " + app.getPackageName());
					}
				}
				result.setResult(0);
			} catch (HttpCancelException e) {
				throw e;
			} catch (STAuthorizationException hae) {
				throw hae;
			} catch (IOException ioe) {
				if (!ExceptionUtils.onNoneSpaceIOException(mContext, ioe)) {
					if (Devices.debug) {
						Log.d(TAG, "Occured IOException!", ioe);
					}
					throw new AsyncTaskExecuter.AbortException(ioe);
				} else {
					// The partial file is kept and returned with code 2 here, unlike
					// downloadAppdata, which deletes it.
					result.setResult(2);
					result.setError(ioe.getMessage());
				}
			} catch (Exception e) {
				result.setResult(1);
				result.setError(e.getMessage());
				Log.e(TAG, "Exception", e);
				temp = null;
			} finally {
				// Both streams are closed on every path, including the rethrown cancel and
				// authorization exceptions.
				StreamUtil.asynchronousClose(in);
				IOUtils.cleanup(out);
			}
			result.setDownloadFile(temp);
		}
		return result;
	}

	/**
	 * Removes any earlier data file first so stale data is never restored. It then runs the same
	 * read loop as downloadApp, with the total taken from getAppDataSize, and finally hands the
	 * file to restoreDataFromSD. Failure paths set temp to null, so the restore is skipped; thrown
	 * exceptions skip it entirely.
	 */
	public AppResult downloadAppdata(CloudAppInfo cloudAppInfo, HttpProgressListener listener, CancelListener cancel) throws IOException,
			STAuthorizationException {
		AppResult result = new AppResult();
		File temp = backupUtil.getDataFile(cloudAppInfo.getPackageName());
		if (backupUtil.isDataFileExists(cloudAppInfo.getPackageName())) {
			backupUtil.deleteDataFile(cloudAppInfo.getPackageName());
		}
		
		InputStream in = null;
		FileOutputStream out = null;
		try {
			HttpResponse response = BaseNetWorker.doGetResponse(this.mContext, cloudAppInfo.getDataurl(), true);

			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("Network request fail!");
			}

			in = AndroidHttpClient.getUngzippedContent(response.getEntity());
			out = getOutputStream(temp);

			byte[] buf = new byte[8192];
			int len = 0;
			int total = (int) cloudAppInfo.getAppDataSize().longValue();
			int writeLen = 0;
			while ((len = in.read(buf)) > -1) {
				if (cancel.isCanneled()) {
					temp.delete();
					throw new HttpCancelException();
				}
				out.write(buf, 0, len);
				writeLen += len;
				listener.onTransferProgress(writeLen, total);
			}

			if (writeLen != total) {
				Log.e(TAG, "downloaded file lentgh mismatching!");
				throw new IOException("download file has not been completed!");
			} else {
				if (Devices.debug) {
					Log.d(TAG, "download done! " + cloudAppInfo.getPackageName());
				}
			}
			result.setResult(0);
		} catch (HttpCancelException e) {
			throw e;
		} catch (STAuthorizationException hae) {
			throw hae;
		} catch (IOException ioe) {
			if (!ExceptionUtils.onNoneSpaceIOException(mContext, ioe)) {
				if (Devices.debug) {
					Log.d(TAG, "Occured IOException!", ioe);
				}
				throw new AsyncTaskExecuter.AbortException(ioe);
			} else {
				result.setResult(2);
				result.setError(ioe.getMessage());
				// Closes the output before deleting the file; the finally block then runs cleanup
				// again on the closed stream.
				IOUtils.cleanup(out);
				temp.delete();
				temp = null;
			}
		} catch (Exception e) {
			result.setResult(1);
			result.setError(e.getMessage());
			Log.e(TAG, "Exception", e);
			temp = null;
		} finally {
			StreamUtil.asynchronousClose(in);
			IOUtils.cleanup(out);
		}

		this.restoreDataFromSD(cloudAppInfo, temp);
		result.setDownloadFile(temp);

		return result;
	}
	
	/**
	 * Skips a missing or empty file. It passes the installed package's uid to BackupUtils, pauses
	 * one second, then deletes the SD copy. If the package is not installed, the error is printed
	 * and the data file stays.
	 */
	private void restoreDataFromSD(CloudAppInfo cloudAppInfo, File temp) throws IOException {
		if (temp == null || !temp.exists() || temp.length() == 0) {
			return;
		}
		
		// 将应用数据从SD卡中恢复到应用目录
		try {
			ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(cloudAppInfo.getPackageName(), 0);
			backupUtil.restoreDataFromSD(cloudAppInfo.getPackageName(), info.uid);
			Thread.sleep(1000);
			backupUtil.deleteDataFile(cloudAppInfo.getPackageName());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens in overwrite mode, so an existing file of the same name is truncated.
	 */
	private FileOutputStream getOutputStream(File temp) throws FileNotFoundException {
		FileOutputStream out;
		out = new FileOutputStream(temp);
		return out;
	}

	/**
	 * The package name is appended without URL encoding. Only a BitmapDrawable icon is sent, as a
	 * PNG at quality 100 in the part "file"; for any other drawable no request is made and null is
	 * returned. Cancel is checked once, after encoding and before sending.
	 */
	public HttpResult uploadIcon(LocalAppInfo app, CancelListener cannel) throws IOException, STAuthorizationException {
		HttpResult result = null;
		StringBuffer sb = new StringBuffer();
		sb.append("/iconupload");

		sb.append("?package_name=").append(app.getPackageName());
		sb.append("&version_code=").append(app.getVersionCode());

		HttpURIMaker maker = make(sb.toString());
		maker.addHeader("Apk-PublicKey", app.getPKMD5());

		Charset charset = Charset.forName(this.charset);
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);
		Drawable icon = app.getIcon();
		if (icon instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			ByteArrayBody iconBody = new ByteArrayBody(os.toByteArray(), "icon.png");
			entity.addPart("file", iconBody);
			os.close();
			if (cannel.isCanneled()) {
				throw new HttpCancelException();
			}
			result = executeMethod("POST", maker, entity, false, new HttpResult());
		}
		return result;
	}

	/**
	 * 用于将安装包上传到云端
	 */
	public HttpResult uploadApp(LocalAppInfo app, HttpProgressListener listener, CancelListener cannel) throws IOException,
			STAuthorizationException {
		// Identifies the upload by package name and version code in the query string; the APK
		// details travel in headers below.
		StringBuffer sb = new StringBuffer();
		sb.append("/appupload");

		sb.append("?package_name=").append(app.getPackageName());
		sb.append("&version_code=").append(app.getVersionCode());

		HttpURIMaker maker = make(sb.toString());

		File file = app.asFile();
		// Upload-Offset 0, together with the FileBodyOffset from 0 to getSize() below, sends the
		// whole APK from its start.
		maker.addHeader("Upload-Offset", "0");
		maker.addHeader("Apk-Length", Long.toString(app.getSize()));
		maker.addHeader("Apk-PublicKey", app.getPKMD5());
		maker.addHeader("Apk-Dpi", Devices.dpi);
		String name = app.getName();
		// The name is URL-encoded as UTF-8 for use in a header; if encoding fails, the raw name is
		// sent.
		try {
			name = URLEncoder.encode(name, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		maker.addHeader("Apk-Name", name);
		// Only under Locale.CHINA is the name also sent under a language-suffixed header.
		if(Locale.CHINA.equals(Locale.getDefault())){
			maker.addHeader("Apk-Name-" + Devices.getLanguage(Locale.SIMPLIFIED_CHINESE), name);
		}
		String versionName = app.getVersionName();
		// An empty or null version name is sent as "0".
		if(TextUtils.isEmpty(versionName)){
			versionName = "0";
		}
		maker.addHeader("Version-Name", versionName);
	

		Charset charset = Charset.forName(HTTP.UTF_8);
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);
		FileBodyOffset filePart = new FileBodyOffset(file, HTTP.UTF_8, 0, app.getSize());
		// Progress and cancellation for the APK body are handled inside FileBodyOffset, not in
		// this method.
		filePart.setListener(listener, cannel);
		entity.addPart("file", filePart);
		return executeMethod("POST", maker, entity, false, new HttpResult());
	}

	/**
	 * Wraps the varargs in a list for deleteApp(List).
	 */
	public HttpResult deleteApp(AppInfo... apps) throws IOException, STAuthorizationException {
		return deleteApp(Arrays.asList(apps));
	}

	/**
	 * A LocalAppInfo adds one entry. A CloudAppInfo adds one entry per stored version, using that
	 * version's code and MD5. Other AppInfo types are skipped. JSON errors are printed and give
	 * null, while IO errors and STAuthorizationException propagate.
	 */
	public HttpResult deleteApp(List<AppInfo> apps) throws IOException, STAuthorizationException {
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		String params = null;
		try {

			for (AppInfo app : apps) {
				if (app instanceof LocalAppInfo) {
					JSONObject item = new JSONObject();
					item.put("package_name", app.getPackageName());
					item.put("version_code", app.getVersionCode());
					item.put("checksum", app.getChecksum());
					array.put(item);
				} else if (app instanceof CloudAppInfo) {
					CloudAppInfo ca = (CloudAppInfo) app;
					List<Version> versions = ca.getVersions();
					// For example, a cloud app holding versions 10 and 12 yields two entries with
					// the same package_name.
					for (Version ver : versions) {
						JSONObject item = new JSONObject();
						item.put("package_name", app.getPackageName());
						item.put("version_code", ver.getVersionCode());
						item.put("checksum", ver.getMd5());
						array.put(item);
					}
				}
			}
			json.put("applist", array);
			params = json.toString();
			return deleteApp(params);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		return null;
	}
	
	
	
	/**
	 * Copies the package's data to SD through BackupUtils and returns the file that
	 * uploadAppdata2Polit later reads under the same package name. A failed copy throws an
	 * unchecked RuntimeException, not IOException.
	 */
	public File zipAppdata(String pkg) throws IOException{ 
		boolean flag = backupUtil.backupDataToSD(pkg);
		if (!flag){
			throw new RuntimeException("数据拷贝到SD错误！");
		}	
		return backupUtil.getDataFile(pkg);	
	}
	
	public void deleteDataFile(String pkg){
		backupUtil.deleteDataFile(pkg);
	}
	
	/**
	 * Obtains the PolitService for this cancel listener and stores it in the field. If Pilot is
	 * already selected and its OSS client exists, the upload starts at once; otherwise
	 * prepareUpload runs first. Both paths end in uploadAppdata2Polit.
	 */
	public HttpResult uploadAppdata(LocalAppInfo appInfo, HttpProgressListener listener, CancelListener cannel) throws Exception{		
		politService = PolitService.getInstance(this.mContext, cannel);
		
		if(politService.isByPilot() && politService.getPilotOss() != null){
			return uploadAppdata2Polit(appInfo, listener, cannel);
		}else{
			politService.prepareUpload();
			
			return uploadAppdata2Polit(appInfo, listener, cannel);
		}
		
	}
	
	/**
	 * Needs the file made by zipAppdata, or it throws FileNotFoundException. The returned result
	 * codes are 0 for success, 501 for error 403, 500 for other codes of 400 and above, and, on
	 * the first attempt, 3 for code -1 and 500 otherwise. If cancel is already set, no attempt is
	 * made and the code stays 0.
	 */
	private HttpResult uploadAppdata2Polit(LocalAppInfo appInfo, HttpProgressListener listener, CancelListener cannel) throws IOException, FileNotFoundException, InterruptedException{
		HttpResult httpResult = new HttpResult();
		int result = 0;
		
		File file = backupUtil.getDataFile(appInfo.getPackageName());	
		if (file == null || !file.exists()){
			throw new FileNotFoundException("file not found:" + (file == null ? null : file.getAbsolutePath()));
		}
		
		PilotOssListener pilotOssListenr = new PilotOssListener() {

			@Override
			public boolean onProgress(TaskStatus status, long progress, long total, Object userData, int code) {
				// The percentage is only logged: progress 512 of total 2048 gives 25. Each event
				// returns the negation of the cancel flag to the OSS object.
				int subProgress = (int) (progress *100 / total);
				listener.onTransferProgress((int)progress, (int)total);
				Log.d("tmp_prog",String.valueOf(subProgress));
				return !cannel.isCanneled();
			}
			
		};
		
		
		PilotOssObjectBase ossObject = null;
		InputStream inputStream = null;
		
		int i = 0;	
		while(i < RETRY_TIMES){
			if (cannel.isCanneled()){
				break;
			}	

			try{
				// Base URLs are set only when both URI makers exist; otherwise OssManager keeps
				// its current base.
				if(politService.getOssURIMaker1() != null 
						&& politService.getOssURIMaker2() != null){
					OssManager.setBaseUrl(politService.getOssURIMaker1().make().toString(), politService.getOssURIMaker2().make().toString());
				}
				
				// A new OSS object is created and given the listener on every attempt.
				ossObject = politService.getPilotOss().createObject("appdata", null, null);			
				ossObject.registerListener(pilotOssListenr);
				
				inputStream = new FileInputStream(file);

				CallbackData cbdata = new CallbackData();

				Map<String, String> callbackdata = new HashMap<String, String>();
				callbackdata.put("callback_packageName", appInfo.getPackageName());
				callbackdata.put("callback_versionCode", appInfo.getVersionCode()+"");
				// Concatenating with "" turns a null key into the text "null" rather than omitting
				// the entry.
				callbackdata.put("callback_publicKey", appInfo.getPKMD5()+"");
				
				cbdata.setData(callbackdata);
				
				// Sends the whole file from offset 0 with length file.length(), along with the
				// callback map.
				ossObject.putObject(inputStream, "application/octet-stream", (long) 0, file.length(), cbdata, null);
				// short pause after the upload before the object is released
				Thread.sleep(100);
				
				result = 0;			
				break;
			
			}catch (PilotException e) {	
	            ReaperUtil.traceThrowableLog(e);
				e.printStackTrace();
				
				int httpErrorCode = e.getErrCode();
				// 403 is checked first because the broader 400-and-above test would otherwise
				// claim it.
				if(httpErrorCode == 403){
					result = 501;
					break;
				}
				
				if(httpErrorCode >= 400){
					result = 500;
					break;
				}else{

					// Only the first attempt records a code for errors below 400, so later
					// attempts keep that code.
					if (i == 0){
						if(httpErrorCode == -1){
							result = 3;
						}else{
							result = 500;
						}
					}
					
					// Resets both OSS addresses before the next attempt.
					if(politService.getOssURIMaker1() != null 
							&& politService.getOssURIMaker2() != null){
						politService.getOssURIMaker1().resetAddress();
						politService.getOssURIMaker2().resetAddress();
					}
				}
			}finally {
				// Runs after every attempt: the listener is removed, the stream closed and the SD
				// data file deleted, whatever the outcome.
				if(ossObject != null){
					ossObject.unregisterListener(pilotOssListenr);
				}
				StreamUtil.close(inputStream);
				backupUtil.deleteDataFile(appInfo.getPackageName());
			}
			
			i++;
		}

		
		
		// Only the numeric code is returned; no response body is parsed for this path.
		httpResult.setResult(result);
		return httpResult;
	}
	
}
