/*
 * A process-wide singleton that collects restored app entries and restore times in a RegainAppDB,
 * and persists it with Java serialization to a per-user ".obj" file in the external app data
 * directory. save writes the file and then starts a fresh in-memory DB. getLastestRestoredAppInfos
 * answers from memory when it has data and otherwise reloads the file.
 */
package com.lenovo.leos.cloud.sync.row.app.utils;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.app.RegainAppDB;
import com.lenovo.leos.cloud.sync.row.app.content.RestoredAppInfo;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;

public class RegainAppDBUtil {
	private static volatile RegainAppDBUtil util;
	private RegainAppDB regainAppDB;
	private String path = ".obj";

	private RegainAppDBUtil(Context context) {
		// The path is fixed when the singleton is first built, so it keeps the user name current
		// at that moment.
		path = Devices.getExternalAppDataDirectory() + Utility.getUserName(context) + path;
		if (regainAppDB == null) {
			regainAppDB = new RegainAppDB();
		}
	}

	public static RegainAppDBUtil getInstance(Context context) {
		// Double-checked locking; the volatile field makes the constructed instance visible to
		// other threads.
		if (util == null) {
			synchronized (RegainAppDBUtil.class) {
				if (util == null) {
					util = new RegainAppDBUtil(context);
				}
			}
		}
		return util;
	}
	
	public void addRestoredAppInfo(RestoredAppInfo restoredAppInfo) {
		regainAppDB.addRestoredAppInfo(restoredAppInfo);
	}
	
	public void clearRestoredAppInfo() {
		regainAppDB.clearRestoredAppInfo();
	}
	
	public List<RestoredAppInfo> getLastestRestoredAppInfos() {
		if(regainAppDB.hasData()) {
			return regainAppDB.getLastestRestoredAppInfos();
		}
		ObjectInputStream ois = null;
		// A missing or unreadable file leaves the existing empty DB in place.
		try {
			ois = new ObjectInputStream(new FileInputStream(path));
			regainAppDB = (RegainAppDB) ois.readObject();
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			IOUtils.cleanup(ois);
		}
		return regainAppDB.getLastestRestoredAppInfos();
	}
	
	public void setRestoredTime(long restoredStartTime) {
		// Start is the given time and end is now.
		setRestoredStartTime(restoredStartTime);
		setRestoredEndTime();
	}
	
	public void setRestoredStartTime() {
		regainAppDB.setRestoreStartTime(new Date().getTime());
	}
	
	public void setRestoredEndTime() {
		regainAppDB.setRestoreEndTime(new Date().getTime());
	}
	
	public void setRestoredStartTime(long restoredStartTime) {
		regainAppDB.setRestoreStartTime(restoredStartTime);
	}
	
	public void save() {
		// An empty DB returns early, so it never overwrites a saved file.
		if (!regainAppDB.hasData()) {
			return;
		}
		File file = new File(path);
		// The data is written to a .tmp file and renamed over the target, so a failed write leaves
		// the previous file as it was; memory is cleared only after the rename succeeds.
		File tmp = new File(path + ".tmp");
		tmp.delete();
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(tmp, false));
			oos.writeObject(regainAppDB);
			oos.flush();
			oos.close();
			if (!tmp.renameTo(file)) {
				throw new IOException("rename failed: " + tmp);
			}
			regainAppDB = new RegainAppDB();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.cleanup(oos);
		}
	}
}
