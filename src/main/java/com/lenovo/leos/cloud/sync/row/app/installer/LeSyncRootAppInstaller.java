/*
 * Installs an APK by writing a pm install -r command to a su process and reading its output until
 * Success appears. A watcher thread destroys the process after 10 seconds so that the read loop
 * cannot hang. A failed attempt marks this instance as unsupported; later calls on it return NONE
 * without running su.
 */
package com.lenovo.leos.cloud.sync.row.app.installer;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.app.utils.IOUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LeSyncRootAppInstaller implements AppInstaller {

	private Context context;
	
	private int leStoreSurpportFlag = -1;

	public LeSyncRootAppInstaller(Context context) {
		this.context = context;
	}

	@Override
	public int installApp(String filepath, String packageName,
			String versionCode) {

		int result = AppInstaller.INSTALL_RESULT_NONE;
		try{
			// The IllegalArgumentException is not an IOException, so it reaches the caller instead
			// of becoming a result code.
			if (TextUtils.isEmpty(filepath) || TextUtils.isEmpty(packageName)
					|| TextUtils.isEmpty(versionCode)) {
				throw new IllegalArgumentException();
			}
	
			if (!isLeStoreSurpportSilentInstall()) {
				return result;
				
			} 
			
			result = doInstallByRoot(filepath);
		}catch(IOException e){
			e.printStackTrace();
			return AppInstaller.INSTALL_RESULT_FAILED_SECURITY;
		}
		return result;

	}
	
	private boolean isLeStoreSurpportSilentInstall() {
		// The flag is never set to TRUE, so an unknown state and a supported state both allow an
		// attempt, and only a past failure blocks one.
		if (leStoreSurpportFlag == SURPPORT_SLIENT_NONE) {
			return true;
		} else {
			return (leStoreSurpportFlag == SURPPORT_SLIENT_TRUE);
		}
	}
	
	private int doInstallByRoot(String filepath) throws IOException {
		boolean isSuccess = false;
		DataOutputStream osShell = null;
		InputStream in = null;

		try {
			String script = getInstallScript(filepath);

			Process proces = Runtime.getRuntime().exec("su");
			osShell = new DataOutputStream(proces.getOutputStream());
			osShell.writeBytes(script);
			osShell.flush();

			// 获取命令执行返回结果
			byte[] bs = new byte[256];
			int len = 0;
			StringBuilder output = new StringBuilder();
			in = proces.getInputStream();

			//启动超时线程
			startTimeoutMonitor (proces);
			// The newline prefix lets "\nSuccess\n" match when Success is the first line. Reading
			// stops at a match or at end of stream, which the watcher forces by destroying the
			// process.
			while (-1 != (len = in.read(bs))) {
				output.append(new String(bs, 0, len));
				String tmp = "\n" + output.toString();
				isSuccess = tmp.contains("\nSuccess\n");
				if (isSuccess) {
					break;
				}
			}

			if (!isSuccess) {
				leStoreSurpportFlag = SURPPORT_SLIENT_FALSE;
			}

		} finally {
			IOUtils.cleanup(osShell, in);
		}

		return (isSuccess ? AppInstaller.INSTALL_RESULT_SUCCESS : AppInstaller.INSTALL_RESULT_FAILED_SECURITY);
	}
	
	/**
	 * 10秒后强制结束安装进程，防止卡死。
	 * @param process 要结束的进程
	 */
	private void startTimeoutMonitor(final Process process){
		// The thread always sleeps the full 10 s and then destroys the process, even if the
		// install finished earlier.
		new Thread(new Runnable(){
			
			@Override
			public void run() {

				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				process.destroy();
				
			}
			
		}).start();
		
		
	}

	/**
	 * Example: /a/it's.apk becomes pm install -r '/a/it'\''s.apk' plus a newline; -r replaces an
	 * already installed package.
	 */
	private String getInstallScript(String apkPath) {
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("pm");
		strBuffer.append(" ");
		strBuffer.append("install");
		strBuffer.append(" -r");
		// 路径加单引号，避免空格或特殊字符被 shell 解释
		strBuffer.append(" '").append(apkPath.replace("'", "'\\''")).append("'");
		strBuffer.append("\n");
		return strBuffer.toString();
	}
}
