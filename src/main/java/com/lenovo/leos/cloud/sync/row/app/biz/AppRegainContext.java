/*
 * Keeps one shared instance holding the app-restore screen's state: the backed-up apps are sorted
 * into groups (updatable, not installed, installed, incompatible, plus a separate app-and-data
 * group), and each item's layout state is set through AppLayoutUtils. updateRecoveryCheck and
 * updateDataRecoveryCheck rebuild the groups from a fresh list. The mark, move and onItem methods
 * then shift single items between groups, or change their status, by package name as install work
 * goes on. Most screen operations act on the group chosen by the inherited currentGroup field,
 * while getGroupById hands out clones rather than the live groups.
 */
package com.lenovo.leos.cloud.sync.row.app.biz;

import android.content.Context;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.OperateStatus;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.row.app.utils.RegainGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppRegainContext extends AppContext {

    /**
     * These three ids are the only ones handled by groupSize, isGroupChanged, resetChangeState,
     * getGroupById and getCurrentGroupList; the installed and incompatible groups are built with
     * string resource ids and are never returned by id.
     */
    public static final int GROUP_NOT_INSTALL = 5;
    public static final int GROUP_UPDATEABLE = 4;
    public static final int GROUP_DATA_APP = 6;// 数据及软件

    private static volatile AppRegainContext self;

    /**
     * Full list from the last updateRecoveryCheck call, in id order; getItem searches only this
     * list, so items that exist only in the app-and-data group are not found by it.
     */
    private List<ListItem> apps = new ArrayList<ListItem>();

    private Group noinstall = new Group(GROUP_NOT_INSTALL, 2);
    private Group updatable = new Group(GROUP_UPDATEABLE, 1);
    private Group dataAndApp = new Group(GROUP_DATA_APP, 1);
    private Group installed = new Group(R.string.app_is_installed, 0);
    private Group uncompatibilities = new Group(R.string.app_not_compatible, 0);

    private AppRegainContext() {
    }

    /**
     * Double-checked locking: the volatile field keeps another thread from seeing a partly built
     * instance, and the second null check stops two threads that both passed the first check from
     * each creating one.
     */
    public static AppRegainContext getInstance() {
        if (self == null) {
            synchronized (AppRegainContext.class) {
                if (self == null) {
                    self = new AppRegainContext();
                }
            }
        }
        return self;
    }
    
    /**
     * 更新数据恢复
     * @param context
     * @param dataBaklist
     */
    public void updateDataRecoveryCheck(Context context, List<AppInfo> dataBaklist) {
    	// Ids start at 1 and are given only to kept items, so for the list [A, this app, B], A
    	// gets 1 and B gets 2.
    	int idCounter = 1;
    	// The group is emptied first so repeated calls replace its contents rather than append to
    	// them.
    	dataAndApp.clear();
    	for (AppInfo info : dataBaklist) {
    		// Each element must really be a ListItem, or the cast throws ClassCastException.
    		ListItem item = (ListItem) info;
    		if (info.getPackageName().equals(context.getPackageName())) {
    			// 跳过本应用自身
    			continue;
    		}
    		item.id = idCounter;
    		idCounter++;
    		item.restore();
    		AppLayoutUtils.setRestoreAppAndData(item);
    		dataAndApp.add(item);;
    	}
    }

    public void updateRecoveryCheck(Context context, List<AppInfo> backlist) {
    	updateRecoveryCheck(context, backlist, false);
    }
    /**
     * 升级
     * @param isAllUpdate
     */
    public void updateRecoveryCheck(Context context, List<AppInfo> backlist,boolean isAllUpdate) {
        final List<AppInfo> baklist = backlist;
        int idCounter = 1;
        // Unlike the data path, this app's own package is not skipped here; ids are renumbered
        // 1..n over every element.
        apps.clear();
        for (AppInfo info : baklist) {
            ListItem item = (ListItem) info;
            item.id = idCounter;
            idCounter++;
            item.restore();
            apps.add(item);
        }
        // Regrouping reads apps, so it must run after the fill loop.
        updateGroupList(context,isAllUpdate);
    }

    @Override
    public int[] groupSize() {
        // The order is fixed as updatable, not installed, app-and-data, and callers read the array
        // by position.
        return new int[]{updatable.size(), noinstall.size(), dataAndApp.size()};
    }

    @Override
    public boolean isGroupChanged(int groupId) {
        boolean changed = false;
        switch (groupId) {
            case GROUP_UPDATEABLE:
                changed = updatable.isChanged();
                break;
            case GROUP_NOT_INSTALL:
                changed = noinstall.isChanged();
                break;
            case GROUP_DATA_APP:
            	changed = dataAndApp.isChanged();
            default:
                break;
        }
        return changed;
    }

    @Override
    public void resetChangeState(int groupId) {
        switch (groupId) {
            case GROUP_UPDATEABLE:
                updatable.reset();
                break;
            case GROUP_NOT_INSTALL:
                noinstall.reset();
                break;
            case GROUP_DATA_APP:
            	dataAndApp.reset();
                break;
            default:
                break;
        }
    }

    public void setUnregainListItemMode(int mode) {
        Group cplan = getCurrentGroupList();
        for (ListItem item : cplan) {
            AppLayoutUtils.setUnregain(item);
        }
    }

    private void updateGroupList(Context context,boolean isAllUpdate) {
        updatable.clear();
        noinstall.clear();
        installed.clear();
        // dataAndApp is not cleared here; only updateDataRecoveryCheck rebuilds it, though
        // setGroupItemStatus reapplies its layout.
        uncompatibilities.clear();

        RegainGroup giG = new RegainGroup(context);
        for (ListItem app : apps) {
            Group tempGroup = null;
            int gid = 0;
            // With isAllUpdate, gid stays 0, so every app lands in updatable. Otherwise
            // RegainGroup picks 0 to 3, and any other value leaves the app out of every group.
            if(!isAllUpdate){
            	gid = giG.determineGroup(app);
            }
            switch (gid) {
                case 0:
                    tempGroup = updatable;
                    break;
                case 1:
                    tempGroup = noinstall;
                    break;
                case 2:
                    tempGroup = installed;
                    break;
                case 3:
                    tempGroup = uncompatibilities;
            }
            if(tempGroup != null){
            	tempGroup.add(app);
            }
        }
        // Layout is applied after sorting, so each item's state matches the group it ended in.
        setGroupItemStatus();
        if(isAllUpdate){
        	// In all-update mode every app starts unselected, after the updatable layout has been
        	// applied.
        	for(ListItem app : apps){
        		app.setSelected(false);
        	}
        }
    }

    @Override
    public Group getGroupById(int groupId) {
        Group tempGroup = null;
        switch (groupId) {
            case GROUP_UPDATEABLE:
                // Clones keep callers from changing the live groups; an unknown id returns null.
                tempGroup = updatable.clone();
                break;
            case GROUP_NOT_INSTALL:
                tempGroup = noinstall.clone();
                break;
            case GROUP_DATA_APP:
                tempGroup = dataAndApp.clone();
                break;
        }

        return tempGroup;
    }

    private void setGroupItemStatus() {
        updatable.forEach((ListItem val) -> {
            AppLayoutUtils.setUnregain(val);
        });
        noinstall.forEach((ListItem val) -> {
            AppLayoutUtils.setNoinstall(val);
        });
        installed.forEach((ListItem val) -> {
            AppLayoutUtils.setInstalled(val);
        });
        dataAndApp.forEach((ListItem val) -> {
            AppLayoutUtils.setRestoreAppAndData(val);
        });
    }

    /**
     * Searches noinstall before updatable. An item in neither leaves the call a no-op; each mark
     * method returns this for chaining.
     */
    public AppRegainContext markAppInstalled(String packageName) {
        ListItem item = null;
        item = noinstall.getItem(packageName);
        if(item != null){
        	noinstall.remove(item);
        }else{
        	item = updatable.getItem(packageName);
        	if(item == null){
        		return this;
        	}
        	updatable.remove(item);
        }
        AppLayoutUtils.setInstalled(item);
        installed.add(item);
        return this;
    }
    
    /**
     * Only the layout changes; the item stays in the group where it was found.
     */
    public AppRegainContext markAppInstallFail(String packageName){
    	ListItem item = null;
    	item = noinstall.getItem(packageName);
    	if(item == null){
    		item = updatable.getItem(packageName);
    		if(item == null){
    			return this;
    		}
    	}
    	AppLayoutUtils.setInstallFail(item);
    	return this;
    }

    public AppRegainContext markAppNoinstall(String packageName) {
        ListItem item = null;
        item = noinstall.getItem(packageName);
        if(item == null){
        	item = updatable.getItem(packageName);
        	if(item == null){
        		return this;
        	}
        }
        AppLayoutUtils.setNoinstall(item);
        return this;
    }
    
    /**
     * Uses the same lookup as markAppNoinstall and sets the same not-installed layout.
     */
    public AppRegainContext markAppDownloaded(String packageName) {
        ListItem item = null;
        item = noinstall.getItem(packageName);
        if(item == null){
        	item = updatable.getItem(packageName);
        	if(item == null){
        		return this;
        	}
        }
        AppLayoutUtils.setNoinstall(item);
        return this;
    }

    @Override
    public void onItemStarted(String packageName) {
        // Only the current group is searched, so an item outside it is ignored.
        ListItem target = findItem(getCurrentGroupList(), packageName);
        if (target != null) {
            AppLayoutUtils.setProgressing(target, OperateStatus.DOING);
        }
    }

    @Override
    public void onItemEnded(String packageName, boolean result) {
        // On success the item's current operate status decides where it goes; moveToNotInstall
        // acts only on items still in updatable, so a not-installed item stays put.
        if (result) {
            ListItem target = findItem(getCurrentGroupList(), packageName);
            if (target != null) {
                OperateStatus s = target.getOperateStatus();
                if (s == OperateStatus.INSTALLED) {
                    moveToInstalled(packageName);
                } else {
                    moveToNotInstall(packageName);
                }
            }
        } else {
            setAppRegainError(packageName);
        }
    }

    public AppRegainContext notifyAdapterDataChanged(BaseAdapter adapter) {
        adapter.notifyDataSetChanged();
        return this;
    }

    public void moveToNotInstall(String packageName) {
        ListItem item = updatable.getItem(packageName);
        if (item != null) {
            updatable.remove(item);
            // Inserted at index 0 so the item shows at the head of the not-installed group.
            noinstall.add(0, item);

            AppLayoutUtils.setNoinstall(item);
        }
    }

    public void moveToInstalled(String packageName) {
        // Both groups are tried in turn, so the item moves from whichever one holds it.
        moveToInstalled(updatable, packageName);
        moveToInstalled(noinstall, packageName);
    }

    public void moveToInstalled(Group fromList, String packageName) {
        ListItem item = fromList.getItem(packageName);
        if (item != null) {
            fromList.remove(item);
            installed.add(item);

            AppLayoutUtils.setInstalled(item);
        }
    }


    public void setAppRegainError(String packageName) {
        Group checklist = getCurrentGroupList();
        ListItem item = checklist.getItem(packageName);
        if (item != null) {
            AppLayoutUtils.setBackupError(item);
        }
    }

    @Override
    public void setReturnNormalState() {
        Group cplan = getCurrentGroupList();
        cplan.forEach((ListItem val) -> {
            AppLayoutUtils.setUnregain(val);
        });
    }

    public void intoRegaining(List<ListItem> restoreList) {
        Group cg = getCurrentGroupList();
        for (ListItem item : cg) {
            // contains uses equals. Items not chosen are locked: ui mode 3, waiting status and not
            // selectable.
            if (restoreList.contains(item)) {
                AppLayoutUtils.setProgressing(item, OperateStatus.WATTING);
            } else {
                item.setUiMode(3);
                item.setOperateStatus(OperateStatus.WATTING);
                item.setSelectable(false);
            }
        }
    }

    private Group getCurrentGroupList() {
        Group tempGroup = null;

        // Any currentGroup value other than the three ids falls back to updatable.
        switch (currentGroup) {
            case GROUP_NOT_INSTALL:
                tempGroup = noinstall;
                break;
            case GROUP_UPDATEABLE:
                tempGroup = updatable;
                break;
            case GROUP_DATA_APP:
            	tempGroup = dataAndApp;
            	break;
            default:
                tempGroup = updatable;
                break;
        }

        return tempGroup;
    }

    @Override
    public ListItem getItem(final String packageName) {
        ListItem app = null;
        for (Iterator<ListItem> iterator = apps.iterator(); iterator.hasNext();) {
			ListItem listItem = (ListItem) iterator.next();
			// TextUtils.equals counts two nulls as equal, so a null packageName matches an item
			// that has none.
			if(TextUtils.equals(listItem.getPackageName(), packageName)){
				app = listItem;
				break;
			}
		}
        return app;
    }

	public void moveToUpdatable() {
		// Every not-installed item goes back into updatable, which is then sorted; noinstall is
		// cleared after the copy so no item sits in both groups.
		updatable.addAll(noinstall);
		noinstall.clear();
		updatable.sort();
	}
}
