/*
 * Provides the shared base for app-list screens. Group is an ArrayList of list items that records
 * whether it was modified and that also serves as its own comparator for display order. As a
 * ProgressListener, the context reads item status and package name from each progress bundle and
 * routes them to the subclass hooks onItemStarted and onItemEnded. onFinish restores the normal
 * list state. currentGroup tells subclasses which group those events should act on.
 */
package com.lenovo.leos.cloud.sync.row.app.biz;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.OperateStatus;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class AppContext implements ProgressListener {

	public static class Group extends ArrayList<ListItem> implements
			Comparator<ListItem> {

		private static final long serialVersionUID = 9018681343729870903L;

		/**
		 * Set by every add, addAll, remove and clear override and cleared only by reset, so
		 * callers can poll for membership changes.
		 */
		private boolean changed;
		public int groupId;
		/**
		 * Stored and copied to clones; not otherwise read here.
		 */
		private int initMode;

		public Group(int groupId, int initMode) {
			changed = false;
			this.groupId = groupId;
			this.initMode = initMode;
		}

		public Group(int groupId, List<ListItem> items) {
			changed = false;
			this.groupId = groupId;

		}

		public boolean isChanged() {
			return this.changed;
		}

		public void reset() {
			this.changed = false;
		}

		public ListItem getItem(String packageName) {
			for (ListItem item : this) {
				if (TextUtils.equals(item.getPackageName(), packageName)) {
					return item;
				}
			}

			return null;
		}

		/**
		 * Builds a new Group with the same id and mode, holding the same item references, and
		 * sorts it. Because addAll runs, the clone starts with changed set to true.
		 */
		public Group clone() {
			Group clone = new Group(groupId, initMode);
			clone.addAll(this);
			clone.sort();
			return clone;
		}

		public void sort() {
			// The group is its own comparator, so its groupId decides which ordering rules apply.
			Collections.sort(this, this);
		}

		@Override
		public int compare(ListItem lhs, ListItem rhs) {
			// A null on either side compares as equal.
			if(lhs == null || rhs == null)
				return 0;
			
			if (lhs.uiMode() != rhs.uiMode()) {
				Integer lhsUiMode = lhs.uiMode();
				Integer rhsUiMode = rhs.uiMode();
				// Reversed comparison puts the higher mode first; uiMode 3 against 1 gives
				// 1.compareTo(3) = -1, so the mode-3 item sorts ahead.
				return rhsUiMode.compareTo(lhsUiMode);
			}

			if (lhs.getOperateStatus() != rhs.getOperateStatus()) {
				return lhs.getOperateStatus().value > rhs.getOperateStatus().value ? -1
						: 1;
			}

			if (lhs.getOperateStatus() == rhs.getOperateStatus()
					&& lhs.getOperateStatus() == OperateStatus.DONE) {
				File lhsFile = Devices.getDownloadFile(lhs.getPackageName());
				File rhsFile = Devices.getDownloadFile(rhs.getPackageName());

				// If either download file is missing, the comparison falls through to the group
				// rules.
				if (lhsFile != null && rhsFile != null) {
					Long time2 = rhsFile.lastModified();
					Long time1 = lhsFile.lastModified();

					return time2.compareTo(time1);
				}
			}

			switch (groupId) {
			case AppBackupContext.GROUP_BACKUPED:
			case AppBackupContext.GROUP_DATA_BACKUP:
				LocalAppInfo lhsLocal = (LocalAppInfo) lhs;
				LocalAppInfo rhsLocal = (LocalAppInfo) rhs;

				// An item with a data backup time sorts after one without; when both have a time,
				// or both lack one, they compare equal.
				if (lhsLocal.getDataBackupTime() == null
						|| rhsLocal.getDataBackupTime() == null) {
					if (lhsLocal.getDataBackupTime() != null) {
						return 1;
					}

					if (rhsLocal.getDataBackupTime() != null) {
						return -1;
					}

					break;
				}
				break;

			case AppBackupContext.GROUP_UNBACKUP:
				lhsLocal = (LocalAppInfo)lhs;
				rhsLocal = (LocalAppInfo)rhs;
				File lhsFile = lhsLocal.asFile();
				File rhsFile = rhsLocal.asFile();

				// In the unbackup group, the item whose file was modified more recently comes
				// first; a missing file on either side leaves them equal.
				if (lhsFile != null && rhsFile != null) {
					Long time2 = rhsFile.lastModified();
					Long time1 = lhsFile.lastModified();
					Log.d("butnet", "app name = " + lhsLocal.getName() + " lastModified = " + new Date(time1));

					return time2.compareTo(time1);
				}

				break;
			// Other group ids sort by name in ascending order when both names are present.
			default:
				String nameA = lhs.getName();
				String nameB = rhs.getName();

				if (nameA != null && nameB != null) {
					return nameA.compareTo(nameB);
				}
			}
			
			return 0;
		}

		@Override
		public void add(int location, ListItem object) {
			// Each mutating override sets changed before delegating to ArrayList.
			changed = true;
			super.add(location, object);
		}

		@Override
		public boolean add(ListItem object) {
			changed = true;
			return super.add(object);
		}

		@Override
		public boolean addAll(Collection<? extends ListItem> collection) {
			changed = true;
			return super.addAll(collection);
		}

		@Override
		public ListItem remove(int location) {
			changed = true;
			return super.remove(location);
		}

		@Override
		public boolean remove(Object object) {
			changed = true;
			return super.remove(object);
		}

		@Override
		public void clear() {
			changed = true;
			super.clear();
		}

	}

	public abstract ListItem getItem(String identify);

	public abstract boolean isGroupChanged(int group);

	public abstract void resetChangeState(int group);

	public abstract int[] groupSize();

	public abstract Group getGroupById(int groupType);

	protected int currentGroup;

	public abstract void onItemStarted(String packageName);

	public abstract void onItemEnded(String packageName, boolean result);

	public void setCurrentGroup(int currentGroup) {
		this.currentGroup = currentGroup;
	}

	public int getCurrentGroup() {
		return currentGroup;
	}

	public abstract void setReturnNormalState();

	/**
	 * Linear search returning the first item whose package name matches, or null. TextUtils.equals
	 * lets a null package name match a null argument.
	 */
	public static ListItem findItem(Group group, String packageName) {
		for (ListItem item : group) {
			if (TextUtils.equals(item.getPackageName(), packageName)) {
				return item;
			}
		}
		return null;
	}
	
    @Override
    public void onProgress(int state, int[] progressFactor, Bundle data) {
        // Only the bundle is read. A "start" status calls onItemStarted, and an "end" status calls
        // onItemEnded, with the result defaulting to true when item_result is absent.
        if (data != null) {
        	String itemStatus = data.getString("item_status");
        	String packageName = data.getString("item_id");
        	if("start".equals(itemStatus)){
        		onItemStarted(packageName);
        	}
        	
        	if("end".equals(itemStatus)){
        		boolean result = data.getBoolean("item_result", true);
        		onItemEnded(packageName, result);
        	}
        }

    }

    @Override
    public void onTransferProgress(int state, int[] progressFactor, Bundle data) {
    }

    @Override
    public void onFinish(Bundle data) {
    	// The list returns to its normal state only when a finish bundle is supplied.
    	if(data != null){
    		setReturnNormalState();
    	}
    }
	
}
