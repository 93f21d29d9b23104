/*
 * Finds, names and summarizes backup files for the SMS, call log, contact and app modules on
 * device storage. getFileRoot builds the export directory from the stored storage setting through
 * getRootPathFromSetting, creates it, and throws when it still does not exist. getFileRootRetry
 * and getFileRootWithNoException fall back to other locations instead of failing. For import,
 * scanAllBackupRecords gathers candidate directories from every mounted storage. createOneMessage
 * then reads each file's meta header and merges files that share the same header key into one
 * FileReadFinishMessage. The merged messages are sorted and either returned directly or passed to
 * a visitor from a background thread.
 */
package com.lenovo.leos.cloud.sync.row.common.sdcard;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.sync.row.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.sync.row.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public abstract class SDCardBackupUtil {

	@Deprecated
	public static String sdRootPath = null;

	public static final String DFT_EXPORT_PATH = "/data/com.lenovo.leos.cloud.sync.row/backup";
	public static final String DFT_EXPORT_FORMAT_START = "ec-";
	public static final String DFT_EXPORT_FORMAT = ".zip";
	
	public static final String MODULE_SMS = "sms";
	public static final String MODULE_APP = "app";
	public static final String MODULE_CONTACT = "contact";
	public static final String MODULE_CALLLOG = "Calllog";
	public final static String TAG = "SDCardBackupUtil";

	public static boolean fileIsExists(String strFile) {
		if (strFile != null)
			return new File(strFile).exists();
		else
			return false;
	}

	/**
	 * Returns false for a null or nonexistent path without attempting a delete.
	 */
	public static boolean deleteFile(String filePath) {
		if (fileIsExists(filePath)) {
			return deleteFile(new File(filePath));
		} else {
			return false;
		}
	}

	/**
	 * Deletes children depth-first because a directory can only be removed once it is empty. It
	 * stops at the first failure and returns false, leaving any remaining children in place.
	 */
	public static boolean deleteFile(File deleteFile) {
		// 删除文件
		if (deleteFile.isDirectory()) {
			File[] child = deleteFile.listFiles();
			if (child != null) {
				for (int i = 0; i < child.length; i++) {
					if (!deleteFile(child[i]))
						return false;
				}
			}
		}
		return deleteFile.delete();
	}

	/**
	 * Runs synchronously. It returns an empty list on any exception, including the
	 * FileNotFoundException thrown when no records are found.
	 */
	public static List<FileReadFinishMessage> scanFileReadFinishMessages(
			Context context) {
		final List<FileReadFinishMessage> messageList = new ArrayList<FileReadFinishMessage>();
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// dir is the directory being listed, so the second clause matches any entry whose
				// name ends in "backup", whether it is a file or a folder.
				if (filename.endsWith(DFT_EXPORT_FORMAT) || (dir.isDirectory() && filename.endsWith("backup")))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		};
		try {
			List<String> files = scanAllBackupRecords(context, filter);
			// The TreeMap is keyed by the header's key field, so SMS, contact, call log and app
			// files from one backup merge into a single message.
			Map<String, FileReadFinishMessage> allMessages = new TreeMap<String, FileReadFinishMessage>();
			for (int i = 0, len = files.size(); i < len; i++) {
				createOneMessage(files.get(i), allMessages);
			}
			messageList.addAll(allMessages.values());
			Collections.sort(messageList, new FileReadFinishMessage.Mycomparator());
		} catch (Exception e) {
			ReaperUtil.traceThrowableLog(e);
		}
		return messageList;
	}

	/**
	 * The scan runs on a new thread, and the visitor is called on that thread. It receives the
	 * sorted list, or null when scanning throws, for example when no backup records exist.
	 */
	public static void scanAndGetImportFile(final Context context,
			final FileReadFinishMessage.FileVisitor visitor) {
		Thread thread = new Thread(new Runnable() {

			public void run() {
				FilenameFilter filter = new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						if (filename.endsWith(DFT_EXPORT_FORMAT) || (dir.isDirectory() && filename.endsWith("backup")))
						{
							return true;
						}
						else
						{
							return false;
						}
					}
				};
				try {
					List<String> files = scanAllBackupRecords(context, filter);
					String[] params = files.toArray(new String[files.size()]);
					createMessages(params, visitor);
				} catch (Exception e) {
					ReaperUtil.traceThrowableLog(e);
					visitor.onfinish(null);
				}
			}
		});
		thread.start();

	}

	@SuppressWarnings("deprecation")
	private static List<String> scanAllBackupRecords(Context context,
			FilenameFilter filter) throws FileNotFoundException {

		ExternalStorage.FstabReader fstabReader = new ExternalStorage.FstabReader();
		List<ExternalStorage.StorageInfo> storages = fstabReader.getStorages();
		Set<File> baseDirs = new HashSet<File>();

		for(ExternalStorage.StorageInfo si: storages) {
			File root = new File(si.rootPath);
			File dir = new File(root, DFT_EXPORT_PATH);
			if (dir.exists() && dir.isDirectory()) {
				baseDirs.add(dir);
			}
			// listFiles returns null when root/data is not a readable directory, which the null
			// check below handles.
			File[] files = new File(root, "data").listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.contains("cloud.sync");
				}
			});
			if (files != null) {
				for (File file : files) {
					File backupDir = new File(file, "backup");
					if (backupDir.exists() && backupDir.isDirectory()) {
						baseDirs.add(backupDir);
					}
				}
			}
		}

		File dir = new File(Environment.getExternalStorageDirectory(), DFT_EXPORT_PATH);
		if (dir.exists() && dir.isDirectory()) {
			baseDirs.add(dir);
		}

		File dataDir = new File(Environment.getDataDirectory(), DFT_EXPORT_PATH);
		if (dataDir.exists() && dataDir.isDirectory()) {
			baseDirs.add(dataDir);
		}

		List<String> files = new ArrayList<String>();

		for (File f : baseDirs) {
			File[] records = f.listFiles(filter);
			if (records != null && records.length > 0) {
				for (File record : records) {
					files.add(record.getAbsolutePath());
				}
			}
		}

		// An empty result is reported as an exception, so callers treat "nothing found" as a
		// failure.
		if (files.isEmpty()) {
			throw new FileNotFoundException("import file is null");
		} else {
			return files;
		}

	}

	private static void createMessages(String[] files, FileReadFinishMessage.FileVisitor visitor) {
		Map<String, FileReadFinishMessage> allMessages = new TreeMap<String, FileReadFinishMessage>();
		for (int i = 0, len = files.length; i < len; i++) {
			createOneMessage(files[i], allMessages);
		}
		List<FileReadFinishMessage> messageList = new ArrayList<FileReadFinishMessage>();
		messageList.addAll(allMessages.values());
		Collections.sort(messageList, new FileReadFinishMessage.Mycomparator());
		visitor.onfinish(messageList);
	}

	/**
	 * Missing files and files without a valid header are skipped, and exceptions are printed and
	 * swallowed. A header whose module matches none of the four names still leaves an empty
	 * message in the map.
	 */
	private static void createOneMessage(String file,
			Map<String, FileReadFinishMessage> allMessages) {
		try {
			File f = new File(file);
			if(f.exists()) {
				// infos holds the count, the merge key and the module name, in that order.
				String[] infos = readDataFromFile(file);
				if(infos != null) {
					FileReadFinishMessage message = allMessages.get(infos[1]);
					if(message == null) {
						message = new FileReadFinishMessage(infos[1]);
						allMessages.put(infos[1], message);
					}
					if(infos[2].equalsIgnoreCase(MODULE_SMS)) {
						message.setSMSCount(infos[0]);
						message.setSMSFileName(file);
					}else if(infos[2].equalsIgnoreCase(MODULE_CALLLOG)) {
						message.setCalllogCount(infos[0]);
						message.setCalllogFileName(file);
					}else if(infos[2].equalsIgnoreCase(MODULE_CONTACT)) {
						message.setContactCount(infos[0]);
						message.setContactFileName(file);
					}else if(infos[2].equalsIgnoreCase(MODULE_APP)) {
						message.setAppCount(infos[0]);
						message.setAppFileName(file);
					}
				}
	        }
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A ".zip" name is read as a package file, and anything else, such as a backup directory, with
	 * AppPackageFileReaderV2. The header must have exactly three ";"-separated "name:value" pairs,
	 * ordered module, key, count. They are returned reordered as count, key, module, so
	 * "m:sms;k:77;c:5" gives ["5","77","sms"]. A pair with no colon throws, and createOneMessage
	 * catches that.
	 */
	private static String[] readDataFromFile(String fileName) throws Exception {

		PackageFileReader  reader;

		if(fileName.endsWith(".zip"))
		{
			reader = new PackageFileReader(fileName);
		}
		else
		{
			reader = new AppPackageFileReaderV2(fileName);
		}
		String metaData = reader.readMetaInfo();
		String[] elements = metaData.split(";");
		if (elements != null && elements.length == 3) {
			return new String[] { elements[2].split(":")[1],
					elements[1].split(":")[1], elements[0].split(":")[1] };
		}
		return null;

	}

	public static JSONObject readDataToJson(String fileName) throws Exception {

		PackageFileReader reader = new PackageFileReader(fileName);

		String jsonContent = reader.readMetaInfo();

		return new JSONObject(jsonContent);

	}

	/**
	 * Produces a path of the form root/yyyy-MM-dd-millis-{mode}backup{format}. For example, mode
	 * "sms" with format ".zip" ends in "-smsbackup.zip", which the scan filters accept. The date
	 * uses the default time zone, and Locale.US keeps the digits ASCII.
	 */
	public static String getExportFilePath(String modeName, long time,
			int count, String format) throws FileNotFoundException {
		File root = getFileRoot();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date curDate =new Date(time);
        String dateString = formatter.format(curDate);
        String filePath = root.getPath() + File.separator + dateString + "-" + String.valueOf(time) + "-" + modeName + "backup" + format;
        File parent = new File(filePath).getParentFile();
        if(parent != null && !parent.exists()) {
        	parent.mkdirs();
        }
		return filePath;
	}

	public static void setRootPath(String rootPath) {
		SDCardBackupUtil.sdRootPath = rootPath;
	}

	/**
	 * On failure it falls back to DFT_EXPORT_PATH under primary external storage, without creating
	 * that directory.
	 */
	public static File getFileRootWithNoException() {
		File rootPathFile = null;
		try {
			rootPathFile = getFileRoot();
		} catch (FileNotFoundException e) {
			rootPathFile = new File(Environment.getExternalStorageDirectory(), DFT_EXPORT_PATH);
		}
		return rootPathFile;
	}

	// 读取失败后。直接把路径放在内置存储，都失败将使用手机内存地址
	public static File getFileRootRetry() throws FileNotFoundException {
		File rootPathFile = null;
		try {
			rootPathFile = getFileRoot();
		} catch (FileNotFoundException e) {
			// Clears the stored root so the fallback is not mixed with a stale setting.
			sdRootPath = null;
			String internalPath = ExternalStorage
					.getInternalSDDirectory(Devices.sApplicationContext);
			rootPathFile = new File(internalPath);
			// Both fallbacks are used as they are, without appending DFT_EXPORT_PATH, unlike
			// getFileRoot.
			if (!rootPathFile.exists()) {
				rootPathFile = Environment.getDataDirectory();
			}
		}

		return rootPathFile;

	}

	/**
	 * Returns null for a null context. On API 14 and above, a boolean setting (default true)
	 * chooses between the external and internal SD directory. Older versions return a stored path
	 * string, which may be null.
	 */
	public static String getRootPathFromSetting(Context mContext) {
		String s = null;
		if (mContext != null) {
			if (Build.VERSION.SDK_INT >= 14) {
				boolean isLocationExternal = SettingTools.readBoolean(
						mContext, "is_location_external", Boolean.TRUE);
				Log.d(TAG, "externalStorageDirectory status:" + isLocationExternal);
				s = isLocationExternal ? ExternalStorage
						.getExternalSDDirectory(mContext)
						: ExternalStorage.getInternalSDDirectory(mContext);

			} else {
				Log.d(TAG, "system version low");
				String oldPath = SettingTools.readString(mContext, "sdcard_backup_location", null);
				s = oldPath;
			}
		}
		return s;
	}

	// 路径读取失败需要重试
	public static File getFileRoot() throws FileNotFoundException {
		// A null setting falls back to DFT_EXPORT_PATH under primary external storage.
		String path = getRootPathFromSetting(Devices.sApplicationContext);
		File f;
		if (path == null) {
			Log.d(TAG, "path is null:" + Environment.getExternalStorageDirectory()
					+ ",Environment.getExternalStorageDirectory");
			f = new File(Environment.getExternalStorageDirectory(), DFT_EXPORT_PATH);
		} else {
			Log.d(TAG, "path:" + path);
			f = new File(path, DFT_EXPORT_PATH);
		}
		if (!f.exists()) {
			f.mkdirs();
		}
		// The second check detects that mkdirs failed, such as on read-only media.
		if (!f.exists()) {
			Log.d(TAG, "path error throw exception");
			throw new FileNotFoundException("sdcard is readonly!");
		}
		return f;
	}

	/**
	 * For an export file "x.zip" and index 2 this gives "x.zip.2.txt".
	 */
	public static String getExportZipInnerFileName(File exportFile, int index) {
		return exportFile.getName() + "." + index + ".txt";
	}

	public static String getExportZipInnerFileName(File exportFile) {
		return exportFile.getName() + ".txt";
	}

	/**
	 * Returns free space on primary external storage in kilobytes. For example, 1000 free blocks
	 * of 4096 bytes gives 4000.
	 */
	public static long getAvailableSize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize / 1024;
	}

	/**
	 * mkdir is enough here because getFileRoot has already created the parent. When the root
	 * cannot be created, this method throws.
	 */
	@Deprecated
	public static File getAppDir() throws FileNotFoundException {
		File appDir = new File(getFileRoot(), MODULE_APP);
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		return appDir;
	}

}
