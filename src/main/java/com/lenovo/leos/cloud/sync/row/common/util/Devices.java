/*
 * Gathers device and app facts into public static fields and offers helpers for installed apps,
 * free storage, APK download paths and localized strings. Only checkOrInit sets
 * sApplicationContext, which getLocaleNum, isAppInstalled(String, int) and the localized branch of
 * toLargeUnit read. localAppList and getAppInfoFromCache share a concurrent map of weak references
 * to LocalAppInfo keyed by package name, so cached entries can disappear and are then reloaded
 * from the package manager. Download paths use an internal file that already exists and otherwise
 * fall back to external storage when it is mounted.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.proxy.SystemPropertiesProxy;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.SelectableAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.Version;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Devices {

	private static String tag = "Devices";
	/**
	 * Safety margin applied to requested sizes in the space checks, so a 100 MB need is compared
	 * as 110 MB.
	 */
	private static float enoughRate = 1.1f;
	/**
	 * Maps each package name to a weakly held LocalAppInfo; entries can clear after garbage
	 * collection, and getAppInfoFromCache removes cleared or size-zero entries.
	 */
	private static Map<String, WeakReference<LocalAppInfo>> apps = new ConcurrentHashMap<String, WeakReference<LocalAppInfo>>();
	private static final long MB = 1024 * 1024;
	private static final long GB = 1024 * 1024 * 1024;
	private static final long KB = 1024;
	/**
	 * Relative path used both under the data directory and as a public external directory name for
	 * downloaded APKs.
	 */
	private static final String DIRECTORY_DOWNLOADS = "data/com.lenovo.leos.cloud.sync.row/apps";

	/**
	 * Set true at the start of checkOrInit, so a later call returns at once even if the first run
	 * failed partway.
	 */
	public static boolean inited = false;
	public static String deviceId;
	public static String deviceModel;
	public static int sdk;
	public static String versionName;
	public static int versionCode;
	public static Context sApplicationContext;
	public static String operator;
	public static String userId;
	public static String screen;	//e.g. 800*480
	public static String channel;
	public static String packageName;
	public static String dpi = "mdpi";	//ldpi/mdpi/hdpi/xhdpi
	/**
	 * Replaced in checkOrInit by the list icon dimension in pixels; 48 remains if that lookup
	 * fails.
	 */
	public static int iconWidth = 48;
	public static int iconHeight = 48;
	public static boolean debug = false;

  private static String wificert;
  
  /**
   * Reads the property once and memoizes it; any failure stores "no", which isWifi treats as not
   * passing.
   */
  private static String initWificert(Context context) {
    if (wificert != null) return wificert;
    try {
      wificert = SystemPropertiesProxy.get(context, "ro.lenovo.wificert", "no");
    } catch (Exception e) {
      Log.d(tag,"initWificert exception",e);
      wificert="no";
    }
    return wificert;
  }

  /**
   * Same memoized pattern as initWificert with "open" as the default; once checkOrInit has set
   * operator, the property is not read here again.
   */
  private static String initOperator(Context context) {
    if (operator != null) return operator;
    try {
      operator = SystemPropertiesProxy.get(context, "ro.lenovo.operator", "open");
    } catch (Exception e) {
      Log.d(tag,"initOperator exception",e);
      operator="open";
    }
    return operator;
  }

	/**
	 * Fills the public static fields once per process, with each block failing on its own: a
	 * package lookup error leaves version, channel and debug at their defaults, a telephony error
	 * leaves deviceId null, and a display error resets dpi to mdpi.
	 */
	public static void checkOrInit(Context context) {
		if (inited) return;
		inited = true;
		// Keeps the application context rather than the caller's, so this long-lived static
		// reference does not hold a shorter-lived context.
		sApplicationContext = context.getApplicationContext();
		operator = SystemPropertiesProxy.get(context, "ro.lenovo.operator", "open");
		PackageManager pm = context.getPackageManager();
		try {
			packageName = context.getPackageName();
			PackageInfo pi;
			pi = pm.getPackageInfo(packageName, 0);
			versionName = pi.versionName;
			versionCode = pi.versionCode;
			ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			Bundle metaData = applicationInfo.metaData;
			if (metaData != null) {
				// The channel comes from the first meta-data key when it is non-empty, otherwise
				// from the second key, which may itself be null.
				String storeId = metaData.getString("lenovo:channel");
				if (TextUtils.isEmpty(storeId)) {
					storeId = metaData.getString("SUS_VERTYPE");
					channel = storeId;
				} else {
					channel = storeId;
				}
			}
			debug = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
		}
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			deviceId = tm.getDeviceId();
		} catch (Exception e) {
			Log.d("butnet", "Devices checkOrInit getDeviceId excption", e);
		}
		try {
			deviceModel = android.os.Build.MODEL;
			sdk = android.os.Build.VERSION.SDK_INT;
			Resources resources = context.getResources();
			DisplayMetrics dm = resources.getDisplayMetrics();
			if (dm != null) {
				iconWidth = iconHeight = resources.getDimensionPixelSize(R.dimen.app_backup_list_icon);
				screen = String.format("%d*%d", dm.widthPixels, dm.heightPixels);
				Log.d("butnet", "Devices Pixels > " + dm.widthPixels + " x " + dm.heightPixels);
				Log.d("butnet", "Devices density > " + dm.density + " x " + dm.densityDpi + " " + dm.scaledDensity + " " + dm.xdpi + " " + dm.ydpi);
				// Buckets density at the standard thresholds: 120 gives ldpi, 160 mdpi, 240 hdpi,
				// and 320 or more xhdpi.
				if (dm.densityDpi < 160) dpi = "ldpi";
				else if (dm.densityDpi < 240) dpi = "mdpi";
				else if (dm.densityDpi < 320) dpi = "hdpi";
				else dpi = "xhdpi";
			}
		} catch (Exception e) {
			dpi = "mdpi";
			Log.d("butnet", "Devices checkOrInit exception", e);
		}
		Log.d("butnet", "Device dpi " + dpi);
	}
	
	/**
	 * Forces the next lookup of this package through getAppInfoFromCache or localAppList to
	 * rebuild its info.
	 */
	public static void cleanPackageCache(String packageName) {
		apps.remove(packageName);
	}
	
	public static String getLanguage(){
    return getLanguage(Locale.getDefault());
	}
	
	/**
	 * Uses the resource configuration locale with underscores turned into hyphens, so en_US
	 * becomes en-US; on any failure it returns zh-CN.
	 */
	static String getLanguage(Context context){
	  String language = "zh-CN";
    try {
      Configuration conf = context.getResources().getConfiguration();
      language = conf.locale.toString().replace('_', '-');
    } catch (Exception ex) {
      ex.printStackTrace();
    }
	  return language;
	}
	
  /**
   * Joins language and country with a hyphen, giving en-US, or just en when the locale has no
   * country.
   */
  public static String getLanguage(Locale locale){
    String language = locale.getLanguage();
    String country = locale.getCountry();
    if(!TextUtils.isEmpty(country)) {
      language +="-"+ country;
    }
    return language;
  }

	/**
	 * Data partition free space
	 * 
	 * @return
	 */
	public static Long getDataAvailable() {
		File path = Environment.getDataDirectory();
		return getFileSize(path);

	}

	/**
	 * External storage free space
	 * 
	 * @return
	 */
	public static Long getExternalAvailable() {
		// Unmounted or absent external storage counts as 0 bytes free.
		Long availableSize = 0l;
		String sdStatus = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
			File path = Environment.getExternalStorageDirectory();
			availableSize = getFileSize(path);
		}
		return availableSize;
	}

	/**
	 * Free bytes usable on the path's file system, block size times available blocks: 4096-byte
	 * blocks with 1000 free give 4096000. A null path gives 0.
	 */
	private static Long getFileSize(File path) {
		Long availableSize = 0L;
		if (path != null) {
			StatFs statfs = new StatFs(path.getPath());
			long blockSize = statfs.getBlockSize();
			long blocks = statfs.getAvailableBlocks();
			availableSize = blockSize * blocks;
		}
		return availableSize;
	}

	/**
	 * 获取本地不同类型的app列表
	 * 
	 * @param context
	 * @param containSysApp
	 *            是否包含系统app
	 * @return
	 */
	public static List<LocalAppInfo> loadLocalApp(Context context,
			boolean containSysApp) {
		// Keeps only entries with a non-zero size; the cast holds because localAppList adds only
		// LocalAppInfo objects.
		List<LocalAppInfo> emptyAppList = new ArrayList<LocalAppInfo>();
		List<SelectableAppInfo> localAppList = localAppList(context,
				containSysApp);
		for (SelectableAppInfo selectableAppInfo : localAppList) {
			if (selectableAppInfo.getSize() != 0) {
				emptyAppList.add((LocalAppInfo) selectableAppInfo);
			}
		}
		return emptyAppList;
	}

	/**
	 * Walks every installed application, taking cached info when present and building new info
	 * otherwise. System apps are added only when containSysApp is true, and only non-system apps
	 * are put in the cache.
	 */
	public static List<SelectableAppInfo> localAppList(Context context,
			boolean containSysApp) {
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> applications = pm.getInstalledApplications(0);
		List<SelectableAppInfo> selectableAppInfoList = new ArrayList<SelectableAppInfo>();
		for (ApplicationInfo packageInfo : applications) {
			boolean isSystemApp = isSystemApp(packageInfo);
			LocalAppInfo info = null;
			// getAppInfoFromCache may reload the package and can return null, in which case the
			// app is skipped.
			if (apps.containsKey(packageInfo.packageName)) {
				info = getAppInfoFromCache(context, packageInfo.packageName);
			} else {
        info = LocalAppInfo.newAppInfo(context, packageInfo);
			}
			if (info != null) {
				if (!isSystemApp) {
					selectableAppInfoList.add(info);
					String pName = info.getPackageName();
					if (!apps.containsKey(pName))
						addCache(pName, info);
				} else if (containSysApp)
					selectableAppInfoList.add(info);
			}
		}
		return selectableAppInfoList;

	}

    /**
     * A null version accepts any installed version; otherwise the version code as a decimal string
     * must match exactly, so "12" matches code 12 but "012" does not.
     */
    public static boolean isAppInstalled(Context context, String pkgName, String version) {
        boolean result = false;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            if (packageInfo != null) {
                if (version == null || String.valueOf(packageInfo.versionCode).equals(version)) {
                    result = true;
                }
            }

        } catch (PackageManager.NameNotFoundException unused) {
            Log.d(tag, "APP not installed");
        }

        return result;
    }

    public static boolean isAppInstalled(Context context, String pkgName) {
        return isAppInstalled(context, pkgName, null);
    }

	private static void addCache(String pName, LocalAppInfo info) {
		apps.put(pName, new WeakReference<LocalAppInfo>(info));
	}

	/**
	 * Counts only apps with a non-zero size, since loadLocalApp filters the rest out.
	 */
	public static int getLocalAppCount(Context context, boolean containSysApp) {
		List<LocalAppInfo> loadLocalApp = loadLocalApp(context, containSysApp);
		return loadLocalApp.size();
	}

	public static boolean isSystemApp(ApplicationInfo packageInfo) {
		return (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * Returns a live cached entry unless its size is zero, which isMoved treats as moved; such
	 * entries and cleared references are removed. With a non-null context the package is then
	 * reloaded and re-cached; the result is null when the package is not installed or context is
	 * null.
	 */
	public static LocalAppInfo getAppInfoFromCache(Context context,
			String pName) {
		LocalAppInfo localAppInfo = null;
		if (apps.containsKey(pName)) {
			WeakReference<LocalAppInfo> localAppInfoRef = apps.get(pName);
			if (localAppInfoRef != null)
				localAppInfo = localAppInfoRef.get();
			if (localAppInfo != null && !isMoved(localAppInfo)) {
				return localAppInfo;
			} else {
				apps.remove(pName);
			}
		}
		// 如果缓存中没有相应的app，尝试去重新读取。
		if (context != null) {
			localAppInfo = tryToLoad(context, pName);
			if (localAppInfo != null) {
				addCache(pName, localAppInfo);
				return localAppInfo;
			}
		}
		return null;
	}

	private static boolean isMoved(LocalAppInfo info) {
		return info.getSize() == 0;
	}

	/**
	 * Before checkOrInit has run, it always formats in KB with a US locale, e.g. 1536 bytes at dot
	 * 2 gives "1.50 KB". Otherwise it picks KB below 1 MB, MB below 1 GB and GB above, in the
	 * device locale, so 5242880 bytes gives 5.00 and the MB label. A space goes before the unit
	 * only when isBlankLanguage is true.
	 */
	public static String toLargeUnit(long size, int dot) {
		String res;
		if (sApplicationContext == null) {
			res = String.format(Locale.US, "%." + dot + "f KB", size/(double)KB);
		} else {
			Locale locale = sApplicationContext.getResources().getConfiguration().locale;
			String unit;
			if (size < MB) {
				unit = sApplicationContext.getString(R.string.unit_kb);
				res = String.format(locale, "%." + dot + "f", size/(double)KB);
			} else if (size < GB) {
				unit = sApplicationContext.getString(R.string.unit_mb);
				res = String.format(locale, "%." + dot + "f", size/(double)MB);
			} else {
				unit = sApplicationContext.getString(R.string.unit_gb);
				res = String.format(locale, "%." + dot + "f", size/(double)GB);
			}
		      boolean isBlankLanguage = Messagebuilder.isBlankLanguage(sApplicationContext);
			res += (isBlankLanguage ? " " : "") + unit;
		}
		return res;

	}


	public static String toLargeUnit(long size) {
		return toLargeUnit(size, 2);

	}

	/**
	 * Formats with the configuration locale so digits follow local numbering; needs
	 * sApplicationContext from checkOrInit.
	 */
	public static String getLocaleNum(int num) {
		Locale locale = sApplicationContext.getResources().getConfiguration().locale;
		return String.format(locale, "%d", num);
	}

	/**
	 * Divides exactly, which cannot fail here because MB is a power of two and every quotient
	 * terminates, then rounds half up to two places: 1572864 bytes gives 1.5 and 1048577 gives
	 * 1.0.
	 */
	public static double getMBSize(long size) {
		BigDecimal b = new BigDecimal(size);
		BigDecimal mb = new BigDecimal(MB);
		return b.divide(mb).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	public static String getMBSizeStr(long size) {
		return toLargeUnit(size);
	}

	/**
	 * Returns null when the package is not installed.
	 */
	public static LocalAppInfo tryToLoad(Context context, String packageName) {
		LocalAppInfo appInfo = null;
		try {
			ApplicationInfo applicationInfo = context.getPackageManager()
					.getApplicationInfo(packageName, 0);
			appInfo = LocalAppInfo.newAppInfo(context, applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return appInfo;
	}

	/**
	 * Uses the internal path when the file already exists there; otherwise it switches to external
	 * storage only if fSize is below its free space, and keeps the internal path if not.
	 */
	public static File getDownloadFile(String packageName, long fSize) {
	  String fileName = packageName + ".apk";
	    File file = getInternalFile(fileName);
	    if (!file.exists() && fSize < getExternalAvailable()) {
	      file = getExternalFile(fileName, file);
	    }
	    return file;
	  }
	
	/**
	 * Like the sized overload, but switches to the external path whenever no internal file exists
	 * and external storage is mounted, whatever its free space.
	 */
	public static File getDownloadFile(String packageName) {
		String fileName = packageName + ".apk";
		File file = getInternalFile(fileName);
		if (!file.exists()) {
			file = getExternalFile(fileName, file);
		}
		return file;
	}
	
	/**
	 * Creates the internal directory if it is absent before building the file path.
	 */
	private static File getInternalFile(String fileName) {
		File dataDir = getPhoneAppDataDirectory();
		if (!dataDir.exists()) {
			dataDir.mkdirs();
		}
		File file = new File(dataDir, fileName);
		return file;
	}

    public static File getPhoneAppDataDirectory(){
        return new File(Environment.getDataDirectory(), DIRECTORY_DOWNLOADS);
    }

    /**
     * Returns null when external storage is not mounted.
     */
    public static File getExternalAppDataDirectory(){
        String state = Environment.getExternalStorageState();
        return TextUtils.equals(Environment.MEDIA_MOUNTED, state) ? Environment
                .getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS) : null;
    }

    /**
     * Returns the given fallback file unchanged when external storage is not mounted; otherwise it
     * creates the public directory if needed.
     */
    public static File getExternalFile(String fileName, File file){
        String state = Environment.getExternalStorageState();
        if (TextUtils.equals(Environment.MEDIA_MOUNTED, state)) {
            File extdataDir = Environment
                    .getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS);
            if (!extdataDir.exists()) {
                extdataDir.mkdirs();
            }
            file = new File(extdataDir, fileName);
        }
        return file;
    }

    /**
     * Counts as downloaded only if the file exists and its length equals the version's size
     * exactly.
     */
    public static boolean isDownload(AppInfo appInfo, Version version) {
        File downloadFile = Devices.getDownloadFile(appInfo.getPackageName());
        boolean download = downloadFile.exists()
                            && downloadFile.length() == version.getSize();
        return download;
    }

	/**
	 * Returns true when the APK is missing or its length differs from fSize, and false for an
	 * empty package name or a file of matching length.
	 */
	public static boolean isApkDownload(String packageName, long fSize){
	  boolean isDownload = false;
	  if (!TextUtils.isEmpty(packageName)) {
	    File downloadFile = Devices.getDownloadFile(packageName);
	    isDownload = !downloadFile.exists()
	        || downloadFile.length() != fSize;
	  }
	  return isDownload;
	}

	/**
	 * Either storage alone must exceed the padded size, so a 100 MB file needs more than 110 MB
	 * free on external storage or on the data partition.
	 */
	public static boolean hasEnoughSpaceForSingleFile(long fSize) {
		long expectSize = (long) (fSize * enoughRate);
		return (expectSize < Devices.getExternalAvailable() || expectSize < Devices
				.getDataAvailable());
	}

	/**
	 * Unlike the single-file check, compares the padded size with the sum of both free spaces,
	 * e.g. 60 MB data plus 60 MB external covers a 100 MB need.
	 */
	public static boolean hasEnoughSpace(long requireSpace) {
		return (requireSpace * enoughRate) < Devices.getDataAvailable() + Devices.getExternalAvailable();
	}
    /**
     * 判断容器是否设置了对action类型的广播进行监听的接收器。<br>
     * @param context 上下文环境。
     * @param action 广播的类型。
     * @return true表示有 容器对其action设置了接收器；<br>
     *         false表示没有 。<br>
     */
    public static boolean isReceiverAvailable(Context context, String action) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(action);
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0x1);
        return receivers.size() > 0;
    }

    public static boolean isSurpportSilentInstall(Context context) {
        // True only if the calling process or this app holds the install-packages permission.
        return context
                .checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES") == PackageManager.PERMISSION_GRANTED;
    }
    
	/**
	 * Deletes the resolved download file, internal or external, when it is a regular file. The
	 * size is logged only after a successful delete, and every exception is swallowed.
	 */
	public static void recycleAppFileSpace(String packageName) {
		try {
			File downloadFile = getDownloadFile(packageName);
			if (!downloadFile.exists() || !downloadFile.isFile()) {
				return;
			}

			long length = downloadFile.length();
			String apkPath = downloadFile.getPath().toLowerCase();
			apkPath.startsWith(Environment
					.getDataDirectory().getPath());
			boolean inDataDir = true;
			if (inDataDir) {
				boolean ret = downloadFile.delete();
				if (ret) {
					Log.d("AUTO", "Recycled size: " + toLargeUnit(length));
				}
			}
		} catch (Exception e) {
		}
	}

    public static String USTReplace(String url) {
        // Masks each lpsust query value, so "a=1&lpsust=xyz&b=2" becomes
        // "a=1&lpsust=[protected]&b=2"; null stays null.
        return url == null ? null : url.replaceAll("lpsust=[^&=]+", "lpsust=[protected]");
    }

    /**
     * Reads sApplicationContext, so checkOrInit must have run; a missing package prints a stack
     * trace and returns false.
     */
    public static boolean isAppInstalled(String mShowName, int expectedVersionCode) {
        PackageManager pm = Devices.sApplicationContext.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(mShowName, PackageManager.GET_PERMISSIONS);
            if (pi.versionCode == expectedVersionCode) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when the certification property is pass or the operator is amx, case-insensitively.
     */
    private static boolean isWifi(Context context) {
      return "pass".equalsIgnoreCase(initWificert(context))
          || "amx".equalsIgnoreCase(initOperator(context));
    }

    /**
     * Compares case-insensitively, so "zh" and "cn" match a zh_CN locale.
     */
    public static boolean isLanguageCountry(Context context, String language,
        String country) {
      Locale locale = context.getResources().getConfiguration().locale;
      boolean same = language.equalsIgnoreCase(locale.getLanguage())
          && country.equalsIgnoreCase(locale.getCountry());
      return same;
    }

    /**
     * Swaps WLAN for Wi-Fi in the string unless the locale is Chinese for China, and only when
     * isWifi holds.
     */
    public static String replaceWLAN(Context context, int res) {
      String str = context.getString(res);
      if (str != null && !isLanguageCountry(context, "zh", "cn")
          && isWifi(context)) {
        return str.replace("WLAN", "Wi-Fi");
      }
      return str;
    }

    /**
     * Formats args into the resource string first, then applies the same WLAN rule.
     */
    public static String replaceWLAN(Context context, int res, Object... args) {
      String str = context.getString(res, args);
      if (str != null && !isLanguageCountry(context, "zh", "cn")
          && isWifi(context)) {
        return str.replace("WLAN", "Wi-Fi");
      }
      return str;
    }

}
