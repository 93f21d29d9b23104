/*
 * Writes a backup as a plain folder: "info.mt" meta info, a protocol data file and a "software"
 * folder of APK copies. The folder's path comes from SDCardBackupUtil.getExportFilePath with an
 * empty format. exportDir is created by whichever method runs first and reused for the life of the
 * instance, so later time and count arguments do not move it. copyToFile streams each APK into
 * software with byte progress, and a failure on one app is printed before the loop moves on.
 * writeMetaData and writeToFile override the zip writer to write plain files into exportDir.
 */
package com.lenovo.leos.cloud.sync.row.common.sdcard.io;

import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.row.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.row.common.sdcard.vo.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.sync.row.common.task.Protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

public class AppPackageFileWriterV2 extends PackageFileWriter {

	public static final String APP_DIR = "software";
	private static final byte[] BUFFER = new byte[1024 * 4];
	/**
	 * Set once by prepareExportDir and never reset.
	 */
	public File exportDir;
	private static final String FORMAT = "";

	public AppPackageFileWriterV2(String modeName, String format) {
		super(modeName, format);
	}

	public void copyToFile(List<AppInfo> appInfos, long time,
			ProgressListener listener) throws Exception {
		long total = 0;
		long cur = 0;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		// Must run before initExportDir, which resolves the software folder against exportDir.
		prepareExportDir(time, appInfos.size());
		File softwareDir = initExportDir(APP_DIR);
		for (AppInfo localAppInfo : appInfos) {
			total = total + localAppInfo.getSize();
		}
		for (int i = 0; i < appInfos.size(); i++) {
			try {
				// Every element must be a LocalAppInfo. A ClassCastException is caught below and
				// only that app is skipped.
				LocalAppInfo appInfo = (LocalAppInfo) appInfos.get(i);
				fis = getFileInStream(appInfo);
				fos = getFileOutStream(softwareDir,appInfo);
				int len;
				while ((len = fis.read(BUFFER)) != -1) {
					fos.write(BUFFER, 0, len);
					cur = cur + len;
					// Percentage of all bytes copied, e.g. cur 1000 of total 4000 gives 25.
					listener.onUpdate((int) (((double) cur / total) * 100));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtils.cleanup(fis, fos);
			}
		}
	}

	private FileInputStream getFileInStream(LocalAppInfo appInfo)
			throws FileNotFoundException {
		FileInputStream fis = new FileInputStream(appInfo.asFile());
		return fis;
	}

	private FileOutputStream getFileOutStream(File  softwareDir,LocalAppInfo appInfo)
			throws FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(new File(softwareDir,
				getAppFile(appInfo)));
		return fos;
	}

	@Override
	public void writeMetaData(SdcardBackupMetaInfo info) throws IOException {
		OutputStreamWriter writer = null;
		try {
			// backupTime and dataNumber pick the folder only when this is the first call on the
			// instance.
			prepareExportDir(info.backupTime, info.dataNumber);
			File infoFile = initExportFile("info.mt");
			writer = new OutputStreamWriter(
					new FileOutputStream(infoFile));
			writer.write(info.toString());
		} finally {
			IOUtils.cleanup(writer);
		}
	}
	
	@Override
	public void writeToFile(Protocol export, int index, long time,
			int count, boolean isFinish) throws IOException {
		OutputStreamWriter writer = null;
		try {
			prepareExportDir(time, count);
			File infoFile = initExportFile(SDCardBackupUtil
					.getExportZipInnerFileName(exportDir));
			writer = new OutputStreamWriter(
					new FileOutputStream(infoFile));
			writer.write(export.toString());
		} finally {
			IOUtils.cleanup(writer);
		}
	}

	/**
	 * The folder path is recomputed from time and count, independent of exportDir, so it matches
	 * only a folder created with the same values.
	 */
	public boolean deleteFile(long time,int count) throws FileNotFoundException {
		File deleteFile = new File(SDCardBackupUtil.getExportFilePath(
				modeName, time, count, ""));
		if (deleteFile.exists()) {
			return SDCardBackupUtil.deleteFile(deleteFile);
		}
		return false;
	}

	/**
	 * Only the first call's time and count are used; later calls keep the existing folder.
	 */
	private void prepareExportDir(long time,int count) throws FileNotFoundException {
		if (exportDir == null) {
			exportDir = initExportDir(SDCardBackupUtil.getExportFilePath(
					modeName, time, count, ""));
		}
	}

	private File initExportDir(String name) {
		// With exportDir still null, this yields the bare path, which is how prepareExportDir
		// creates the export folder itself.
		File subDir = new File(exportDir, name);
		if (!subDir.exists()) {
			// mkdir creates one level only, so the parent of the export folder must already exist.
			subDir.mkdir();
		}
		return subDir;
	}
	
	/**
	 * Only builds the path; the file is created when an output stream is opened on it.
	 */
	private File initExportFile(String name) throws IOException {
		return new File(exportDir,name);
	}
	
	

	public interface ProgressListener {
		void onUpdate(int progress) throws Exception;
	}

	private String getAppFile(LocalAppInfo info) {
		return info.getPackageName() + info.getVersionCode() + ".apk";
	}
}
