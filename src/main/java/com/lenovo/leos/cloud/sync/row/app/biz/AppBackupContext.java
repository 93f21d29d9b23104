/*
 * Keeps the app lists for the backup screen as a single shared instance and rebuilds them from a
 * list of server backup statuses. updateBackupCheckup loads each app locally, sorts it into the
 * unbackup or backuped group, and fills allApp with separate copies that are kept only if their
 * data size exceeds 4096 bytes. Set dataSizeMap before calling updateBackupCheckup so those sizes
 * are applied. Progress events arrive through AppContext.onProgress as onItemStarted and
 * onItemEnded. These act on the group chosen by currentGroup, and a successful end moves the item
 * from unbackup to the head of backuped.
 */
package com.lenovo.leos.cloud.sync.row.app.biz;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.OperateStatus;
import com.lenovo.leos.cloud.sync.row.app.content.Status;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AppBackupContext extends AppContext {

	public static final int GROUP_UNBACKUP = 1;
	public static final int GROUP_BACKUPED = 2;
	public static final int GROUP_DATA_BACKUP = 3;

	/**
	 * Created lazily by getInstance and then reused for the life of the process.
	 */
	private static AppBackupContext self;
	protected Map<String, Long> dataSizeMap;
	private Long availableSpace;

	private AppBackupContext() {

	}

	/**
	 * The check and creation happen under the class lock, so concurrent first calls still produce
	 * one instance.
	 */
	public static AppBackupContext getInstance() {

		synchronized (AppBackupContext.class) {
			if (self == null) {
				self = new AppBackupContext();
			}
		}

		return self;
	}

	private List<ListItem> apps = new ArrayList<ListItem>();
	/**
	 * allApp uses the GROUP_DATA_BACKUP id, so its sort takes the data-backup-time branch of
	 * Group.compare.
	 */
	private Group unbackup = new Group(GROUP_UNBACKUP,GROUP_UNBACKUP);
	private Group backuped = new Group(GROUP_BACKUPED,0);
	private Group allApp = new Group(GROUP_DATA_BACKUP,GROUP_UNBACKUP);

	@Override
	public ListItem getItem(String identify) {
		// Searches the flat apps list, which also holds apps whose status put them in neither
		// group, and returns the first package match or null.
		for (ListItem item : apps) {
			if (TextUtils.equals(item.getPackageName(), identify)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * 获取本地应用,过滤掉自身，加入列表
	 * */
	@SuppressWarnings("unused")
	public void updateBackupCheckup(Context context,List<BackupStatus> infos){
		// Group.clear sets each group's changed flag, so a rebuild always reports the groups as
		// changed until resetChangeState.
		apps.clear();
		unbackup.clear();
		backuped.clear();
		allApp.clear();
		
		int index = 0;
		for (BackupStatus status : infos) {
			// index counts every status, including skipped ones, so ids can have gaps; if the
			// second of three entries is skipped, the ids are 1 and 3.
			index+=1;
			
			final String packageName = status.getPackageName();
			LocalAppInfo info = Devices.tryToLoad(context, packageName);
			// Packages that cannot be loaded on this device are left out of every list.
			if (info == null) {
				continue;
			}
			if (info.getPackageName().equals(context.getPackageName())) {
				continue;
			}

			Status backupStatus = status.getStatus();
			info.setStatus(backupStatus);
			info.setDataBackupTime(status.getDataTime());
			info.restore();
			info.id = index;
			
			// allApp receives a separate object, so the layout and selection calls in the second
			// loop act on that copy rather than on the item placed in unbackup or backuped.
			allApp.add(new LocalAppInfo(info));
			
			// Both NOT_EXISTS and EXISTS count as not yet backed up; any other status lands in no
			// group but is still added to apps.
			if (backupStatus == Status.NOT_EXISTS||backupStatus == Status.EXISTS) {
				AppLayoutUtils.setUnbackup(info);
				unbackup.add(info);
			} else if (backupStatus == Status.BACKUPED){
				AppLayoutUtils.setBackuped(info);
				backuped.add(info);
			}
			
			apps.add(info);
		}

		// An explicit iterator is needed so entries can be dropped with it.remove() while looping.
		for(Iterator<ListItem> it = allApp.iterator(); it.hasNext();){
			ListItem item = it.next();
			LocalAppInfo component = (LocalAppInfo)item;
			
			// Without a map, the data size already on the loaded info is used for the 4096-byte
			// test.
			if(dataSizeMap != null){
				Long size = dataSizeMap.get(component.getPackageName());
				component.setAppDataSize(size);
			}
			
			// only apps with more than 4 KB of data are kept
			if (component.getAppDataSize() > 4096L) {
				AppLayoutUtils.setUnbackup(item);
				item.setSelected(false);
			} else {
				it.remove();
			}
		}

		if (allApp.size() < 80) {
			int size = allApp.size();
		}
		// Only allApp is sorted here; unbackup and backuped keep insertion order.
		allApp.sort();
	}

	@Override
	public boolean isGroupChanged(int group) {
		boolean changed = false;

		switch (group) {
		case GROUP_UNBACKUP:
			changed = unbackup.isChanged();
			break;
		case GROUP_BACKUPED:
			changed = backuped.isChanged();
			break;
		case GROUP_DATA_BACKUP:
			changed =  allApp.isChanged();
			break;
		}
		
		return changed;
	}

	@Override
	public void resetChangeState(int group) {
		switch (group) {
		case GROUP_UNBACKUP:
			unbackup.reset();
			break;
		case GROUP_BACKUPED:
			backuped.reset();
			break;
		case GROUP_DATA_BACKUP:
			 allApp.reset();
			break;
		}
	}

	@Override
	public int[] groupSize() {
		int[] output = { unbackup.size(), allApp.size() };

		return output;
	}

	@Override
	public AppContext.Group getGroupById(int groupId) {
		Group group = null;
		if (unbackup.groupId == groupId) {
			group = unbackup.clone();
		} else if (backuped.groupId == groupId) {
			group = backuped.clone();
		}else if(allApp.groupId == groupId){
			group = allApp.clone();
		}
		
		return group;
	}

	/**
	 * GROUP_BACKUPED and any other value fall back to unbackup, so progress events always target
	 * unbackup or allApp.
	 */
	private Group getCurrentGroupList() {
		Group currGroup = null;

		switch (currentGroup) {
		case GROUP_UNBACKUP:
			currGroup = unbackup;
			break;
		case GROUP_DATA_BACKUP:
			currGroup = allApp;
			break;
		default:
			currGroup = unbackup;
		}

		return currGroup;
	}

	/**
	 * marks the item as in progress when its transfer starts.
	 * */
	@Override
	public void onItemStarted(String packageName) {
		// Only items in the current group are marked; a package found elsewhere is ignored.
		ListItem item = findItem(getCurrentGroupList(), packageName);
		if (item != null) {
			AppLayoutUtils.setProgressing(item, OperateStatus.DOING);
		}
	}

	@Override
	public void onItemEnded(String packageName, boolean result) {
		if(result){
			moveToBackupGroup(packageName);	
		}else{
			setAppBackupError(packageName);
		}
		
	}

	/**
	 * when item transfer finish. must call this method to switch item from
	 * unbackup to backuped
	 * */
	public AppContext.Group[] moveToBackupGroup(String packageName) {
		// Always searches unbackup, whatever the current group, and returns null if the package is
		// not there. Otherwise it returns the two live groups rather than copies.
		AppContext.Group[] groups = null;
		ListItem model = unbackup.getItem(packageName);
		if (model != null) {
			unbackup.remove(model);
			backuped.add(0, model);
			
			AppLayoutUtils.setBackuped(model);
			
			groups = new Group[]{ unbackup ,backuped};
		}

		return groups;
	}

	/**
	 * Items in list are shown as waiting; every other item in the current group is switched to ui
	 * mode 3, waiting and not selectable. Matching uses list.contains, that is equals.
	 */
	public void setSpecialState(List<ListItem> list) {
		Group currlist = getCurrentGroupList();
		for (ListItem item : currlist) {
			if (list.contains(item)) {
				AppLayoutUtils.setProgressing(item, OperateStatus.WATTING);
				continue;
			}
			item.setUiMode(3);
			item.setOperateStatus(OperateStatus.WATTING);
			item.setSelectable(false);
		}
	}

	@Override
	public void setReturnNormalState() {
		if (currentGroup == GROUP_UNBACKUP) {
			for (ListItem item : getCurrentGroupList()) {
				AppLayoutUtils.setUnbackup(item);
			}
		}
	}

	public void setAppBackupError(String packageName) {
		ListItem item = getCurrentGroupList().getItem(packageName);
		if(item != null){
			AppLayoutUtils.setBackupError(item);
		}
	}

	public Map<String, Long> getDataSizeMap() {
		return dataSizeMap;
	}

	public void setDataSizeMap(Map<String, Long> dataSizeMap) {
		this.dataSizeMap = dataSizeMap;
	}
	
	public Long getAvailableSpace() {
		// A missing value is reported as 0.
		return availableSpace==null?0:availableSpace;
	}
	
	public void setAvailableSpace(Long availableSpace) {
		this.availableSpace = availableSpace;
	}
}
