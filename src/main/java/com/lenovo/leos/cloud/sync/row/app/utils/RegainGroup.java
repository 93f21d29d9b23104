/*
 * Sorts a cloud-listed app into a display group by comparing it with the copy installed on the
 * device, if there is one. determineGroup loads the local app through Devices.tryToLoad and treats
 * a found copy as installed. It then compares version codes with isNewVersion to choose a target
 * version. When there is a target, Devices.isDownload picks between the two groups for a newer
 * version; an installed, up-to-date app goes to GROUP_INSTALLED. The item's version, and sometimes
 * its icon, are rewritten along the way.
 */
package com.lenovo.leos.cloud.sync.row.app.utils;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.Version;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

/**
 * 判断应用属于哪一个分组.
 */
public class RegainGroup {

	private Context context;

	public RegainGroup(Context context) {
		this.context = context;
	}

    /********************** GROUP **************************/
	public static final int GROUP_UPDATABLE = 0;
	public static final int GROUP_NOINSTALL = 1;
	public static final int GROUP_INSTALLED = 2;
	public static final int GROUP_OTHER = 3; 
	public static final int GROUP_DATA_APP = 4; 
    /*******************************************************/
	
	public int determineGroup(ListItem item) {
		
		CloudAppInfo app = (CloudAppInfo) item;
		
		String packageName = item.getPackageName();
		
		LocalAppInfo temp = Devices.tryToLoad(context,packageName);
		boolean isInstall  = isInstall(item, temp);
		
		boolean isHaveNew = false;
		boolean isDownload = false;
		
		/**
		 * 确定目标版本:
		 * (1) 本地没有安装
		 * (2) 本地已安装，但云端有更新的版本
		 */	
		Version toVersion = null;
		if (isInstall) { // 已安装
			// 判断云端是否有更新的版本
			boolean isUpdatable = isUpdatable(app, temp);
			
			if (isUpdatable) { // 云端有新版本
				toVersion = app.getVersion();
				
				} else { // 是已安装&是最新版本
					// Replaces the cloud version with one built from the local install, so the
					// item shows what is actually on the device.
					Version version = getVersion(temp);
					app.setIcon(temp.getIcon()); // 本地是新版本，取本地的图标
					app.setVersion(version);
				}
			
		} else { // 未安装
			toVersion = app.getVersion();
		}
		 
		
		/** 
		 * 获取到最新应用版本，
		 * 接下来判断是否需要下载
		 * 是否有新版本在云端
		 */
		if (toVersion != null) {
			//获取是否是空间，还是引导
			isDownload    = Devices.isDownload(app, toVersion);
			
			app.setVersion(toVersion);
			
			isHaveNew = true;
		}

		int group = GROUP_UPDATABLE;
		
		if (isHaveNew) { // 有新版本
			if (isDownload) { // 空间有安装包
				group = GROUP_NOINSTALL;
			} else {		  // 引导下载
				group = GROUP_UPDATABLE;
			}
		} else { 
			if (isInstall) { // 已安装
				group = GROUP_INSTALLED;
			} else { 		 // 未安装
				Version version = app.getVersion();
				if (version.getMatch() == 0
				 || version.getMatch() == 2) {
					group = GROUP_UPDATABLE;
				} else {
					group = GROUP_OTHER;
				}
			}
			
		}
		
		return group;
	}
	
    boolean isUpdatable(CloudAppInfo app, LocalAppInfo temp) {
		
		boolean isUpdatable = (temp == null) ? false:isNewVersion(app.getVersion(), temp);
		
		return isUpdatable;
	}

	Version getVersion(LocalAppInfo temp) {
		Version version = new Version();
		version.setMd5(temp.getChecksum());
		version.setSize(temp.getSize());
		version.setVersionCode(temp.getVersionCode());
		version.setVersionName(temp.getVersionName());
		version.setMatch(0); // 已安装
		return version;
	}

	boolean isSameSignature(CloudAppInfo app, LocalAppInfo temp) {
		return temp.getPKMD5().equals(app.getPKMD5(context));
	}

	/**
	 * True only when the local version code is strictly lower than the cloud one; equal codes
	 * count as not newer.
	 */
	boolean isNewVersion(Version newVersion, LocalAppInfo local) {
		Integer localVersionCode = local.getVersionCode();
		Integer newVerionCode    = newVersion.getVersionCode();
		
		boolean flag = false;
		
		flag = localVersionCode.compareTo(newVerionCode) < 0;
		
		return flag;
	}

	boolean isInstall(ListItem item, LocalAppInfo local) {
		return local != null;
	}
}
