/*
 * Prepares an upload session. prepareUpload runs the stages in order: it creates an HTTP client,
 * fetches a JSON server configuration once, uses it to choose between HTTP and PilotOss upload and
 * to set PilotUtils keys and OssManager base URLs, then logs in to PilotOss with a service ticket.
 * The CancelListener is polled between stages, and a UserCancelException skips the remaining
 * stages. Callers read the outcome through isByPilot, the two URI makers and getPilotOss.
 */
package com.lenovo.leos.cloud.sync.row.app.data.util;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.AndroidHttpClientFactory;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.CancelListener;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.photo.util.PilotUtils;
import com.lenovo.pilot.OssManager;
import com.lenovo.pilot.PilotException;
import com.lenovo.pilot.PilotOss;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

public class PolitService {

	public static final int UPLOAD_TYPE_HTTP = 1;
	public static final int UPLOAD_TYPE_PILOT = 2;

	private HttpClient client;
	private JSONObject serverConfig = null;
	private HttpURIMaker ossURIMaker1 = null;
	private HttpURIMaker ossURIMaker2 = null;
	/**
	 * Defaults to true, so if no config is loaded the PilotOss path is still taken.
	 */
	private boolean byPilot = true;
	private PilotOss pilotOss = null;
	private Context mContext;
	private CancelListener cannel;

	public static synchronized PolitService getInstance(Context context,
			CancelListener cannel) {
		// Builds a new instance on every call rather than sharing one. With a non-null context, it
		// keeps the application context instead of the one passed in.
		PolitService service = new PolitService(context, cannel);
		if (context != null) {
			service.mContext = context.getApplicationContext();
			service.cannel = cannel;
		}
		return service;
	}

	private PolitService(Context context, CancelListener cannel) {
		this.mContext = context;
		this.cannel = cannel;

	}

	public void prepareUpload() throws Exception {
		if (cannel.isCanneled()) {
			throw new UserCancelException();
		}
		prepareHttpClient();

		if (cannel.isCanneled()) {
			throw new UserCancelException();
		}

		prepareServerConfig();

		if (cannel.isCanneled()) {
			throw new UserCancelException();
		}

		preparePilot();

		if (cannel.isCanneled()) {
			throw new UserCancelException();
		}

		// If the ticket is rejected with STAuthorizationException (which pilotLogin also throws
		// for error 401), the method fetches a forced fresh ticket and tries exactly once more. A
		// second failure propagates to the caller.
		if (byPilot) {
			try {
				String lpsust = Utility.getServiceTicket(mContext,
						"photo.cloud.lps.lenovo.com",false);
				pilotLogin(lpsust);
			} catch (STAuthorizationException e) {
				String lpsust = Utility.forceGetServiceTicket(mContext,
						"photo.cloud.lps.lenovo.com");
				pilotLogin(lpsust);
			}

		}

	}

	private void prepareHttpClient() {
		client = AndroidHttpClientFactory.getAndroidHttpClient(mContext);
	}

	private void prepareServerConfig() throws Exception {
		if (cannel.isCanneled()) {
			throw new UserCancelException();
		}
		// The config is fetched at most once per instance. On any failure it is reset to null and
		// the exception is rethrown, so a later call fetches it again.
		if (serverConfig == null) {
			try {
				HttpURIMaker tmp = Utility.getPhotoURIMaker(mContext,
						"v2/netdisk/config");
				String content = BaseNetWorker.doGet(mContext, tmp);
				serverConfig = new JSONObject(content);
			} catch (Exception ex) {
				serverConfig = null;
				throw ex;
			}

		}
	}

	private void preparePilot() throws IOException, UserCancelException {
		if (cannel.isCanneled()) {
			throw new UserCancelException();
		}
		if (serverConfig != null) {
			// Only upload_type 2 selects PilotOss. A missing key reads as 0 and turns it off.
			byPilot = serverConfig.optInt("upload_type") == UPLOAD_TYPE_PILOT;

			PilotUtils.resetParameters(serverConfig.optString("keyid"),
					serverConfig.optString("key"),
					serverConfig.optString("appid"));
		}
		if (cannel.isCanneled()) {
			throw new UserCancelException();
		}
		if (byPilot) {
			ossURIMaker1 = Utility.getOssNoLpsustURIMaker1(mContext, "");
			ossURIMaker2 = Utility.getOssNoLpsustURIMaker2(mContext, "");
			// The base URLs are stored in static OssManager state, so they apply to the whole
			// process, not just this instance.
			OssManager.setBaseUrl(ossURIMaker1.make().toString(),
					ossURIMaker2.make().toString());
		}
	}

	private void pilotLogin(String lpsust) throws Exception {
		if (cannel.isCanneled()) {
			throw new UserCancelException();
		}

		try {

			pilotOss = PilotUtils.loginPilotOss(
					"photo.cloud.lps.lenovo.com", lpsust);
		} catch (PilotException ex) {
			ReaperUtil.traceThrowableLog(ex);
			ex.printStackTrace();
			// Maps the PilotException error code: 401 becomes an authorization error that
			// prepareUpload retries with a fresh ticket, -1 becomes IOException, and any other
			// code becomes ServiceException.
			if (ex.getErrCode() == 401) {
				throw new STAuthorizationException(ex);
			} else if (ex.getErrCode() == -1) {
				throw new IOException(ex);
			} else {
				throw new ServiceException(ex);
			}
		}
	}

	

	public HttpURIMaker getOssURIMaker1() {
		return ossURIMaker1;
	}

	public void setOssURIMaker1(HttpURIMaker ossURIMaker1) {
		this.ossURIMaker1 = ossURIMaker1;
	}

	public HttpURIMaker getOssURIMaker2() {
		return ossURIMaker2;
	}

	public void setOssURIMaker2(HttpURIMaker ossURIMaker2) {
		this.ossURIMaker2 = ossURIMaker2;
	}

	public PilotOss getPilotOss() {
		return pilotOss;
	}

	public void setPilotOss(PilotOss pilotOss) {
		this.pilotOss = pilotOss;
	}

	public boolean isByPilot() {
		return byPilot;
	}

	public void setByPilot(boolean byPilot) {
		this.byPilot = byPilot;
	}

}
