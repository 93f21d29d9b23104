/*
 * Serializable record of the apps restored so far, with the start and end times of the last
 * restore. The default constructor wraps an empty list with Collections.synchronizedList. The
 * three-argument constructor keeps the caller's list as given. Entries are unique by package name
 * only when they are added through addRestoredAppInfo.
 */
package com.lenovo.leos.cloud.sync.row.app;

import android.util.Log;

import com.lenovo.leos.cloud.sync.row.app.content.RestoredAppInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RegainAppDB implements Serializable {

	private static final long serialVersionUID = -3489107004928271197L;

	private List<RestoredAppInfo> restoredAppInfos;
	private long lastRestoreStartTime;
	private long lastRestoreEndTime;

	public RegainAppDB() {
		restoredAppInfos = Collections
				.synchronizedList(new ArrayList<RestoredAppInfo>());
	}

	public RegainAppDB(long lastRestoreStartTime, long lastRestoreEndTime,
			List<RestoredAppInfo> restoredAppInfos) {
		this.lastRestoreStartTime = lastRestoreStartTime;
		this.lastRestoreEndTime = lastRestoreEndTime;
		this.restoredAppInfos = restoredAppInfos;
	}

	public void setRestoredAppInfos(List<RestoredAppInfo> restoredAppInfos) {
		// The copy is taken before clear so that passing in the list this object already holds,
		// such as the one from getRestoredAppInfos, does not leave it empty.
		List<RestoredAppInfo> copy = new ArrayList<RestoredAppInfo>(restoredAppInfos);
		this.restoredAppInfos.clear();
		this.restoredAppInfos.addAll(copy);
	}

	public void setRestoreStartTime(long lastRestoreStartTime) {
		this.lastRestoreStartTime = lastRestoreStartTime;
	}
	
	public long getLastResotreStartTime() {
		return this.lastRestoreStartTime;
	}

	public void setRestoreEndTime(long lastRestoreEndTime) {
		this.lastRestoreEndTime = lastRestoreEndTime;
	}

	public List<RestoredAppInfo> getRestoredAppInfos() {
		return this.restoredAppInfos;
	}
	
	public void addRestoredAppInfo(RestoredAppInfo info) {
		boolean isAdd = false;
		// Linear scan; an info whose package name equals an existing entry's is silently dropped.
		for (RestoredAppInfo restoredAppInfo : restoredAppInfos) {
			if(restoredAppInfo.getPackageName().equals(info.getPackageName())){
				isAdd = true;
				break;
			}
		}
		if(!isAdd){
			restoredAppInfos.add(info);
		}
	}

	public void clearRestoredAppInfo(){
		this.restoredAppInfos.clear();
	}
	/**
	 * 是否存在变化数据
	 */
	public boolean hasData(){
		// Returns false when the list is null or has no entries.
		if( restoredAppInfos != null && restoredAppInfos.size() > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a new list holding every stored entry, so callers may change it without touching
	 * this object.
	 */
	public List<RestoredAppInfo> getLastestRestoredAppInfos() {
		Log.e("hsl", lastRestoreStartTime + "-"+lastRestoreEndTime);
		List<RestoredAppInfo> lastRestoredAppInfos = new ArrayList<RestoredAppInfo>();
		for (RestoredAppInfo restoredAppInfo : restoredAppInfos) {
			lastRestoredAppInfos.add(restoredAppInfo);
		}
		return lastRestoredAppInfos;
	}
	
}
