/*
 * Records crashes from any thread. Once init installs the single instance as the process default
 * handler, each uncaught throwable is logged to LogCat and appended to Crash.log under the
 * external storage root, then passed on. The handler captured by init receives the throwable next;
 * if there is none, or it is this handler, the process is killed. Once Crash.log has grown beyond
 * 2 MB it is overwritten instead of appended, which keeps its size bounded.
 */
package com.lenovo.leos.cloud.sync.row.common;

import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.SYNCitApplication;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.row.common.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

public class CaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CaughtExceptionHandler";

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. A log larger than this is emptied by the next crash
     * write, not split or rotated.
     */
    private static final int TRACE_LOG_FILE_SIZE = 2 * 1024 * 1024;

    /**
     * The handler that was the default before init; it is set on the first init call only.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private boolean mInitialized;

    private CaughtExceptionHandler() {

    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        traceThrowableLog(thread, ex);
        // The identity check stops this handler from calling itself forever if it was recorded as
        // the previous one.
        if (mDefaultHandler != null && mDefaultHandler != this) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Holder class: the instance is created when getInstance first touches this class, and JVM
     * class initialization makes that happen once.
     */
    private static class InternalHandler {
        private static CaughtExceptionHandler handler = new CaughtExceptionHandler();
    }

    public static CaughtExceptionHandler getInstance() {
        return InternalHandler.handler;
    }

    public void init() {
        // Replaces the default handler for every thread in the process. The previous handler is
        // taken on the first call only: a later call may find a wrapper that calls back into this one.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (!mInitialized && previous != this) {
            mDefaultHandler = previous;
        }
        mInitialized = true;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void traceThrowableLog(Thread thread, Throwable ex) {

        DateFormat format = SYNCitApplication.getDatetimeFormat();
        FileOutputStream fos = null;
        try {
            StackTraceElement[] els = ex.getStackTrace();
            // print stack trace to LogCat
            Log.d(TAG, "traceThrowableLog thread name:" + thread.getName() + ",id:" + thread.getId());
            for (StackTraceElement el : els) {
                Log.d(TAG, "\t" + el.getClassName() + "." + el.getMethodName()
                        + " at " + el.getFileName() + ":" + el.getLineNumber());
            }
            // print stack trace to Crash.log
            String rootPath = getRootPath();
            File logDir = new File(rootPath + File.separator + "/data/com.lenovo.leos.cloud.sync.row/");
            // The test reads as an empty root, or a directory that is missing and cannot be
            // created. In either case nothing is written to the file, though LogCat already has
            // the trace.
            if (TextUtils.isEmpty(rootPath) || !logDir.exists() && !logDir.mkdirs()) {
                return;
            }
            File logFile = new File(rootPath + File.separator + "/data/com.lenovo.leos.cloud.sync.row/" + "Crash.log");
            // Opening with append false empties a file that is over the size limit, so the new
            // entry starts a fresh log.
            if(logFile.exists() && logFile.length() > TRACE_LOG_FILE_SIZE) {
            	fos = new FileOutputStream(logFile, false);
            } else {
            	fos = new FileOutputStream(logFile, true);
            }
            // Autoflush is off, so the explicit flush below is what pushes the text into fos
            // before the finally block closes it.
            PrintWriter writer = new PrintWriter(
                    new OutputStreamWriter(fos, "UTF-8"), false);
            writer.write("Package name: " + Devices.packageName + "\n");
            writer.write("Version name: " + Devices.versionName + "\n");
            writer.write("Version code: " + Devices.versionCode + "\n");
            writer.write("Channel: " + Devices.channel + "\n");
            writer.write("User Id: " + Devices.userId + "\n");
            writer.write("Thread name:" + thread.getName() + ",Thread id:"
                    + thread.getId() + "\n");
            writer.write("trace message:"+ex.getMessage()+"\n\n");
            writer.write(thread.getName() + " time: "
                    + format.format(new Date()) + "\n");
            for (StackTraceElement el : els) {
                writer.write("\t" + el.getClassName() + "." + el.getMethodName()
                        + " at " + el.getFileName() + ":" + el.getLineNumber()
                        + "\n");
            }
            writer.write("\n\n");
            writer.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtil.close(fos);
        }
    }

    /**
     * Creates the storage root if it does not exist and returns its absolute path, whether or not
     * that creation succeeded.
     */
    private String getRootPath() {
        File sRootPath = new File(ExternalStorage.getStorageRootPath());
        if (sRootPath == null || !sRootPath.exists()) {
            sRootPath.mkdirs();
        }
        return sRootPath.getAbsolutePath();
    }
}
