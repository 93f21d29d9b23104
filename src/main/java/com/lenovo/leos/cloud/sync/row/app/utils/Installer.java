/*
 * Installs APK files, trying a silent install through a shared PackageInstaller first, then a root
 * shell or the system installer screen; it also uninstalls, launches and checks packages. install
 * reads the package name from the archive, and prepare resets the installer's observers, registers
 * an InstallObserver for an Observer context and rejects a build that is not a system app. Only
 * then is the caller's observer added and the install started. ExceptionUtils judges any exception
 * and picks either a background "su" run of "pm install -r" or a notification with no data.
 * InstallObserver turns a first failure into one retry through installOther.
 */
package com.lenovo.leos.cloud.sync.row.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.app.installer.PackageInstaller;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Observable;
import java.util.Observer;

public abstract class Installer {

   public static final String TAG = "Installer";
   public static final int APP_INSTALL_RESULT = 10;
   private static PackageManager pm;
   /**
    * Created once by prepare and shared by the silent and root paths, which both report through
    * its observers, so prepare has to run before either path touches it.
    */
   private static PackageInstaller pi;

   /**
    * Observers are reset and registered before the system-app check, so a build that is not a
    * system app throws only once the context's observer is in place, and install's catch can still
    * report to it.
    */
   private static void prepare(Context context, String packageName, String installFilePath) throws Exception {
        if (pi == null) {
            pi = new PackageInstaller(context);
        }
        pi.deleteObservers();
        //自动静默安装完成之后的观察者
        if (context instanceof Observer) {
        	pi.addObserver(new InstallObserver(context, packageName, installFilePath, true));
        }
        ApplicationInfo appInfo = getPackageManager(context).getApplicationInfo(context.getPackageName(), 1024);
        if (!Devices.isSystemApp(appInfo)) {
            throw new SecurityException("LeSync is not preInstalled");
        }
    }

	private static PackageManager getPackageManager(Context context) {
		if(pm == null) pm = context.getPackageManager();
		return pm;
	}

	public static void install(final Context sContext, final File apk) {
    	install(sContext, null, apk);
    }

    public static void install(Context sContext, Observer observer, File apk) {
		try {
			String filePath = apk.getPath();
			// A file the package manager can't parse gives null here, and the resulting exception
			// goes to the catch below like any other install error.
			String packageName = getPackageManager(sContext).getPackageArchiveInfo(filePath,
					PackageManager.GET_ACTIVITIES).packageName;
			prepare(sContext, packageName, filePath);
			requestAuth(apk);
			if (observer != null)
				pi.addObserver(observer);
			pi.instatll(filePath, packageName);
		} catch (Exception e) {
			// ExceptionUtils decides whether the failure warrants a root install; otherwise
			// observers are notified with no data, which InstallObserver counts as a failure.
			if (ExceptionUtils.onSilentInstallException(e)) {
				installByRoot(apk.getPath());
			} else {
				Log.w(TAG, "install failed,app:" + apk.getPath());
				if (pi != null)
					pi.notifyObservers();
			}
		}
	}
	
    private static void installByRoot(final String apkPath) {
    	new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					doInstallByRoot(apkPath);
				} catch (Exception e) {
					Log.w(TAG, "install failed,app:" + apkPath);
					pi.notifyObservers();
				}
			}
    	}).start();
    }

	/**
	 * Builds one shell line, for example "pm install -r /data/x.apk\n"; -r replaces an installed
	 * copy, and the newline makes the shell run it before the exit that follows.
	 */
	private static String getInstallScript(String filePath) {
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("pm");
		strBuffer.append(" ");
		strBuffer.append("install");
		strBuffer.append(" ");
		strBuffer.append("-r ");
		strBuffer.append(filePath);
		strBuffer.append("\n");
		return strBuffer.toString();
	}
	
	public static void installOther(final Context sContext, final File apk) {
		// The installer activity is always started on the main thread, by posting to the main
		// looper when the call comes from another thread such as an observer callback.
		if(UI.inMainThread()) {
			doInstallByNormal(sContext, apk);
		} else {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
					doInstallByNormal(sContext, apk);
				}
			});
		}
	}

    /**
     * Returns standard output with line breaks dropped and the ends trimmed, so output "a\nb"
     * becomes "ab"; on an IOException it returns whatever was read before.
     */
    public static String run(String... exeStrs) {
        StringBuilder sb = new StringBuilder();
        Runtime runtime = Runtime.getRuntime();
       try {
           Process process = runtime.exec(exeStrs);
           InputStream in = process.getInputStream();
           InputStreamReader inr = new InputStreamReader(in);
           BufferedReader br = new BufferedReader(inr);
           String line;
           while ((line = br.readLine()) != null) {
        	   sb.append(line);
           }
           br.close();
       } catch (IOException e) {
        Log.w("SerialUtil", "IOException", e);
       }
        return sb.toString().trim();
    }
	
	private static void doInstallByNormal(Context sContext, File apk) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("apk_from", "com.lenovo.appstore");
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// An Activity gets the outcome in onActivityResult under APP_INSTALL_RESULT; other
		// contexts rely on the FLAG_ACTIVITY_NEW_TASK set above to start an activity.
		if(sContext instanceof Activity) {
			((Activity)sContext).startActivityForResult(intent, APP_INSTALL_RESULT);
		} else {
			sContext.startActivity(intent);
		}
	}
    
    /**
     * On "Success\n", observers get a Bundle with resultDescription INSTALL_SUCCEEDED, the value
     * InstallObserver checks; otherwise a SecurityException goes to installByRoot, which notifies
     * with no data.
     */
    private static void doInstallByRoot(String filePath) throws IOException {
		boolean is_Success = false;
		Process process = null;
		DataOutputStream osShell = null;
		InputStream in = null;
		try {
			String str = getInstallScript(filePath);
			process = Runtime.getRuntime().exec("su");
			osShell = new DataOutputStream(process.getOutputStream());
			osShell.writeBytes(str);
			osShell.writeBytes("exit\n");
			osShell.flush();
			in = process.getInputStream();
			int len = 0;
			byte[] bs = new byte[256];
			StringBuilder output = new StringBuilder();
			while (-1 != (len = in.read(bs))) {
				output.append(new String(bs, 0, len));
				// The whole buffer is searched, not just the last read, because the marker can be
				// split across two 256-byte reads.
				if (output.indexOf("Success\n") != -1) {
					is_Success = true;
					break;
				}
			}

			if (is_Success) {
				Bundle data = new Bundle();
				data.putString("resultDescription", "INSTALL_SUCCEEDED");
				pi.notifyObservers(data);
			} else {
				throw new SecurityException("su is denied");
			}
		} finally {
			IOUtils.cleanup(osShell, in);
			if (process != null) {
				try {
					process.getErrorStream().close();
				} catch (IOException e) {
					Log.w(TAG, "close error stream failed", e);
				}
				process.destroy();
			}
		}
	}
    
    private static void requestAuth(File apk) {
    	// Only files under the data directory are changed: the folder to 705 and the file to 604
    	// in octal, so other users can read the APK while only the owner can write it.
    	if(apk.getPath().startsWith(Environment.getDataDirectory().toString())){
        	run("chmod", "705", apk.getParent());
        	run("chmod", "604", apk.toString());
        }
    }
    
    public static class InstallObserver implements Observer {

		private Context mContext;
		private String packageName;
		private String filePath;
		/**
		 * Cleared after one retry, so a second failure is forwarded to the context instead of
		 * launching the installer again.
		 */
		private boolean isRetryNormal = false;
		
		/**
		 * @param isRetryNormal 是否在安装失败后尝试通过系统安装器安装
		 */
		public InstallObserver(Context context, String packageName, String filePath, boolean isRetryNormal) {
			mContext = context;
			this.packageName = packageName;
			this.filePath = filePath;
			this.isRetryNormal = isRetryNormal;
		}

		@Override
		public void update(Observable observable, Object data) {
			if(mContext instanceof Observer) {
				Bundle bundle = null;
				if(data != null && data instanceof Bundle) {
					bundle = (Bundle) data;
				}
				updatePackageName(bundle);
				// With a retry pending, the failed result is not forwarded; the system installer
				// screen opens instead.
				if(isRetryNormal && installFailed(bundle)) {
					installOther(mContext, new File(filePath));
					isRetryNormal = false;
				} else {
					((Observer)mContext).update(observable, data);
				}
			}
		}
		
		private boolean installFailed(Bundle bundle) {
			// A missing Bundle counts as failure, which covers the no-data notifications from
			// install and installByRoot.
			return bundle == null ? true : !bundle.getString("resultDescription").equals("INSTALL_SUCCEEDED");
		}
		
		private void updatePackageName(Bundle bundle) {
			// Fills in the package this observer was made for when the result names none, so the
			// context can tell which install finished.
			if (bundle != null) {
				String returnedPackageName = bundle.getString("packageName");
				if (TextUtils.isEmpty(returnedPackageName)) {
					bundle.putString("packageName", packageName);
				}
			}
		}
	}
    
    public static void uninstall(Context context, String packageName) {
		Uri packageURI = Uri.parse("package:" + packageName);
		Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
		if (intent != null)
			context.startActivity(intent);
	}
    
	public static void runApp(Context context, String packagename) {
		PackageManager pm = getPackageManager(context);
		Intent intent = pm.getLaunchIntentForPackage(packagename);
		if (intent != null)
			context.startActivity(intent);
	}
	
	public static boolean isAppCanRun(Context context, String packagename) {
		PackageManager pm = getPackageManager(context);
		Intent intent = pm.getLaunchIntentForPackage(packagename);
		return (intent != null);
	}
	
	
}
