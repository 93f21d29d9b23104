/*
 * Reads a backup stored as a plain folder rather than a zip. The constructor path is the folder,
 * and its last name element picks the data file "<name>.txt" inside it. Meta info comes from
 * "info.mt" and APKs come from the "software" subfolder. Overriding readMetaInfo(String) and
 * readFile lets the inherited readMetaInfo() and read() entry points work unchanged on this
 * layout. readAppList then maps each package_name/version_code record in the JSON "data" array to
 * a LocalAppInfo built from the matching APK.
 */
package com.lenovo.leos.cloud.sync.row.common.sdcard.io;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.row.common.util.APKUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppPackageFileReaderV2 extends PackageFileReader {
	private String fileName;
	/**
	 * Holds the backup folder itself, not its software subfolder.
	 */
	private File appDir;

	public AppPackageFileReaderV2(String filePath) {
		super(filePath);
		appDir = new File(filePath);
		// Only the last path element is kept, e.g. ".../backup_1" gives "backup_1", so the data
		// file looked up is "backup_1.txt".
		this.fileName = appDir.getName();	
	}

	private File getAppDir() throws FileNotFoundException {
		// A missing software folder is created empty, so the existence check below then fails for
		// every record and no apps are returned.
		File f = new File(appDir,"software");
		if (!f.exists()) {
			f.mkdir();
		}
		return f;
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	public List<LocalAppInfo> readAppList(final Context context)
			throws Exception {
		final List<LocalAppInfo> appInfos = new ArrayList<LocalAppInfo>();
		read(new ReaderCallback() {
			@Override
			public void onReadEntry(String entryContent) throws Exception {
				JSONArray json = new JSONObject(entryContent)
						.getJSONArray("data");
				for (int i = 0; i < json.length(); i++) {
					JSONObject appJson = json.getJSONObject(i);
					String packageName = appJson.getString("package_name");
					String versionCode = appJson.getString("version_code");
					File appFolder = getAppDir();
					// Builds the same name that AppPackageFileWriterV2.getAppFile produces:
					// package name followed by version code and ".apk".
					File apk = new File(appFolder, packageName + versionCode
							+ ".apk");
					// Names resolving outside the software folder and APKs not on disk are skipped
					// without error.
					if (isInsideDir(appFolder, apk) && apk.exists()) {
						try {
							LocalAppInfo appInfo = new LocalAppInfo(context,
									apk);
							appInfo.setResources(APKUtil.getResources(context,
									apk.getPath()));
							appInfos.add(appInfo);
						} catch (LocalAppInfo.ParsedAppInfoException paie) {
							paie.printStackTrace();
						}
					}
				}
			}

		});
		return appInfos;
	}

	@Override
	protected String readMetaInfo(String packageFile) throws IOException {
		StringBuffer metaInfoString = new StringBuffer("");
		File importFile = new File(packageFile);
		File infoFile = new File(importFile, "info.mt");
		if (!infoFile.exists()) {
			return metaInfoString.toString();
		}
		String bufferString;
		FileReader reader = null;
		BufferedReader bufferReader = null;
		try {
			reader = new FileReader(infoFile);
			bufferReader = new BufferedReader(reader);
			// readLine strips line breaks, so the lines are joined with no separator between them.
			while (null != (bufferString = bufferReader.readLine())) {
				metaInfoString.append(bufferString);
			}
		} finally {
			// Both readers are closed even when reading throws.
			IOUtils.cleanup(reader, bufferReader);
		}
		return metaInfoString.toString();

	}
	
	@Override
	protected void readFile(ReaderCallback callback, String packageFile)
			throws Exception {
		StringBuffer jsonContent = new StringBuffer("");
		File importFile = new File(packageFile);
		File infoFile = new File(importFile, fileName + ".txt");
		// Without the data file the callback never runs, so readAppList returns an empty list.
		if (!infoFile.exists()) {
			return;
		}
		String bufferString;
		FileReader reader = null;
		BufferedReader bufferReader = null;
		try {
			reader = new FileReader(infoFile);
			bufferReader = new BufferedReader(reader);
			while (null != (bufferString = bufferReader.readLine())) {
				jsonContent.append(bufferString);
			}
			// The whole data file is handed over as a single entry. The zip reader instead calls
			// the callback once per entry.
			callback.onReadEntry(jsonContent.toString());
		} finally {
			IOUtils.cleanup(reader, bufferReader);
		}

	}

}
