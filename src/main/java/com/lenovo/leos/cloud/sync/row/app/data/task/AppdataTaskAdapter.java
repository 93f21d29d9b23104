/*
 * Common groundwork for app-data transfer tasks. It holds the list of apps, a BackupUtils helper
 * and an HTTP client, maps progress codes to a message and a percentage, and reports a timing
 * event. Subclasses call prepareUpload before transferring. That method runs prepareHttpClient,
 * prepareServerConfig, preparePilot and finally pilotLogin, in that order, and checks for
 * cancellation between the steps. The server configuration is fetched once and cached in
 * serverConfig, and through byPilot it decides whether the Pilot object-storage login happens;
 * pilotLogin keeps the resulting session in pilotOss.
 */
package com.lenovo.leos.cloud.sync.row.app.data.task;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.data.util.BackupUtils;
import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.AndroidHttpClientFactory;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.photo.util.PilotUtils;
import com.lenovo.pilot.OssManager;
import com.lenovo.pilot.PilotException;
import com.lenovo.pilot.PilotOss;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

public abstract class AppdataTaskAdapter extends TaskAdapter {

    public static final int STATUS_ONGOING_BACKUP_DOING = 1005;

    protected static final String TAG = "AppdataTask";

    protected List<AppInfo> appInfos;
    protected BackupUtils backupUtil;
    protected HttpClient client;
    protected long startTime; // used to record the start time
    public static final String MODE_NAME = "APP-";

    public static final int UPLOAD_TYPE_HTTP = 1;
    public static final int UPLOAD_TYPE_PILOT = 2;

    /**
     * Cached server configuration; it stays null until prepareServerConfig succeeds and is reset
     * to null if the fetch or parse fails, so the next call fetches again.
     */
    protected JSONObject serverConfig = null;
    protected HttpURIMaker ossURIMaker1 = null;
    protected HttpURIMaker ossURIMaker2 = null;
    /**
     * Defaults to true, so when no server configuration is present the Pilot base URLs and login
     * are still used; only an upload_type read from the configuration can turn it off.
     */
    protected boolean byPilot = true;
    protected PilotOss pilotOss = null;
    public static final String DFT_EXPORT_FORMAT = ".zip";

    public AppdataTaskAdapter(Context context, List<AppInfo> infos) {
        super(context);
        this.appInfos = infos;
        backupUtil = new BackupUtils(context);
    }

    @Override
    public String getStatusDiscription(int progressStatus) {
        Resources res = context.getResources();
        String msg = "";
        // Status 1 and STATUS_ONGOING_BACKUP_DOING share one message; every other status yields an
        // empty string.
        switch (progressStatus) {
            case 1:
            case STATUS_ONGOING_BACKUP_DOING:
                msg = res.getString(R.string.progress_sms_backup_doing);
                break;
            default:
        }
        return msg;
    }

    protected void setProgressStatus(int progressStatus) {
        Log.d(TAG, "change progress status : " + progressStatus);
        // This call runs before the assignment, so it acts on the previous status; only for a new
        // status of 10000 does the second call, after the assignment, report 100.
        notifySubProgress(1);
        this.progressStatus = progressStatus;
        if (progressStatus == 10000) {
            notifySubProgress(1);
        }
    }

    protected void notifySubProgress(float progress) {
        // The argument is not read; only status 1 (reports 0) and status 10000 (reports 100)
        // produce a progress notification.
        switch (progressStatus) {
            case 1:
                notifyProgress(0);
                break;
            case 10000:
                notifyProgress(100);
                break;
            default:
        }
    }

    protected void reaperRecord(String action) {
        String userName = Utility.getUserName(context);
        ReaperUtil.setParam(1, "userName", userName);
        ReaperUtil.setParam(2, "appNum", String.valueOf(appInfos.size()));
        // The last argument is the elapsed milliseconds since startTime, narrowed to int; for
        // example, a start of 1000 and a current time of 4500 give 3500.
        ReaperUtil.trackEvent("PCMSDcardApp", action, String.valueOf(result), (int) (System.currentTimeMillis() - startTime));
    }

    protected void prepareUpload() throws Exception {
        if (isCancelled()) {
            throw new UserCancelException();
        }
        prepareHttpClient();
        if (isCancelled()) {
            throw new UserCancelException();
        }
        prepareServerConfig();

        if (isCancelled()) {
            throw new UserCancelException();
        }
        preparePilot();

        if (isCancelled()) {
            throw new UserCancelException();
        }

        // The first login uses the cached service ticket; if that is rejected with
        // STAuthorizationException, a freshly forced ticket is tried once, and a second rejection
        // propagates to the caller.
        if (byPilot) {
            try {
                pilotLogin(Utility.getServiceTicket(context, "service.backend.example", false));
            } catch (STAuthorizationException e) {
                pilotLogin(Utility.forceGetServiceTicket(context, "service.backend.example"));
            }
        }
    }

    protected void prepareHttpClient() {
        client = AndroidHttpClientFactory.getAndroidHttpClient(context);
    }

    private void prepareServerConfig() throws Exception {
        if (isCancelled()) {
            throw new UserCancelException();
        }
        // Fetched only once per task instance; later calls reuse the cached JSON.
        if (serverConfig == null) {
            try {

                HttpURIMaker tmp = Utility.getPhotoURIMaker(context,
                        "v2/netdisk/config");
                String content = BaseNetWorker.doGet(context, tmp);
                serverConfig = new JSONObject(content);
            } catch (Exception ex) {
                serverConfig = null;
                throw ex;
            }
        }
    }

    private void preparePilot() throws IOException, UserCancelException {

        if (isCancelled()) {
            throw new UserCancelException();
        }
        if (serverConfig != null) {
            // optInt gives 0 for a missing key, so a configuration without upload_type switches
            // Pilot off; only the value 2 keeps it on.
            byPilot = serverConfig.optInt("upload_type") == UPLOAD_TYPE_PILOT;

            PilotUtils.resetParameters(serverConfig.optString("keyid"),
                    serverConfig.optString("key"), serverConfig.optString("appid"));
        }

        if (isCancelled()) {
            throw new UserCancelException();
        }

        if (byPilot) {
            ossURIMaker1 = Utility.getOssNoLpsustURIMaker1(context, "");
            ossURIMaker2 = Utility.getOssNoLpsustURIMaker2(context, "");
            // Both base URLs are handed to OssManager through a static call, and this happens
            // before pilotLogin runs in prepareUpload.
            OssManager.setBaseUrl(ossURIMaker1.make().toString(), ossURIMaker2.make().toString());
        }
    }

    private void pilotLogin(String lpsust) throws Exception {
        if (isCancelled()) {
            throw new UserCancelException();
        }
        try {
            pilotOss = PilotUtils.loginPilotOss("service.backend.example", lpsust);
        } catch (PilotException ex) {
            ReaperUtil.traceThrowableLog(ex);
            ex.printStackTrace();
            // Error 401 becomes STAuthorizationException, which prepareUpload answers with a
            // forced ticket; -1 becomes IOException; any other code is treated as a server
            // problem.
            if (ex.getErrCode() == 401) { 
                throw new STAuthorizationException(ex);
            } else if (ex.getErrCode() == -1) {
               
                throw new IOException(ex);
            }
            // else ...其它都认为是服务器问题
            throw new ServiceException(ex);
        }
    }
}
