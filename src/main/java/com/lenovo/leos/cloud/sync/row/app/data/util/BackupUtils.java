/*
 * Backs up and restores one app's private and external data as a gzip tarball in an "appdata"
 * folder on external storage, and reinstalls its APK through the system installer. The constructor
 * points at a busybox binary in the app's files directory and clears the folder. backupDataToSD
 * and restoreDataFromSD each build an ordered list of shell commands and pass it to RootUtils,
 * which runs the list in one privileged shell. All of a package's files start with the package
 * name, and both deleteDataFile and the restore steps rely on that. The public operations are
 * synchronized on the instance, so they do not interleave on the shared folder.
 */
package com.lenovo.leos.cloud.sync.row.app.data.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lenovo.leos.cloud.sync.row.common.util.ExternalStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BackupUtils {
	/**
	 * Ends with a slash, so every path below is built by plain concatenation, e.g. storePath +
	 * "pkg" + ".tar.gz".
	 */
	String storePath = ExternalStorage.getStorageRootPath() + "/appdata/";

	Context mContext;
	String busyboxPath;

	public BackupUtils(Context mContext) {
		this.mContext = mContext;
		// The generated commands call this binary by absolute path, so it has to exist there
		// before any backup or restore runs.
		this.busyboxPath = mContext.getFilesDir().getAbsolutePath()
				+ "/busybox";

		if (!checkTempPathAvailability()) {

		}

		if (!checkBusyBoxAvailablility()) {

		}

	}

	private boolean checkBusyBoxAvailablility() {

		return false;
	}

	private synchronized boolean checkTempPathAvailability() {

		// Creates the folder if it is missing. If it already exists, it deletes each entry in it
		// (File.delete cannot remove a non-empty subfolder), so the instance starts with an
		// emptied folder. Returns false only when mkdirs fails.
		File dir = new File(storePath);
		if (!dir.exists()) {
			if (!dir.mkdirs())
				return false;
		} else {
			File[] appDataLists = dir.listFiles();
			if (appDataLists != null) {
				for (File appDataFile : appDataLists) {
					if (appDataFile != null) {
						appDataFile.delete();
					}
				}
			}
		}
		return true;
	}

	public synchronized File getDataFile(String packageName) {
		// Only builds the path; the file need not exist.
		String dataFile = storePath + packageName + ".tar.gz";
		return new File(dataFile);
	}

	public synchronized boolean isDataFileExists(String packageName) {
		File dataFile = getDataFile(packageName);
		return dataFile.exists();
	}

	public synchronized boolean deleteDataFile(String packageName) {
		File dir = new File(storePath);
		// A null packageName matches every entry, so deleteDataFile(null) empties the folder. The
		// loop stops at the first failed delete and returns false, and any later matches stay in
		// place.
		File[] appDataLists = dir.listFiles();
		if (appDataLists != null) {
			for (File appDataFile : appDataLists) {
				if (appDataFile != null
						&& (packageName == null || isPackageFile(appDataFile.getName(), packageName))) {
					if (!appDataFile.delete())
						return false;
				}
			}
		}
		return true;
	}

	private static boolean isPackageFile(String name, String packageName) {
		// Matches exact names only, e.g. for "com.a.b": "com.a.b.tar.gz", "com.a.b.tar",
		// "com.a.b.internal.tar", "com.a.b.external.tar" and "com.a.b-1.apk". A different package
		// such as "com.a.bc" never matches.
		return name.equals(packageName + ".tar.gz") || name.equals(packageName + ".tar")
				|| name.equals(packageName + ".internal.tar")
				|| name.equals(packageName + ".external.tar")
				|| name.equals(packageName + "-1.apk");
	}

	public synchronized boolean restoreFromSD(Context context, String packageName) {
		String apkFile = storePath + packageName + "-1.apk";
		Uri apkPackage = Uri.fromFile(new File(apkFile));
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(apkPackage,
				"application/vnd.android.package-archive");
		// Returns true as soon as the installer activity is started, not when installation
		// finishes.
		context.startActivity(installIntent);
		return true;
	}

	/**
	 * The steps depend on their order. First the outer gzip, then the tar, are unpacked to give
	 * the inner tars. The external tar is extracted onto the external storage root and the
	 * internal one onto the data root, with 'p' keeping permissions. Then, inside the app's data
	 * dir, cache is recreated and ownership is reset. Every line runs in one shell, so each cd
	 * applies to the lines after it.
	 */
	private List<String> buildRestoreCommands(String packageName, int uid) {
		String internalRoot = Environment.getDataDirectory().getAbsolutePath();
		String internalDataPath = internalRoot + "/data/" + packageName;
		String externalRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		List<String> cmds = new ArrayList<String>();

		cmds.add("cd " + storePath);
		cmds.add(this.busyboxPath + " gzip -d " + shellQuote(packageName + ".tar.gz"));
		cmds.add(this.busyboxPath + " tar xpf " + shellQuote(packageName + ".tar"));

		cmds.add(this.busyboxPath + " tar xf " + shellQuote(packageName + ".external.tar")
				+ " -C " + externalRoot + "/");

		cmds.add(this.busyboxPath + " tar xpf " + shellQuote(packageName + ".internal.tar")
				+ " -C " + internalRoot + "/");
		cmds.add("cd " + shellQuote(internalDataPath));
		cmds.add(this.busyboxPath + " mkdir cache");

		// The uid is used for both user and group, e.g. uid 10057 gives "chown -R 10057.10057 .".
		// The next line then hands lib and cache back to system.
		cmds.add(this.busyboxPath + " chown -R " + uid + "." + uid + " .");
		cmds.add(this.busyboxPath + " chown system.system lib lib/* cache");
		cmds.add(this.busyboxPath + " chmod 771 cache");
		return cmds;

	}

	/**
	 * Tars the app's data dir relative to the data root, leaving out lib and cache, and moves the
	 * tar into storePath. It does the same for Android/data when that exists. It then wraps the
	 * inner tar or tars into pkg.tar and gzips it to pkg.tar.gz, the name getDataFile returns.
	 * Relative paths give entries like "data/pkg/...", which restore extracts with -C onto the
	 * same roots.
	 */
	private List<String> buildBackupCommands(String packageName) {
		String internalRoot = Environment.getDataDirectory().getAbsolutePath();
		String externalRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String internalDataPath = "data/" + packageName;
		String externalDataPath = "Android/data/" + packageName;
		List<String> cmds = new ArrayList<String>();
		cmds.add("cd " + internalRoot);
		cmds.add(this.busyboxPath + " tar cpf" + " " + shellQuote(packageName + ".internal.tar")
				+ " --exclude " + shellQuote(internalDataPath + "/lib") + " --exclude "
				+ shellQuote(internalDataPath + "/cache") + " " + shellQuote(internalDataPath));
		cmds.add(this.busyboxPath + " mv " + shellQuote(packageName + ".internal.tar") + " "
				+ storePath + "/");
		// This check runs in Java while the list is built, so the external tar is listed only if
		// the directory exists at that moment.
		File f = new File(externalRoot + "/" + externalDataPath);
		if (f.exists()) {
			cmds.add("cd " + externalRoot);
			cmds.add(this.busyboxPath + " tar cpf" + " " + shellQuote(packageName + ".external.tar")
					+ " --exclude " + shellQuote(externalDataPath + "/lib") + " --exclude "
					+ shellQuote(externalDataPath + "/cache") + " " + shellQuote(externalDataPath));
			cmds.add(this.busyboxPath + " mv " + shellQuote(packageName + ".external.tar") + " "
					+ storePath + "/");
			cmds.add("cd " + storePath);
			cmds.add(this.busyboxPath + " tar cpf" + " " + shellQuote(packageName + ".tar") + " "
					+ shellQuote(packageName + ".internal.tar") + " "
					+ shellQuote(packageName + ".external.tar"));

		} else {
			cmds.add("cd " + storePath);
			cmds.add(this.busyboxPath + " tar cpf" + " " + shellQuote(packageName + ".tar") + " "
					+ shellQuote(packageName + ".internal.tar") + " ");
		}

		cmds.add(this.busyboxPath + " gzip " + shellQuote(packageName + ".tar"));
		return cmds;
	}

	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' so the shell
		// sees one literal word, e.g. a'b becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public synchronized boolean restoreDataFromSD(String packageName, int uid)
			throws IOException {
		try {
			// A failure to kill the process is only printed; the restore commands still run.
			killProcess(packageName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return RootUtils.runRootCommands(buildRestoreCommands(packageName, uid));

	}

	public synchronized boolean backupDataToSD(String packageName)
			throws IOException {

		return RootUtils.runRootCommands(buildBackupCommands(packageName));

	}

	public synchronized boolean unInstall(String packageName) throws IOException {
		String command = "pm uninstall " + shellQuote(packageName);
		return RootUtils.runRootCommand(command);
	}

	public synchronized void killProcess(String packageName) throws IOException {
		ActivityManager aManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcess = aManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo app : runningProcess) {
			// Kills only the first process whose name equals the package name exactly, so a
			// sub-process named like "pkg:remote" keeps running.
			if (app.processName.equals(packageName)) {
				RootUtils.runRootCommand("kill -9 " + app.pid);
				break;
			}
		}
	}
}
