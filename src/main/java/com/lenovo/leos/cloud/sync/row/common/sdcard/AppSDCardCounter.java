/*
 * Keeps a reference count for each app package-and-version pair in a JSON file named count.mt
 * inside the app backup directory. An APK stored there is deleted only when its last reference is
 * released. Both add and delete read the whole JSON object through AppPackageFileReader, change
 * the counts in memory, and then rewrite the file through writeToMeta. The Context overload of
 * delete reads a backup metadata file entry by entry, turns each entry's "data" array into
 * MiniPackageInfo items, and passes each batch to the list-based delete. All paths come from
 * SDCardBackupUtil.getAppDir, which throws when the backup root cannot be created.
 */
package com.lenovo.leos.cloud.sync.row.common.sdcard;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.row.common.sdcard.io.AppPackageFileReader;
import com.lenovo.leos.cloud.sync.row.common.sdcard.io.PackageFileReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AppSDCardCounter {

	private static final String META_FILENAME = "count.mt";

	public static void add(List<MiniPackageInfo> appInfos) throws Exception {

		// Creates the counter file on first use so that the reader below has a file to open.
		if (!existsMeta()) {
			getMetaFile().createNewFile();
		}

		AppPackageFileReader reader = new AppPackageFileReader(
				getMetaFile().getPath());

		JSONObject metaInfo = reader.readAppMetaInfo();

		for (MiniPackageInfo appInfo : appInfos) {
			// isNull is true for a missing key, so the first reference starts at 1. A package that
			// appears twice in the list is incremented twice and ends at 2.
			if (metaInfo.isNull(getCounterKey(appInfo))) {
				metaInfo.put(getCounterKey(appInfo), 1);
			} else {
				metaInfo.put(getCounterKey(appInfo),
						metaInfo.getInt(getCounterKey(appInfo)) + 1);
			}
		}

		// Writes the whole updated object back, replacing the previous contents.
		writeToMeta(metaInfo.toString());
	}

	private static boolean existsMeta() throws FileNotFoundException,
			IOException {
		return getMetaFile().exists();
	}

	/**
	 * Does nothing when the counter file does not exist yet.
	 */
	public static void delete(List<MiniPackageInfo> appInfos) throws Exception {

		if (existsMeta()) {
			AppPackageFileReader reader = new AppPackageFileReader(
					getMetaFile().getPath());

			JSONObject metaInfo = reader.readAppMetaInfo();

			for (MiniPackageInfo appInfo : appInfos) {
				if (!metaInfo.isNull(getCounterKey(appInfo))) {
					int appCount = metaInfo.getInt(getCounterKey(appInfo));
					// A count of 3 becomes 2. A count of 1 or less removes the key and deletes the
					// matching APK, so key "a.b12" deletes "a.b12.apk" in the app directory.
					if (appCount > 1) {
						metaInfo.put(getCounterKey(appInfo), appCount - 1);
					} else {
						metaInfo.remove(getCounterKey(appInfo));
						File apk = new File(SDCardBackupUtil.getAppDir(),
								getCounterKey(appInfo) + ".apk");
						apk.delete();
					}
				}
			}

			writeToMeta(metaInfo.toString());

		}
	}

	/**
	 * FileOutputStream opens without append, so the file holds only the new JSON. The writer is
	 * passed to IOUtils.cleanup in finally, even when the write fails.
	 */
	private static void writeToMeta(String json) throws Exception {

		BufferedWriter bufferWriter = null;
		try {
			OutputStreamWriter writer = new OutputStreamWriter(
					new FileOutputStream(getMetaFile()));

			bufferWriter = new BufferedWriter(writer);

			bufferWriter.write(json);

		} finally {
			IOUtils.cleanup(bufferWriter);
		}
	}

	private static File getMetaFile() throws FileNotFoundException, IOException {
		return new File(SDCardBackupUtil.getAppDir(), META_FILENAME);
	}

	/**
	 * Concatenates the two values with no separator, so package "a.b" with versionCode 12 gives
	 * the key "a.b12".
	 */
	public static String getCounterKey(MiniPackageInfo appInfo) {
		// packageName+versionCode
		return appInfo.packageName + appInfo.versionCode;
	}

	public static class MiniPackageInfo {
		public String packageName;
		public int versionCode;

		public MiniPackageInfo(String packageName, int versionCode) {
			this.packageName = packageName;
			this.versionCode = versionCode;
		}

		public MiniPackageInfo(LocalAppInfo appInfo) {
			super();
			this.packageName = appInfo.getPackageName();
			this.versionCode = appInfo.getVersionCode();
		}

	}

	/**
	 * The guard checks only the counter file, not metaFilename. Each entry delivered to the
	 * callback must be a JSON object with a "data" array. Array items lacking "package_name" or
	 * "version_code" are printed and skipped.
	 */
	public static void delete(Context context, String metaFilename)
			throws Exception {
		if (existsMeta()) {
			AppPackageFileReader reader = new AppPackageFileReader(
					metaFilename);

			reader.read(new PackageFileReader.ReaderCallback() {
				@Override
				public void onReadEntry(String entryContent) throws Exception {
					JSONArray json = new JSONObject(entryContent)
							.getJSONArray("data");

					List<MiniPackageInfo> appInfos = new ArrayList<MiniPackageInfo>();
					for (int i = 0; i < json.length(); i++) {
						try {
							JSONObject appJson = json.getJSONObject(i);
							String packageName = appJson
									.getString("package_name");
							int versionCode = appJson.getInt("version_code");
							appInfos.add(new MiniPackageInfo(packageName,
									versionCode));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Each entry's batch is released separately, so the counter file is reread and
					// rewritten once per entry.
					AppSDCardCounter.delete(appInfos);
				}
			});

		}
	}

}
