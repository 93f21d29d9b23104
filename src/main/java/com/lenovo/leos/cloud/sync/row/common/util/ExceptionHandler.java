/*
 * Writes exception stack traces and plain log text to a trace file on external storage. init
 * chains a process-wide handler that records uncaught exceptions before passing them on. Each
 * write opens its own writer through getTraceFileWriter, appends a timestamped entry, then flushes
 * and closes it, so entries are on disk before a crash continues. Uncaught entries are prefixed
 * "Error:" and caught ones "Warning:"; the file is truncated once it grows past 2 MB.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.SYNCitApplication;
import com.lenovo.leos.cloud.sync.row.app.utils.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;

/**
 * 日志管理类
 * 
 * 主要负责对 SYNCit
 * 1、捕获应用未捕获异常，记录到Log和外部存储文件
 * 2、对日志的记录文件提供读写，刷新操作
 */
public final class ExceptionHandler {

	private static final String TAG = "LcpExceptionHandler";
	
	private static final int TRACE_LOG_FILE_SIZE = 2097152;	//2M
	
	private static final String UNCAUGHT_EXCEPTION = "Error:";	//未捕获
	
	private static final String CAUGHT_EXCEPTION = "Warning:";	//已捕获
	
	/**
	 * Guards init so repeat calls do not wrap the handler around itself, which would log each
	 * uncaught exception twice.
	 */
	private static boolean isInitialized = false;

	//Private constructs
	private ExceptionHandler() {
		
	}
	
	public static void init() {
		if (!isInitialized) {
			// Captured before the replacement so the new handler can forward to it after logging,
			// leaving the existing crash behavior in place.
			final Thread.UncaughtExceptionHandler defaultHandler =
					Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(
					new Thread.UncaughtExceptionHandler() {
						@Override
						public void uncaughtException(final Thread thread, Throwable throwable) {
							traceThrowable(UNCAUGHT_EXCEPTION, throwable);
							//调用原先的Handler
							defaultHandler.uncaughtException(thread, throwable);
						}
					});
			isInitialized = true;
		}
	}
	
	/**
	 * 记录Exception
	 * @param throwable
	 */
	public static void traceThrowable(Throwable throwable) {
		traceThrowable(CAUGHT_EXCEPTION, throwable);
	}
	
	/**
	 * 记录日志文本
	 * @param logText
	 */
	public static void traceLog(String logText) {
		// Null or empty text writes nothing; any I/O failure is ignored, and the writer is still
		// closed in finally.
		if (TextUtils.isEmpty(logText)) {
			return;
		}
		DateFormat dateFormat = SYNCitApplication.getDatetimeFormat();
		PrintWriter printWriter = null;
		try {
			printWriter = getTraceFileWriter();
			if (printWriter != null) {
				printWriter.write("Info: Log time: "
						+ dateFormat.format(new Date()) + "\n");
				printWriter.write(logText);
				printWriter.write("\n\n");
				printWriter.flush();
			}
		 
		} catch (Exception e) {
		} finally {
			IOUtils.cleanup(printWriter);
		}
	}
	
	/**
	 * 记录异常
	 * @param throwable
	 */
	private static void traceThrowable(final String prefix, Throwable throwable) {
		if (throwable == null) {
			return;
		}
		DateFormat dateFormat = SYNCitApplication.getDatetimeFormat();
		PrintWriter printWriter = null;
		
		try {
		  // Logs to Logcat first, so the trace appears there even when the file cannot be opened.
		  Log.d(TAG, " traceThrowable ", throwable);
			printWriter = getTraceFileWriter();
			if (printWriter != null) {
				printWriter.write(prefix + "Exception time: "
						+ dateFormat.format(new Date()) + "\n");
				throwable.printStackTrace(printWriter);
				printWriter.write("\n\n");
				printWriter.flush();
			}
			
		} catch (Exception e) {
		} finally {
			IOUtils.cleanup(printWriter);
		}
	}

	/**
	 * 返回日志文件的打印句柄
	 * @return
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
    private static PrintWriter getTraceFileWriter() throws FileNotFoundException, UnsupportedEncodingException {
		File traceDataDir = null;
		File traceFile = null;
		String logDirName = Environment.getExternalStorageDirectory().getAbsolutePath();

		PrintWriter printWriter = null;
		traceDataDir = new File(logDirName + File.separator + "/data/com.lenovo.leos.cloud.sync.row/");
        //外部存储目录不为空且日志目录可用时才写入
		if (!TextUtils.isEmpty(logDirName) && (traceDataDir.exists() || traceDataDir.mkdirs())) {
			traceFile = new File(logDirName + File.separator + "/data/com.lenovo.leos.cloud.sync.row/" + "lcp.sdk.trace.txt");
            //确保日志文件不会太大，如果文件已存在且大小超过2M,则把其内容清空
			FileOutputStream fos = null;
			// The size check runs at open time: a file over 2097152 bytes is overwritten from the
			// start, so the entry being written begins a fresh file; otherwise entries are
			// appended.
			if (traceFile.exists() && traceFile.length() > TRACE_LOG_FILE_SIZE) {
				fos = new FileOutputStream(traceFile, false);
			} else {
				fos = new FileOutputStream(traceFile, true);
			}
			printWriter = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"), false);
		}
		return printWriter;
	}
}
