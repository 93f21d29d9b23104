/*
 * Reads an app backup package and turns its listed apps into LocalAppInfo objects. The package is
 * a zip whose non-.mt entries are JSON with a "data" array of package_name/version_code records.
 * readAppList runs the inherited read() and collects results through the callback. Each record is
 * matched to an APK in the "app" folder under the SD-card backup root. readAppMetaInfo instead
 * reads the whole file at the constructor path as text and parses it as one JSON object.
 */
package com.lenovo.leos.cloud.sync.row.common.sdcard.io;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.row.common.util.APKUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppPackageFileReader extends PackageFileReader {
	
	private String fileName;

	public AppPackageFileReader(String filePath) {
		super(filePath);
		this.fileName = filePath;		
	}

	public List<LocalAppInfo> readAppList(final Context context) throws Exception {
		
		final List<LocalAppInfo> appInfos = new ArrayList<LocalAppInfo>();
		
		read(new ReaderCallback() {
			@Override
			public void onReadEntry(String entryContent) throws Exception {
				// Each entry must be a JSON object with a "data" array; a JSONException here
				// propagates out of read() and stops the whole listing.
				JSONArray json = new JSONObject(entryContent).getJSONArray("data");
				for(int i = 0;i< json.length();i++){
					 JSONObject appJson = json.getJSONObject(i);
					 String packageName = appJson.getString("package_name");
					 String versionCode = appJson.getString("version_code");
					 File appFolder = getAppDir();
					 // The name is the package name joined directly to the version code, e.g.
					 // "com.example.app" and "12" give "com.example.app12.apk".
					 File apk = new File(appFolder, packageName + versionCode + ".apk");
					 // Records whose name resolves outside the app folder, such as a package_name
					 // containing "../", are skipped. Records whose APK is absent are skipped
					 // silently.
					 if (isInsideDir(appFolder, apk) && apk.exists()) {
						try {
							LocalAppInfo appInfo = new LocalAppInfo(context, apk);
							appInfo.setResources(APKUtil.getResources(context, apk.getPath()));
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
	
	private static boolean isInsideDir(File dir, File file) throws IOException {
		// The trailing separator stops a sibling folder such as "app2" from passing the prefix
		// test for "app".
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Set on first use and shared by every instance. Later changes to the backup root are not
	 * picked up.
	 */
	private static File appDir = null;
	public static File getAppDir()  throws FileNotFoundException {
		if(appDir == null) {
			appDir = new File(SDCardBackupUtil.getFileRoot(), "app");
		}
		if (!appDir.exists()) {
			// mkdir creates only the last level, so the backup root must already exist.
			appDir.mkdir();
		}
		return appDir;
	}

	public JSONObject readAppMetaInfo() throws Exception {
		String metaInfoStr = readInputStream(new FileInputStream(fileName));
		// Empty or null content gives an empty JSONObject instead of a parse error.
		return TextUtils.isEmpty(metaInfoStr)? new JSONObject():new JSONObject(metaInfoStr);
	}
	
}
