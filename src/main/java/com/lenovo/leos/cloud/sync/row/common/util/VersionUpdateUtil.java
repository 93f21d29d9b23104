/*
 * Checks for newer versions of this app through the static API of the SUS library and installs the
 * downloaded APK. The check entry points set the prompt flags, register a SUS listener and then
 * call checkUpdate, which picks a download directory and sends an asynchronous query. The reply
 * and any later download events arrive at that listener. The menu and automatic checks show an
 * AutoUpdateDialog on a SUCCESS reply, notifyCheckUpdate passes the reply to the caller's
 * UpdateVersionListener, and the forced path downloads without a dialog and tries a silent install
 * while the UI is not running. downloadUpdateApk skips the query and starts a download directly.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.row.app.utils.Installer;
import com.lenovo.leos.cloud.sync.row.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.row.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.row.common.view.AutoUpdateDialog;
import com.lenovo.lps.sus.EventType;
import com.lenovo.lps.sus.SUS;
import com.lenovo.lps.sus.SUSListener;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新检测
 *
 */
public abstract class VersionUpdateUtil {
    public static final String TAG = "VersionUpdateUtil";
    /**
     * Folder that checkUpdate creates under the chosen storage root to hold SUS downloads.
     */
    private static final String SUS_DOWNLOAD_PATH = "SUSDownload";
    /**
     * Minimum age in milliseconds a build must reach before the automatic check runs on the BU
     * channel; at 0, any package time in the past qualifies.
     */
    public final static long SUB_TIME = 0l;
    public final static String PACKAGE_DATETIME = "package_datetime";
    /**
     * Metadata key whose value autoUpdateVersion compares with BU.
     */
    public final static String CHANNEL_ID = "lenovo:channel";
    /**
     * Written only by checkUpdate when external storage is not mounted; its parent directory
     * becomes the SUS download path.
     */
    private static File apkFile;

    static {
        // Set once when the class loads, before any entry point runs. The helpers below change
        // only the SDK flag and the all-prompt flag, and nothing in this class sets the two
        // notification flags again.
        SUS.setSDKPromptDisableFlag(true);
        SUS.setNotificationProgressDisableFlag(true);
        SUS.setNotificationActivityDisableFlag(true);
    }

    /**
     * Used by the user-facing paths: keeps the SDK prompt flag on and clears the all-prompt flag.
     */
    private static void disableSomePrompt() {
        SUS.setSDKPromptDisableFlag(true);
        SUS.setAllPromptDisableFlag(false);
    }

    /**
     * Used by the silent paths. doUpdate calls it after disableSomePrompt has run in
     * autoUpdateVersion, which sets the all-prompt flag back to true for the automatic check.
     */
    private static void disableAllPrompt() {
        SUS.setSDKPromptDisableFlag(true);
        SUS.setAllPromptDisableFlag(true);
    }

    /**
     * Automatic check. It is skipped entirely when AUTO_UPDATE_APK is stored as true, and any
     * exception is only printed.
     */
    public static void autoUpdateVersion(Context mContext, Handler handler) {
        disableSomePrompt();
        boolean notify = SettingTools.readBoolean(mContext, "AUTO_UPDATE_APK", false);
        if (!notify) {
            try {
                String channel = Utility.getMetaData(mContext).getString(CHANNEL_ID);
                long current = System.currentTimeMillis();
                long packageTime = findPackageDatetime(mContext);
                // Any channel other than BU runs the check, including a null channel, since the
                // comparison ignores case and treats null as not BU. BU checks only when the build
                // is more than SUB_TIME ms old. For example, with SUB_TIME at 0 and a package time
                // of -1, current minus -1 is positive, so BU checks as well.
                if (("BU".equalsIgnoreCase(channel) && (current - packageTime) > SUB_TIME) || !"BU".equalsIgnoreCase(channel)) {
                    doUpdate(mContext, handler, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Menu check. Unlike autoUpdateVersion, it ignores AUTO_UPDATE_APK and the channel, and it
     * passes showToast as true so that replies and errors are toasted.
     */
    public static void autoVersionByMenu(Context mContext, Handler handler) throws PackageManager.NameNotFoundException {
        disableSomePrompt();
        // The toast appears before the asynchronous query so the user gets feedback at once.
        // Toast.makeText needs a thread with a Looper.
        Toast.makeText(mContext, mContext.getString(R.string.check_update), Toast.LENGTH_SHORT).show();
        doUpdate(mContext, handler, true);
    }

    /**
     * showToast also controls silence. False turns on all-prompt suppression and stops setListener
     * from toasting; true leaves both prompts and toasts on. Any exception, including
     * NameNotFoundException from checkUpdate, is only printed.
     */
    private static void doUpdate(Context mContext, Handler handler, boolean showToast) {
        try {
            if (!showToast) {
                disableAllPrompt();
            }
            // The listener is set before checkUpdate sends the query, so it is in place when the
            // reply event arrives.
            setListener(mContext, handler, showToast);
            checkUpdate(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the build time in milliseconds from the package_datetime metadata, or -1 when that
     * value is absent or unparsable. A value starting with "20" is parsed with the pattern
     * yyyyMMddHHmmss in the default time zone. Any other value is read as a millisecond count.
     */
    private static long findPackageDatetime(Context mContext) {
        long packageTime = -1;
        try {
            String time = Utility.getMetaData(mContext).getString(PACKAGE_DATETIME);
            if (!TextUtils.isEmpty(time)) {
                // The last character is dropped first. "1700000000000x" becomes 1700000000000. A
                // one-character value becomes "", which fails Long.parseLong and leaves -1.
                time = time.substring(0, time.length() - 1);
                if (time.startsWith("20")) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date parse = format.parse(time);
                    packageTime = parse.getTime();
                } else {
                    packageTime = Long.parseLong(time);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageTime;
    }

    /**
     * Reports the query result to the caller's listener instead of showing a dialog. Only
     * NameNotFoundException is caught here; other exceptions reach the caller.
     */
    public static void notifyCheckUpdate(final Context context, final UpdateVersionListener listener) {
        try {
            disableSomePrompt();
            SUS.setSUSListener(new SUSListener() {
                @Override
                public void onUpdateNotification(EventType eventType, String param, Object arg2) {
                    switch (eventType) {
                        case SUS_QUERY_RESP:
                            // The reply counts as an update when it contains the text SUCCESS
                            // anywhere, not only in the RES field. The raw reply is passed on in
                            // both cases.
                            if (!TextUtils.isEmpty(param) && param.contains("SUCCESS")) {
                                listener.onVersionUpdate(true, param);
                            } else {
                                listener.onVersionUpdate(false, param);
                            }
                            break;
                        case SUS_DOWNLOADSTART:
                            break;
                        case SUS_DOWNLOADCOMPLETE:
                            //APK下载成功，参数为APK下载路径
                            File currApkFile = new File(param);
                            // Completed downloads go through the same intent-based install as the
                            // other user-facing flows.
                            installApkFile(context, currApkFile);
                            break;
                        case SUS_FAIL_INSUFFICIENTSTORAGESPACE:
                            String msg = context.getString(R.string.app_installed_insufficient_storage_fail);
                            Toasts.toast(context, msg, Toast.LENGTH_SHORT);
                            break;
                        default:
                            // Any event type not listed above, such as a network failure, reports
                            // no update with a null param.
                            listener.onVersionUpdate(false, null);
                            break;
                    }
                }
            });
            checkUpdate(context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listener shared by the menu, automatic and direct-download paths. Each event maps to an
     * optional message, which is toasted only when showToast is true; event types missing from the
     * switch leave the message empty. The query reply can still open a dialog when showToast is
     * false.
     */
    private static void setListener(final Context context, final Handler handler, final boolean showToast) {
        SUS.setSUSListener(new SUSListener() {
            public void onUpdateNotification(EventType eventType, String param,
                                             Object arg2) {
                String msg = "";
                Log.d("devuser", "VersionUpdate onUpdateNotification eventType:"+eventType+" param:"+param+" args:"+arg2);
                switch (eventType) {
                    case SUS_QUERY_RESP:
                        msg = processSUSQueryResult(context, param, showToast);
                        break;
                    case SUS_DOWNLOADCOMPLETE:
                        //APK下载成功，参数为APK下载路径
                        File currApkFile = new File(param);
                        installApkFile(context, currApkFile);
                        break;
                    case SUS_FAIL_INSUFFICIENTSTORAGESPACE:
                        msg = context.getString(R.string.app_installed_insufficient_storage_fail);
                        break;
                    case SUS_FAIL_NETWORKUNAVAILABLE:
                        Message message = new Message();
                        // Message code 2 is sent for the network-unavailable event. The handler is
                        // null on the direct-download path, so nothing is sent there.
                        message.what = 2;
                        if (handler != null) {
                            handler.sendMessage(message);
                        }
                        msg = context.getString(R.string.net_conn_error);
                        break;
                    case SUS_FAIL_DOWNLOAD_EXCEPTION:
                        msg = context.getString(R.string.version_update_message2);
                        break;
                }
                if (!TextUtils.isEmpty(msg) && showToast) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Starts a download from values the caller already holds, with no version query, so
     * checkUpdate does not run and no download directory is set here. The listener gets a null
     * handler and showToast as true, so failures are always toasted.
     */
    public static void downloadUpdateApk(final Context context, String url, String apkName,
                                         long size, String packageName, String chanelKey, String packageId) {
        try {
            disableSomePrompt();
            setListener(context, null, true);
            SUS.downloadApp(context, url, apkName, size, packageName, chanelKey, packageId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forced update in the background. The background task counter is raised first, and the
     * listener lowers it again for each outcome. If setup or checkUpdate throws here, the catch
     * lowers it instead.
     */
    public static void autoForceUpdate(Context mContext) {
        try {
            ApplicationUtil.increaseBackgroundTask();
            disableAllPrompt();
            setForceUpdateListener(mContext, false);
            checkUpdate(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            ApplicationUtil.decreaseBackgroundTask(mContext);
        }
    }

    private static void setForceUpdateListener(final Context context, final boolean showToast) {
        SUS.setSUSListener(new SUSListener() {
            @Override
            public void onUpdateNotification(EventType eventType, String param, Object args) {
                String msg = "";
                switch (eventType) {
                    case SUS_QUERY_RESP:
                        msg = processForceUpdateQueryResult(context, param, showToast);
                        // Lowered after processing to balance the increase in autoForceUpdate. A
                        // SUCCESS reply while the UI is not running raises the counter again
                        // before the download, so one increase stays open until the download
                        // completes or fails.
                        ApplicationUtil.decreaseBackgroundTask(context);
                        break;
                    case SUS_DOWNLOADCOMPLETE:
                        installForceUpgradeApk(context, param);
                        // AUTO_FORCE_UPDATE_RESULT is saved as true on completion and as false on
                        // the pending warning and on each failure event below.
                        SettingTools.saveBoolean(context, "AUTO_FORCE_UPDATE_RESULT", true);
                        ApplicationUtil.decreaseBackgroundTask(context);
                        break;
                    // Unlike the failure events, this event does not lower the counter.
                    case SUS_WARNING_PENDING:
                        SettingTools.saveBoolean(context, "AUTO_FORCE_UPDATE_RESULT", false);
                        break;
                    case SUS_FAIL_NETWORKUNAVAILABLE:
                        SettingTools.saveBoolean(context, "AUTO_FORCE_UPDATE_RESULT", false);
                        ApplicationUtil.decreaseBackgroundTask(context);
                        break;
                    case SUS_FAIL_INSUFFICIENTSTORAGESPACE:
                        msg = context.getString(R.string.app_installed_insufficient_storage_fail);
                        SettingTools.saveBoolean(context, "AUTO_FORCE_UPDATE_RESULT", false);
                        ApplicationUtil.decreaseBackgroundTask(context);
                        break;
                    case SUS_FAIL_DOWNLOAD_EXCEPTION:
                        msg = context.getString(R.string.version_update_message2);
                        SettingTools.saveBoolean(context, "AUTO_FORCE_UPDATE_RESULT", false);
                        ApplicationUtil.decreaseBackgroundTask(context);
                        break;
                    default:
                        break;
                }
                if (!TextUtils.isEmpty(msg) && showToast) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Tries a silent install only while AppInitWork reports that the UI is not running; while the
     * UI runs, the file is not installed here. Any result other than 1 posts notification 2002
     * with the failure ticker and description.
     */
    private static void installForceUpgradeApk(Context context, String apkFilePath) {
        File currApkFile = new File(apkFilePath);
        if (!AppInitWork.getInstance(context).isUiRuning()) {
            AppInstallerProxy installer = new AppInstallerProxy();
            int installResult = installer.tryLeStoreSlientInstall(context.getApplicationContext(), currApkFile);
            if (installResult != 1) {
                String ticker = context.getString(R.string.auto_update_failed_ticker);
                String description = context.getString(R.string.auto_update_failed_description);
                NotificationUtil.showNotification(context, 2002, ticker, ticker, description);
            }
        }
    }

    /**
     * On RES SUCCESS with the UI not running, decodes the download fields and starts
     * SUS.downloadApp without a dialog. A SUCCESS reply while the UI is running falls through to
     * the final else and returns version_update_message1. EXCEPTION maps to the same text as
     * NOTFOUND. A JSONException returns "" and leaves the message to checkIsNetworkError.
     */
    private static String processForceUpdateQueryResult(final Context context, String param, boolean showToast) {
        JSONObject jsonObject;
        String msg = "";
        try {
            jsonObject = new JSONObject(param);
            String result = jsonObject.getString("RES");
            if ("SUCCESS".equals(result) && !AppInitWork.getInstance(context).isUiRuning()) {
                String DownloadURL;
                String Size;
                String FileName;
                String PackageId;
                String ChannelKey;
                String jsonObjectStr = jsonObject.getString("DownloadURL");
                if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                    DownloadURL = URLDecoder.decode(jsonObjectStr);
                } else {
                    DownloadURL = "";
                }
                jsonObjectStr = jsonObject.getString("Size");
                if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                    Size = URLDecoder.decode(jsonObjectStr);
                } else {
                    // An empty Size becomes "0", so Long.valueOf in the posted download can still
                    // parse it.
                    Size = "0";
                }
                jsonObjectStr = jsonObject.getString("FileName");
                if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                    FileName = URLDecoder.decode(jsonObjectStr);
                } else {
                    FileName = "";
                }
                jsonObjectStr = jsonObject.getString("PackageId");
                if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                    PackageId = URLDecoder.decode(jsonObjectStr);
                } else {
                    PackageId = "";
                }
                jsonObjectStr = jsonObject.getString("ChannelKey");
                if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                    ChannelKey = URLDecoder.decode(jsonObjectStr);
                } else {
                    ChannelKey = "";
                }
                // Raised before the download is posted, so the count is already up before any
                // download event. The listener lowers it on completion or on a failure event.
                ApplicationUtil.increaseBackgroundTask();
                final String finalUrl = DownloadURL;
                final String finalFileName = FileName;
                final String finalSize = Size;
                final String finalChanelKey = ChannelKey;
                final String finalPackageId = PackageId;
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SUS.downloadApp(context, finalUrl, finalFileName, Long.valueOf(finalSize), context.getPackageName(), finalChanelKey, finalPackageId);
                    }
                });
            } else if ("LATESTVERSION".equals(result)) {
                msg = context.getString(R.string.version_update_message4);
            } else if ("NOTFOUND".equals(result)) {
                msg = context.getString(R.string.version_update_message3);
            } else if ("EXCEPTION".equals(result)) {
                msg = context.getString(R.string.version_update_message3);
            } else {
                msg = context.getString(R.string.version_update_message1);
            }

        } catch (JSONException e) {
            msg = "";
            checkIsNetworkError(context, showToast);
        }
        return msg;
    }

    /**
     * On RES SUCCESS, fills an AutoUpdateDialog from the decoded fields, shows it, and returns ""
     * so that setListener adds no toast; the dialog opens even when showToast is false. Other RES
     * values map to messages for LATESTVERSION, NOTFOUND, or a generic message for anything else.
     * A JSONException, or a NameNotFoundException raised by the dialog calls, returns "" and runs
     * checkIsNetworkError.
     */
    private static String processSUSQueryResult(final Context context, String param, boolean showToast) {
        JSONObject jsonObject;
        String msg = "";
        try {
            jsonObject = new JSONObject(param);
            String result = jsonObject.getString("RES");
            if ("SUCCESS".equals(result)) {
                String VerCode;
                String VerName;
                String DownloadURL;
                String Size;
                String UpdateDesc;
                String FileName;
                String PackageId;
                String ChannelKey;
                // Keys are read in this order. getString throws on the first missing key, which
                // skips the remaining keys and goes to the catch.
                String jsonObjectStr = jsonObject.getString("ChannelKey");
                if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                    ChannelKey = URLDecoder.decode(jsonObjectStr);
                } else {
                    ChannelKey = "";
                }
                jsonObjectStr = jsonObject.getString("VerCode");
                if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                    VerCode = URLDecoder.decode(jsonObjectStr);
                }
                jsonObjectStr = jsonObject.getString("VerName");
                if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                    VerName = URLDecoder.decode(jsonObjectStr);
                } else {
                    VerName = "";
                }
                jsonObjectStr = jsonObject.getString("DownloadURL");
                if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                    DownloadURL = URLDecoder.decode(jsonObjectStr);
                } else {
                    DownloadURL = "";
                }
                jsonObjectStr = jsonObject.getString("Size");
                if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                    Size = URLDecoder.decode(jsonObjectStr);
                } else {
                    Size = "0";
                }
                jsonObjectStr = jsonObject.getString("UpdateDesc");
                if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                    UpdateDesc = URLDecoder.decode(jsonObjectStr);
                } else {
                    UpdateDesc = "";
                }
                jsonObjectStr = jsonObject.getString("FileName");
                if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                    FileName = URLDecoder.decode(jsonObjectStr);
                } else {
                    FileName = "";
                }
                jsonObjectStr = jsonObject.getString("PackageId");
                if (jsonObjectStr != null && jsonObjectStr.length() > 0) {
                    PackageId = URLDecoder.decode(jsonObjectStr);
                } else {
                    PackageId = "";
                }
                AutoUpdateDialog updateNotifyDialog = new AutoUpdateDialog(context);
                updateNotifyDialog.url = DownloadURL;
                updateNotifyDialog.fileName = FileName;
                updateNotifyDialog.newVersion = VerName;
                updateNotifyDialog.packageId = PackageId;
                updateNotifyDialog.chanelKey = ChannelKey;
                updateNotifyDialog.size = Long.valueOf(Size);
                updateNotifyDialog.desc = UpdateDesc;
                updateNotifyDialog.resetNofityMessage();
                updateNotifyDialog.show();
            } else if ("LATESTVERSION".equals(result)) {
                msg = context.getString(R.string.version_update_message4);
            } else if ("NOTFOUND".equals(result)) {
                msg = context.getString(R.string.version_update_message3);
            } else {
                msg = context.getString(R.string.version_update_message1);
            }

        } catch (JSONException | PackageManager.NameNotFoundException e) {
            msg = "";
            checkIsNetworkError(context, showToast);
        }
        return msg;
    }

    /**
     * Chooses the message inside WeakRunUtil.execute: version_update_message1 when
     * Utility.isServerReachable returns true, and photo_network_failure when it returns false. If
     * the check throws, msg stays null and nothing is shown; otherwise the message is toasted only
     * when showToast is true.
     */
    private static void checkIsNetworkError(final Context context, final boolean showToast) {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                String msg = null;
                try {
                    if (Utility.isServerReachable(context)) {
                        msg = context.getString(R.string.version_update_message1);
                    } else {
                        msg = context.getString(R.string.photo_network_failure);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                if (showToast && !TextUtils.isEmpty(msg)) {
                    Toasts.toast(context, msg, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Joins a directory and a file name into a File and installs it through installApkFile.
     */
    private static void installApk(Context context, String path, String fileName) {
        File currApkFile = new File(path, fileName);
        installApkFile(context, currApkFile);
    }

    /**
     * Does nothing if the file does not exist.
     */
    private static void installApkFile(Context context, File currApkFile) {
        if (currApkFile.exists()) {
            // Files under the data directory get mode 705 on their folder and 604 on the file,
            // which gives other users traverse and read access. Files elsewhere keep their modes.
            if (currApkFile.getPath().startsWith(Environment.getDataDirectory().toString())) {
                Installer.run("chmod", "705", currApkFile.getParent());
                Installer.run("chmod", "604", currApkFile.toString());
            }
            //  安装APk
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is required because callers pass non-activity contexts, such as the
            // application context from AutoDownloadUpdate.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //  标记安装来源
            intent.putExtra("apk_from", "com.lenovo.appstore");
            // A file Uri with the package-archive MIME type asks the system to open the APK for
            // installation.
            intent.setDataAndType(Uri.fromFile(currApkFile), "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    /**
     * Sets the SUS download location, then sends the asynchronous query with this package's
     * installed versionCode and the SUS_VERTYPE metadata value. NameNotFoundException from
     * getPackageInfo reaches the caller; exceptions from the query call are only logged.
     */
    private static void checkUpdate(Context mContext) throws PackageManager.NameNotFoundException {
        String downloadDir;
        String externalStorageState = Environment.getExternalStorageState();
        ExternalStorage.StorageInfo storageInfo;
        // Without mounted external storage, the folder of Devices.getDownloadFile is used, with
        // Devices.getDataAvailable as the size argument.
        if (!externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            apkFile = Devices.getDownloadFile(mContext.getPackageName());
            SUS.setDownloadPath(apkFile.getParent(), Devices.getDataAvailable(), 0);
        } else {
            storageInfo = ExternalStorage.getAvailableStorageInfo();
            // If there is no storage info, or the folder cannot be created, no path is set here
            // and the query still runs.
            if (storageInfo != null) {
                downloadDir = storageInfo.rootPath + File.separator + SUS_DOWNLOAD_PATH;
                File downloadDirFile = new File(downloadDir);
                if (downloadDirFile.exists() || downloadDirFile.mkdirs()) {
                    // availableSpace is multiplied by 1024 before it is passed, so 2048 becomes
                    // 2097152. The 1024L literal keeps the product in long arithmetic.
                    SUS.setDownloadPath(downloadDir, storageInfo.availableSpace * 1024L, 0);
                }
            }
        }
        String packageName = mContext.getPackageName();
        int versionCode = mContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        String susChanell = Utility.getMetaData(mContext).getString("SUS_VERTYPE");
        try {
            SUS.AsyncQueryLatestVersionByPackageName(mContext, packageName, versionCode, susChanell);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "sus update failed:" + e.getMessage());
        }
    }

    /**
     * Callback for notifyCheckUpdate. hasUpdate is true when a query reply contains SUCCESS, and
     * param holds the raw reply, or null for event types not listed.
     */
    public static interface UpdateVersionListener {
        void onVersionUpdate(boolean hasUpdate, String param);
    }
}
