/*
 * Finds the device's storage volumes and picks directories and free-space figures for backup
 * files. loadStorageVolumneList refills the shared static map sStorageRemovabe with volume root
 * paths and a removable flag. It reads them by reflection from StorageManager, or records only the
 * primary external directory when the switch-storage property selects "sdcard".
 * FstabReader.getStorages reloads that map on every call and turns the volumes that exist, pass a
 * cached write probe and have blocks into StorageInfo records sized in KB. The public lookups each
 * build a fresh FstabReader and choose from its list, falling back to Environment paths.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.BackupLocationHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ExternalStorage {
    public static final String TAG = "ExternalStorage";
	public static final String ROOT_NAME = "LesyncDownload";
	/**
	 * Maps a volume root path to its removable flag; it is cleared and refilled on every load and
	 * read as a prefix table by isExternalStorageDirectory. ConcurrentHashMap iterators are weakly
	 * consistent, so a reader may see a partial refill without failing.
	 */
	private static Map<String, Boolean> sStorageRemovabe = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Caches the checkWriteAble result for each exact path string for the life of the process; an
	 * entry, true or false, is never probed again.
	 */
	private static Map<String,Boolean> sdcard2writeAble = new HashMap<String,Boolean>();

	/**
	 * Describes one usable volume as built by FstabReader; availableSpace and totalSpace are in
	 * KB, and equality and hash use rootPath alone, which getStorages relies on to skip
	 * duplicates.
	 */
	public static class StorageInfo {
		public static final int DISK_TYPE_UNKNOWN = 0;
		public static final int DISK_TYPE_EMULATED = 1;
		public static final int DISK_TYPE_REMOVABLE = 2;

		public int diskType;
		public String rootPath;
		public int availableBlocks;
		public long availableSpace;
		public long totalSpace;

		@Override
		public boolean equals(Object obj) {
			if (obj != null) {
				if (obj instanceof StorageInfo) {
					StorageInfo other = (StorageInfo) obj;
					// The reference check lets two null rootPaths count as equal.
					return (rootPath == other.rootPath) || (rootPath != null && rootPath.equals(other.rootPath));
				}
			}
			return false;
		}
        
        @Override
        public int hashCode() {
            // Concatenating with "" turns a null rootPath into "null", so hashing never throws and
            // equal objects still hash alike.
            return (""+rootPath).hashCode();
        }
	}

	/**
	 * Returns the flag of the first cached volume whose path is a prefix of path; the map's
	 * iteration order is unspecified, so with nested roots either could match. If nothing cached
	 * matches, any path under the primary external directory counts as external.
	 */
	public static boolean isExternalStorageDirectory(Context context, String path) {
		if(path == null) {
			return false;
		}
        try {
            Set<String> keys = sStorageRemovabe.keySet();
            for(String key : keys) {
                if(path.startsWith(key)) {
                    return sStorageRemovabe.get(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		if (path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
			return true;
		}
		return false;
	}
	
	public static String getInternalSDDirectory(Context context) {
		return findSDDirectory(StorageInfo.DISK_TYPE_EMULATED);
	}

	/**
	 * Walks the list in order and returns the first root whose diskType equals sdCardType, while
	 * remembering the first root that exists as a directory for when nothing matches. Example:
	 * given only an emulated /storage/emulated/0 and a REMOVABLE request, that existing root is
	 * returned. With no such root, a removable request tries the mounted, writable primary
	 * external directory, and anything else ends at the data directory.
	 */
	private static String findSDDirectory(int sdCardType) {
		FstabReader fstabReader = new FstabReader();
		List<StorageInfo> storages = fstabReader.getStorages();
		String path = null;
		Log.d("ExternalStorage","storages size:" + (storages == null ? "null" :  + storages.size()));
		for (Iterator<StorageInfo> iterator = storages.iterator(); iterator.hasNext();) {
			StorageInfo info = iterator.next();
			String temp = info.rootPath;
			Log.d("ExternalStorage","temp:" + temp + ",diskType:" + info.diskType + ",scCardType:" + sdCardType);
			File f = new File(temp);
			if (path == null && f.exists() && f.isDirectory()) {
				path = temp;
			}
			if (info.diskType == sdCardType) {
				Log.d("ExternalStorage","return temp:" + temp + ",sdCardType:" + sdCardType);
				return temp;
			}
		}
		if (path == null) {
			if (sdCardType != StorageInfo.DISK_TYPE_EMULATED
					&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File file = Environment.getExternalStorageDirectory();
				if(file.exists() && file.canWrite()){
					Log.d("ExternalStorage","path is null,return file.getAbsolutePath:" + file.getAbsolutePath());
					return file.getAbsolutePath();
				}
			}
			Log.d("ExternalStorage","path is null,return Environment.getDataDirectory().getAbsolutePath():" + Environment.getDataDirectory().getAbsolutePath());
			path = Environment.getDataDirectory().getAbsolutePath();
		}else{
			Log.d("ExternalStorage","path is null,return path:" + path);
		}
		return path;
	}

	public static String getExternalSDDirectory(Context context) {
		return findSDDirectory(StorageInfo.DISK_TYPE_REMOVABLE);
	}

	private ExternalStorage() {
	}

	/**
	 * Reloads the volume map and judges only the first entry flagged removable: true if its
	 * directory exists and list() is non-null, otherwise false; with no removable entry the result
	 * is also false. Mount state is consulted only when loading or checking throws.
	 */
	public static boolean isStorageExist() {
		boolean flag = false;
		try {
			loadStorageVolumneList(Devices.sApplicationContext, sStorageRemovabe);
			Set<Map.Entry<String, Boolean>> keys = sStorageRemovabe.entrySet();
			for(Map.Entry<String, Boolean> entry : keys) {
				if(entry.getValue()) {
					File file = new File(entry.getKey());
					if(file.exists() && file.isDirectory() && file.list() != null) {
						return true;
					}
					return false;
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			flag = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		}
		return flag;
	}

	/**
	 * Appends ROOT_NAME to the chosen root, so /storage/emulated/0 gives
	 * /storage/emulated/0/LesyncDownload; a null root yields a path starting with "null".
	 */
	public static String getStorageRootPath() {
		String availableRootPath = getAvailableStorage();
		return availableRootPath + File.separator + ROOT_NAME;
	}
	
	/**
	 * Saves the parent of rootPath under the external or internal key, as BackupLocationHelper
	 * classifies the path, and only when primary storage is mounted and rootPath exists.
	 */
	public static void saveRootPath2Setting(Context context, String rootPath) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			File rp = new File(rootPath);
			if(rp.exists()){
				if(BackupLocationHelper.isSdcardExternal(rootPath)){
					SettingTools.saveString(context, "DOC_SETTING_EXTERNAL", rp.getParentFile().getAbsolutePath());	
				}else{
					SettingTools.saveString(context, "DOC_SETTING_INTERNAL", rp.getParentFile().getAbsolutePath());	
				}
			}
		}
	}
	/**
	 * 获取可用存储路径
	 */
	public static String getAvailableStorage() {
		FstabReader fsReader = new FstabReader();
		List<StorageInfo> storages = fsReader.getStorages();
		if (storages == null || storages.size() == 0){
			// With no usable volumes, falls back to the primary external directory.
			return  Environment.getExternalStorageDirectory() == null ? null : Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		for (StorageInfo st : storages) {
			// availableSpace is in KB, so this integer division compares in MB: a volume needs at
			// least 11264 KB free, that is more than 10 MB.
			if (st.availableSpace / 1024 > 10) {
				return st.rootPath;
			}
		}
		// If no volume has that much room, the first listed root is returned anyway.
		return storages.get(0).rootPath;
	}

	/**
	 * Applies the same 10 MB test but returns a new record whose rootPath already ends in
	 * ROOT_NAME, with only availableSpace copied and the other fields left at zero.
	 */
	public static StorageInfo getAvailableStorageInfo() {
		FstabReader fsReader = new FstabReader();
		List<StorageInfo> storages = fsReader.getStorages();
		if (storages.size() <= 0) {
			return null;
		}
		for (StorageInfo st : storages) {
			if (st.availableSpace / 1024 > 10) {
				StorageInfo tempInfo = new StorageInfo();
				tempInfo.rootPath = st.rootPath + File.separator
						+ ROOT_NAME;
				tempInfo.availableSpace = st.availableSpace;
				return tempInfo;
			}
		}
		return null;
	}
	
	/**
	 * Sums the free KB of every usable volume; when the list is empty it uses
	 * getSystemAvailableSize, which also gives KB.
	 */
	public static long getStorageAvailableSpace() {
		long availableSize = 0;
		FstabReader fsReader = new FstabReader();
		List<StorageInfo> storages = fsReader.getStorages();
		if (storages != null && storages.size() != 0){
			for (StorageInfo st : storages) {
				availableSize += st.availableSpace;
			}
		} else {
			availableSize = getSystemAvailableSize();
		}
		return availableSize;
	}

	public static long getSystemAvailableSize() {
		try {
			File path = Environment.getExternalStorageDirectory();
			if(path != null){
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				// Multiplying before dividing keeps the byte total exact until the final KB
				// conversion, e.g. 1000 blocks of 4096 bytes give 4000.
				return (availableBlocks * blockSize) / 1024;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	// 通过反射读取 StorageManager 的存储卷列表，记录路径及是否可移除
	private static void loadStorageVolumneList(Context context, Map<String, Boolean> cache) throws Exception {
		// The map is emptied first, so a failure partway leaves only the volumes added so far for
		// callers that iterate it next.
		cache.clear();
		// When the property names sdcard, the volume list is skipped and only the primary external
		// directory is recorded, marked removable.
		if("sdcard".equalsIgnoreCase(ExternalStorage.getSwitchStorage())) {
			cache.put(Environment.getExternalStorageDirectory().getAbsolutePath(), true);
		} else {
		    StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
	        Method method = null;
	        Method[] methods = sm.getClass().getDeclaredMethods();
	        // Looks only at methods declared on the runtime StorageManager class; without a
	        // no-argument getVolumeList the map stays empty.
	        for (Method m : methods) {
	            if ("getVolumeList".equals(m.getName()) && m.getParameterTypes().length == 0) {
	                method = m;
	                break;
	            }
	        }
	        if (method != null) {
	            method.setAccessible(true);
	            Object[] volums = (Object[]) method.invoke(sm);
	            for (Object volume : volums) {
	                String path = null;
	                Boolean mRemovable = null;
	                Field[] fields = volume.getClass().getDeclaredFields();
	                for (Field field : fields) {
	                    String name = field.getName();
	                    // mPath may hold a String or a File; any other type leaves path null, so
	                    // the volume is not recorded.
	                    if("mPath".equals(name)) {
	                        field.setAccessible(true);
	                        Object value = field.get(volume);
	                        if(value == null) {
	                            continue;
	                        }
	                        if(value instanceof String) {
	                            path = (String)value;
	                        } else if(value instanceof File) {
	                            path = ((File)value).getAbsolutePath();
	                        } else {
	                            Log.d("DEBUG", "Unsupport this type: " + value.getClass());
	                        }
	                    }
	                    if("mRemovable".equals(name)) {
	                        field.setAccessible(true);
	                        mRemovable = (Boolean) field.get(volume);
	                    }
	                }
	                // A volume is recorded only if both fields were found and its path does not
	                // contain "usb".
	                if(path != null && mRemovable != null && !path.contains("usb")) {
	                	cache.put(path, mRemovable);
	                }
	            }
	        }
		}
	}
	
	/**
	 * Probes by creating and then deleting an empty file named with the current time and a random
	 * 0 to 999 suffix. A false from createNewFile and an IOException both cache false.
	 */
	public static boolean checkWriteAble(String sdcard) {
		Boolean val = sdcard2writeAble.get(sdcard);
		if(val != null) {
			return val;
		}
		File f = new File(sdcard, "checkWriteable-"+System.currentTimeMillis()+"-"+(int)(Math.random()*1000));
		try {
			if(f.createNewFile()) {
				f.delete();
				Log.d("butnet", "checkWriteAble "+ sdcard +": true");
				sdcard2writeAble.put(sdcard, true);
				return true;
			} else {
		        Log.d("butnet", "checkWriteAble "+ sdcard +": false");
			}
		} catch (IOException e) {
			Log.d("butnet", "checkWriteAble "+ sdcard +" exception", e);
		}
		sdcard2writeAble.put(sdcard, false);
		return false;
	}
	
	/**
	 * Reads the property through reflection on Build's declared getString. It returns the first
	 * part only if the value splits into exactly two comma-separated parts and the second is not
	 * "0": "sdcard,1" gives "sdcard", while "sdcard,0" or "sdcard" give null, as does any
	 * reflection failure.
	 */
	private static String getSwitchStorage(){
	    String storage = null;
	    try {
	        Method method = Build.class.getDeclaredMethod("getString",String.class);
	        if(method != null) {
	            method.setAccessible(true);
	            String characteristics = (String)method.invoke(null, "persist.sys.switch_storage");
	            if(characteristics != null){
	                String[] sp = characteristics.split(",");
	                if((sp.length == 2) && !"0".equals(sp[1])) {
	                    storage = sp[0];
	                }
	            }
	        }
        } catch (NoSuchMethodException e) {
            Log.d("butnet", "ExternalStorage getSwitchStorage exception", e);
        } catch (IllegalAccessException e) {
            Log.d("butnet", "ExternalStorage getSwitchStorage exception", e);
        } catch (IllegalArgumentException e) {
            Log.d("butnet", "ExternalStorage getSwitchStorage exception", e);
        } catch (InvocationTargetException e) {
            Log.d("butnet", "ExternalStorage getSwitchStorage exception", e);
        }
	    return storage;
	}
	public static class FstabReader {
		public List<StorageInfo> getStorages() {
			List<StorageInfo> storages = new ArrayList<StorageInfo>();
			try {
			    // A load failure is only printed; whatever the map holds afterwards is still used.
			    loadStorageVolumneList(Devices.sApplicationContext, sStorageRemovabe);
            } catch (Exception e) {
                e.printStackTrace();
            }
			for(Map.Entry<String, Boolean> en : sStorageRemovabe.entrySet()) {
				Log.i("Cai", "path: " + en.getKey() + " removabe:" + en.getValue());
			}
			// Iterates a copy so the checks below work on a fixed set even if another call refills
			// the shared map meanwhile.
			Map<String, Boolean> sStorageRemovabe_clone = new HashMap<String, Boolean>(sStorageRemovabe);
			for(Map.Entry<String, Boolean> en : sStorageRemovabe_clone.entrySet()) {
				String s = en.getKey();
				Boolean isRemovable = en.getValue();
				try {
				    if (TextUtils.isEmpty(s)) {
				        continue;
				    }
				    if (s.contains("usb")) {
				        continue;
				    }
                    File rootPath = new File(s);
                    // Because checkWriteAble caches its answer, a volume that failed the probe
                    // once stays excluded until the process restarts.
                    if (!rootPath.exists()||!checkWriteAble(s)) {
                        Log.i("butnet", "path exists false "+s);
                        continue;
                    }
                    android.os.StatFs stat = StatFsUtil.fromPath(s);
                    Log.i("butnet", "canRead:"+rootPath.canRead());
                    Log.i("butnet", "canWrite:"+rootPath.canWrite());
                    Log.i("butnet", "getBlockCount:"+StatFsUtil.getBlockCount(stat));
                    Log.i("butnet", "getBlockSize:"+StatFsUtil.getBlockSize(stat));
                    if (rootPath.canRead()&&rootPath.canWrite()&&StatFsUtil.getBlockCount(stat) > 0
                        && StatFsUtil.getBlockSize(stat) > 0) {
                        StorageInfo storage = new StorageInfo();
                        storage.availableBlocks = (int) StatFsUtil.getAvailableBlocks(stat);
                        // Bytes divided by 1024 give KB, e.g. 2147483648 available bytes are
                        // stored as 2097152.
                        storage.availableSpace = 1l * StatFsUtil.getAvailableBytes(stat) / 1024;
                        storage.totalSpace = 1l * StatFsUtil.getTotalBytes(stat) / 1024;
                        storage.rootPath = s;
                        // A missing removable flag counts as emulated.
                        storage.diskType = (isRemovable != null && isRemovable) ? StorageInfo.DISK_TYPE_REMOVABLE
                                : StorageInfo.DISK_TYPE_EMULATED;
                        // contains compares by rootPath, so each path appears at most once.
                        if (!storages.contains(storage)) {
                            storages.add(storage);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
			return storages;
		}
	}
	
	/**
	 * Unlike the other space methods this returns bytes, not KB, for the chosen root, or for the
	 * primary external directory when that root is null or empty.
	 */
	public static long getAvailableSize() {
		String path = getAvailableStorage();
		if (path == null || "".equals(path))
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		StatFs stat = new StatFs(path);
		long availableBlocks = stat.getAvailableBlocks();
		long blockSize = stat.getBlockSize();
		return availableBlocks * blockSize;
	}
}
