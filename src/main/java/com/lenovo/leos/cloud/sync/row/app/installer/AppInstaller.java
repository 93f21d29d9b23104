/*
 * Declares the contract that the installers below implement: installApp takes an APK path, a
 * package name and a version code, and returns one of the result codes here. It also holds the
 * polling limits the installers share and the three flag values used to cache whether silent
 * installation works.
 */
package com.lenovo.leos.cloud.sync.row.app.installer;

public interface  AppInstaller {
	
	/**
	 * 等待回调的最大轮询次数；超过即认为安装超时
	 */
	static final int INSTALL_WAIT_COUNT = 600;
	/**
	 * Pause between polls; 600 polls of 100 ms make the longest wait about 60 seconds.
	 */
	static final int INSTALL_WAIT_STEP_TIME = 100;//ms
	
	/**
	 * Returned when no outcome was seen, for example when a wait ends without a callback or silent
	 * install is unavailable.
	 */
	public static final int INSTALL_RESULT_NONE = -999;
	public static final int INSTALL_RESULT_SUCCESS = 1;
	public static final int INSTALL_RESULT_FAILED_TIME_OUT = 2;
	public static final int INSTALL_RESULT_FAILED_FILE_NOT_EXIT = 3;
	public static final int INSTALL_RESULT_FAILED_FILE_INVALIDE = 4;
	public static final int INSTALL_RESULT_FAILED_SYSTEM_BUSY = 5;
	public static final int INSTALL_RESULT_FAILED_SECURITY = 6;
	public static final int INSTALL_RESULT_FAILED_INVALID_APK = -2;
	public static final int INSTALL_RESULT_FAILED_INSUFFICIENT_STORAGE = -4;
	public static final int INSTALL_RESULT_FAILED_CONFLICTING_PROVIDER = -13;
	
	/**
	 * -1:尚未判断
	 * 0: 不支持静默安装 (尝试过静默安装，失败过)
	 * 1: 支持静默安装（尝试过静默安装，成功过)
	 */
	public static final int SURPPORT_SLIENT_NONE = -1;
	public static final int SURPPORT_SLIENT_FALSE = 0;
	public static final int SURPPORT_SLIENT_TRUE = 1;
		
	public int installApp(String filepath, String packageName, String versionCode);

}
