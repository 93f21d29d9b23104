/*
 * Wraps a third-party analytics tracker and a local plain-text trace log behind static helpers.
 * Every tracking call is forwarded only when the tracker singleton reports itself initialized, so
 * `checkOrInit` must run first or events are dropped silently. The three trace-log writers share
 * one folder and one `trace.log` file under the storage root, and each prefixes entries with the
 * app identity held in `Devices`. Loading the class also installs a process-wide
 * uncaught-exception handler that writes crashes to the same file before handing them on.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.SYNCitApplication;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;

import org.apache.http.NoHttpResponseException;

public final class ReaperUtil {
    public final static String TAG = "ReaperUtil";
    /**
     * Size cap for `trace.log`: 2 << 20 is 2,097,152 bytes (2 MiB). When the file is already
     * larger than this, the next writer opens it without append, which truncates it and starts it
     * over with that one entry.
     */
    private static final int TRACE_LOG_FILE_SIZE = 2 << 20;
    private static final String UNCAUGHT_EXCEPTION = "-uncaughtException:";
    private static final String CAUGHT_EXCEPTION = "-caughtException:";
    private static File sRootPath;

    /**
     * Caches the root directory and creates it on first use. It also rebuilds the directory if it
     * was deleted since. It is synchronized because the crash handler and ordinary callers may
     * reach it from different threads at once.
     */
    private synchronized static String getRootPath() {
        if(sRootPath == null || !sRootPath.exists()) {
            sRootPath = new File(ExternalStorage.getStorageRootPath());
            sRootPath.mkdirs();
        }
        return sRootPath.getAbsolutePath();
    }

    /**
     * Last user id handed to `setUserId`, kept so that repeated calls with the same id are not
     * forwarded again.
     */
    private static String lastUserId;
    static {
        // Runs once when the class is first touched, so crash logging begins on the first use of
        // any `ReaperUtil` member.
        setUncaughtExceptionHandler();
    }
    private ReaperUtil() {
    }

    /**
     * Initializes `Devices` on every call, but the tracker only once. A line is written to the
     * trace log just before reporting is enabled, so each real initialization leaves a timestamped
     * mark.
     */
    public static void checkOrInit(Context context) {
        Devices.checkOrInit(context);
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        if (!tracker.isTrackerInitialized()) {
            traceLog("enableReport");
            tracker.enableReport();
            tracker.initialize(context);
        }
    }

    /**
     * The debug log is written even when the event itself is dropped because the tracker is not
     * yet initialized.
     */
    public static void trackEvent(String category, String action, String label, int value) {
        if (Devices.debug) {
            Log.d(TAG, "trackEvent, category:" + category + ",action:" + action + ",label:" + label
                    + ",value:" + value);
        }
        if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
            AnalyticsTracker.getInstance().trackEvent(category, action, label, value);
        }
    }

    /**
     * Page most recently resumed through `trackPage`. It is the one paused on the next call.
     */
    private static String lastActivity = null;

    /**
     * Pairs page events: the previous page is paused before the new one is resumed, so the tracker
     * sees at most one open page. A null `currActivity` pauses the last page but leaves
     * `lastActivity` unchanged, so a following call pauses that same page again.
     */
    public static void trackPage(String currActivity) {
        try {
            if (lastActivity != null) {
                trackPagePause(lastActivity);
            }

            if (currActivity != null) {
                trackPageResume(currActivity);
                lastActivity = currActivity;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setUserId(String userId) {
        try {

            // `lastUserId` is updated even when the tracker is not initialized. A later call with
            // the same id after initialization is therefore skipped, and nothing is sent.
            if (!TextUtils.equals(lastUserId, userId)) {
                //userId change
                lastUserId = userId;
                if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
                    // An empty id is sent as null, so "" and null both reach the tracker as null.
                    AnalyticsTracker.getInstance().setUserId(TextUtils.isEmpty(userId) ? null : userId);
                }
            }
        } catch (Exception e) {

        }
    }

    public static void trackUserAction(String userAction) {
        try {
            if (Devices.debug) {
                Log.d(TAG, "trackUserAction, userAction:" + userAction);
            }
            if (userAction == null) {
                return;
            }
            if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
                AnalyticsTracker.getInstance().trackUserAction(userAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void trackUserAction(String userAction, String pageName) {
        try {
            if (Devices.debug) {
                Log.d(TAG, "trackUserAction, userAction:" + userAction + " pageName:" + pageName);
            }
            if (userAction == null || pageName == null) {
                return;
            }
            if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
                AnalyticsTracker.getInstance().trackUserAction(userAction, pageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackPagePause(String currActivity) {
        try {
            if (Devices.debug) {
                Log.d(TAG, "trackPagePause, activity:" + currActivity);
            }
            if (currActivity == null) {
                return;
            }
            if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
                AnalyticsTracker.getInstance().trackPagePause(currActivity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackPageResume(String currActivity) {
        try {
            if (Devices.debug) {
                Log.d(TAG, "trackPageResume, activity:" + currActivity);
            }
            if (currActivity == null) {
                return;
            }
            if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
                AnalyticsTracker.getInstance().trackPageResume(currActivity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setParam(int index, String key, String value) {
        if (AnalyticsTracker.getInstance().isTrackerInitialized()) {
            AnalyticsTracker.getInstance().setParam(index, key, value);
        }
    }

    /**
     * Returns the 1-based positions of the true entries, joined by commas. Example: {true, false,
     * true} gives "1,3", {false, true} gives "2", and an empty or all-false array gives "".
     */
    public static String resolveCheckItems(boolean[] checkboxs) {
        int i = 1;
        StringBuilder sb = new StringBuilder();
        for (boolean c : checkboxs) {
            if (c) {
                if (i != 1 && sb.length() != 0) sb.append(",");
                sb.append(i + "");
            }
            i++;
        }
        return sb.toString();
    }

    private static void setUncaughtExceptionHandler() {
        // Captures the handler that was the default before this one, so crashes still reach it
        // after being logged.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Writes the crash to `trace.log` first, because the previous handler may end the
                // process.
                traceThrowableLog(UNCAUGHT_EXCEPTION, throwable);
                defaultHandler.uncaughtException(thread,throwable);
            }
        });

    }

    public static void traceThrowableLog(Throwable throwable) {
        traceThrowableLog(CAUGHT_EXCEPTION, throwable);
    }
    /**
     * Always prints the stack trace to the system log. It writes to the file only if the throwable
     * is not one of the two network errors tested below. Each file entry carries the app identity,
     * the header with a timestamp, and the full trace. Write failures are swallowed.
     */
    public static void traceThrowableLog(String header, Throwable throwable) {
        DateFormat format = SYNCitApplication.getDatetimeFormat();
        FileOutputStream os = null;

        try {
            throwable.printStackTrace();
            if(throwable instanceof NoHttpResponseException) {
                return;
            }
            if(throwable instanceof UnknownHostException) {
                return;
            }
            String rootPath = getRootPath();
            File folder = new File(rootPath + File.separator + "/data/com.lenovo.leos.cloud.sync.row/");
            // Gives up without writing when the root path is empty or the data folder cannot be
            // created.
            if (TextUtils.isEmpty(rootPath) || (!folder.exists() && !folder.mkdirs())) {
                return;
            }
            File traceLog = new File(rootPath + File.separator + "/data/com.lenovo.leos.cloud.sync.row/trace.log");
            if (traceLog.exists() && traceLog.length() > TRACE_LOG_FILE_SIZE) {
                os = new FileOutputStream(traceLog, false);
            } else {
                os = new FileOutputStream(traceLog, true);
            }
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                    os, "UTF-8"), false);
            writer.write("Package name: " + Devices.packageName + "\n");
            writer.write("Version name: " + Devices.versionName + "\n");
            writer.write("Version code: " + Devices.versionCode + "\n");
            writer.write("Channel: " + Devices.channel + "\n");
            writer.write("User Id: " + Devices.userId + "\n");
            writer.write(header+"Exception time: " + format.format(new Date()) + "\n");
            throwable.printStackTrace(writer);
            writer.write("\n\n");
            writer.flush();
        } catch (IOException ioe) {
        } finally {
            StreamUtil.close(os);
        }
    }

    /**
     * Entries without a newline go on one timestamped line. Multi-line bodies get the full
     * identity header first, like the crash entries. Write failures are swallowed.
     */
    public static void traceLog(String logBody) {
        DateFormat format = SYNCitApplication.getDatetimeFormat();
        FileOutputStream os = null;
        PrintWriter writer = null;

        try {
            String rootPath = getRootPath();
            File folder = new File(rootPath + File.separator + "/data/com.lenovo.leos.cloud.sync.row/");
            if (TextUtils.isEmpty(rootPath) || (!folder.exists() && !folder.mkdirs())) {
                return;
            }
            File traceLog = new File(rootPath + File.separator + "/data/com.lenovo.leos.cloud.sync.row/trace.log");

            if (traceLog.exists() && traceLog.length() > TRACE_LOG_FILE_SIZE) {
                os = new FileOutputStream(traceLog, false);
            } else {
                os = new FileOutputStream(traceLog, true);
            }
            writer = new PrintWriter(new OutputStreamWriter(
                    os, "UTF-8"), false);
            if (!logBody.contains("\n")) {
                writer.write(format.format(new Date()) + " ");
                writer.write(logBody);
            } else {
                writer.write("Package name: " + Devices.packageName + "\n");
                writer.write("Version name: " + Devices.versionName + "\n");
                writer.write("Version code: " + Devices.versionCode + "\n");
                writer.write("Channel: " + Devices.channel + "\n");
                writer.write("User Id: " + Devices.userId + "\n");
                writer.write("Log time: " + format.format(new Date()) + "\n");
                writer.write(logBody);
            }
            writer.write("\n\n");
            writer.flush();
        } catch (IOException ioe) {
        } finally {
            // Closes the writer rather than the raw stream, which also closes the stream beneath
            // it.
            StreamUtil.close(writer);
        }
    }

    /**
     * Sends the daily count at most once per calendar day, judged by the formatted date string
     * saved under `REAPER_DAILY_DATE`. The default "-1" never equals a formatted date, so the
     * first run always sends. The date is saved only after the event call returns, so an exception
     * leaves the day unmarked and a later call retries.
     */
    public static void setDailyReaper(Context context, int count) {
        DateFormat sdfFormat = SYNCitApplication.getDateFormatFixed();
        String date = sdfFormat.format(new Date());

        String splashDate = SettingTools.readString(context, "REAPER_DAILY_DATE", "-1");
        if (date.equals(splashDate)) {
            return;
        }
        try {
            String appChannel = ApplicationUtil.getMetaData(context, "lenovo:channel");
            setCommonParams(context);
            // Uses slot 5 for the user name. Slots 1 to 4 are filled by `setCommonParams` just
            // above.
            setParam(5, "userName", Utility.getUserName(context));
            trackEvent("PCMGen", "G03", appChannel, count);
            SettingTools.saveString(context, "REAPER_DAILY_DATE", date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills tracker parameter slots 1 to 4 with version code, version name, device id and device
     * model. A package lookup failure is thrown to the caller before any slot is set.
     */
    public static void setCommonParams(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = ApplicationUtil.getCurPackageInfo(context);
        setParam(1, "versionCode", String.valueOf(packageInfo.versionCode));
        setParam(2, "versionName", String.valueOf(packageInfo.versionName));
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any exception from `getDeviceId` is caught here, so the model in slot 4 is still set.
        try {
            String deviceId = tm.getDeviceId();
            setParam(3, "deviceId", deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setParam(4, "deviceModel", Build.MODEL);
    }

    /**
     * Records where it was called from, not an exception. The current thread's stack is dumped to
     * the system log, then written to `trace.log` under the identity header with `tag` before the
     * timestamp.
     */
    public static void traceThrowableLog(String tag) {
        DateFormat format = SYNCitApplication.getDatetimeFormat();
        FileOutputStream os = null;
        PrintWriter writer = null;
        try {
            StackTraceElement[] stes = Thread.currentThread().getStackTrace();
                Log.d(ReaperUtil.TAG, tag);
                for (StackTraceElement ste : stes) {
                    Log.d(ReaperUtil.TAG, "\t" + ste.getClassName() + "." + ste.getMethodName() + " at " + ste.getFileName() + ":" + ste.getLineNumber());
                }

            String rootPath = getRootPath();
            File folder = new File(rootPath + File.separator + "/data/com.lenovo.leos.cloud.sync.row/");
            if (TextUtils.isEmpty(rootPath) || (!folder.exists() && !folder.mkdirs())) {
                return;
            }
            File traceLog = new File(rootPath + File.separator + "/data/com.lenovo.leos.cloud.sync.row/trace.log");
            if (traceLog.exists() && traceLog.length() > TRACE_LOG_FILE_SIZE) {
                os = new FileOutputStream(traceLog, false);
            } else {
                os = new FileOutputStream(traceLog, true);
            }
            writer = new PrintWriter(new OutputStreamWriter(
                    os, "UTF-8"), false);
            writer.write("Package name: " + Devices.packageName + "\n");
            writer.write("Version name: " + Devices.versionName + "\n");
            writer.write("Version code: " + Devices.versionCode + "\n");
            writer.write("Channel: " + Devices.channel + "\n");
            writer.write("User Id: " + Devices.userId + "\n");
            writer.write(tag + "time: " + format.format(new Date()) + "\n");
            for (StackTraceElement ste : stes) {
                writer.write("\t"+ste.getClassName() + "." + ste.getMethodName() + " at " + ste.getFileName() + ":" + ste.getLineNumber()+"\n");
            }
            writer.write("\n\n");
            writer.flush();
        } catch (IOException ioe) {
        } finally {
            StreamUtil.close(os);
        }
    }
}
