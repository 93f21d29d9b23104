/*
 * Picks the storage root used for SD card backups and labels storages for display.
 * findBackupLocation is the entry point. It reuses the root path already saved in settings, takes
 * the only storage when there is exactly one, or shows a radio dialog when there are several. The
 * confirm handler saves the chosen path and its external flag, sets it as the backup root, and
 * always ends by calling the listener with the number of storages found. The constructor's
 * listener must be non-null, because every finished selection calls it.
 */
package com.lenovo.leos.cloud.sync.row.common.activity.taskrel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.widget.RadioButton;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.row.common.util.ExternalStorage.FstabReader;
import com.lenovo.leos.cloud.sync.row.common.util.ExternalStorage.StorageInfo;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.view.RadioGroupDialog;

import java.io.File;
import java.util.List;

public class BackupLocationHelper {

	public static final String SD_BACKUP_LOCATION = "sdcard_backup_location";
	public static final String IS_LOCATION_EXTERNAL = "is_location_external";
	public static final String IS_RESTORE_FIRST = "is_restore_first";
	
	private BackupLocationChangeListener listener;
	private Context mContext;

	public BackupLocationHelper(Context context, boolean isBackup, BackupLocationChangeListener listener) {
		mContext = context;
		this.listener = listener;
	}
	
	/**
	 * With a saved location and reSelect false, the listener is told at once. Otherwise the choice
	 * depends on the storage count: two or more show the dialog, one is applied directly, and zero
	 * storages means the listener is never called.
	 */
	public void findBackupLocation(Context context, boolean reSelect) {
		String location = SDCardBackupUtil.getRootPathFromSetting(context);
		FstabReader fstabReader = new FstabReader();
		List<StorageInfo> storageInfos = fstabReader.getStorages();
		if (location != null && !reSelect) {
			listener.onChange(storageInfos.size());
		} else {
			if (storageInfos.size() > 1) {
				showSelectSdcardDialog(storageInfos, location);
			} else if (storageInfos.size() == 1) {
				SDCardBackupUtil.setRootPath(storageInfos.get(0).rootPath);
				listener.onChange(storageInfos.size());
			}
		}
	}
	
	public static boolean isSdcardExternal(String path){
		return ExternalStorage.isExternalStorageDirectory(Devices.sApplicationContext, path);
	}

	/**
	 * Builds a display path rather than a real file path, such as separator + external label +
	 * separator + "LesyncDownload". When external storage is not mounted it returns the no-SD-card
	 * message instead.
	 */
	public static String getWrappedStorage(Context context) {
		String wrappedPath = context.getString(R.string.error_no_sdcard);
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			boolean isExternal = ExternalStorage.isStorageExist();
			if (isExternal) {
				wrappedPath = File.separator + context.getString(R.string.sdcard_external_storage) + File.separator + "LesyncDownload";
			} else {
				wrappedPath = File.separator + context.getString(R.string.sdcard_internal_storage) + File.separator + "LesyncDownload";
			}
		}

		return wrappedPath;
	}

	private void showSelectSdcardDialog(final List<StorageInfo> storageInfos, String current) {
		final RadioGroupDialog selectDialog = new RadioGroupDialog(mContext);
		selectDialog.setTitle(R.string.sdcard_backup_location);
		// Devices at API level 14 or newer get labels with a formatted size and a default based on
		// the storage type; older devices get the simpler labels.
		if (Build.VERSION.SDK_INT >= 14) {
			addSureRadioButton(selectDialog, storageInfos, current);
		} else {
			addRadioButton(selectDialog, storageInfos, current);
		}
		
		selectDialog.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RadioButton radioButton = selectDialog.getCheckedRadioButton();
				// Each radio button's tag holds the storage root path, so the tag text is the
				// location to apply.
				String location = radioButton.getTag().toString();
				// If the chosen path equals the saved one, nothing is written and the listener is
				// only notified. A new path is saved together with its external flag and also set
				// as the current root.
				if(location.equals(SDCardBackupUtil.getRootPathFromSetting(mContext))) {
					listener.onChange(storageInfos.size());
				} else {
					SettingTools.saveString(mContext, SD_BACKUP_LOCATION, location);
					boolean isExternal = ExternalStorage.isExternalStorageDirectory(mContext, location);
					SettingTools.saveBoolean(mContext, IS_LOCATION_EXTERNAL, isExternal);
					SDCardBackupUtil.setRootPath(location);
					listener.onChange(storageInfos.size());
				}
				selectDialog.dismiss();
			}
		});
		
		// A dialog is shown on an Activity only while that Activity is not finishing; any other
		// kind of Context always shows it.
		if (mContext instanceof Activity) {
			if(!((Activity)mContext).isFinishing()) {
				selectDialog.show();
			}
		} else {
			selectDialog.show();
		}
	}

	private void addSureRadioButton(final RadioGroupDialog selectDialog, final List<StorageInfo> storageInfos, String current) {
		for (int i = 0; i < storageInfos.size(); i++) {
			StorageInfo info = storageInfos.get(i);
			
			String sdName;
			boolean received = false;
			switch (info.diskType) {
				case 1:
					sdName = mContext.getString(R.string.sdcard_internal_storage);
					break;
				case 2:
					sdName = mContext.getString(R.string.sdcard_external_storage);
					received = true;
					break;
				default:
					// Unrecognised disk types are named by list position, so the third entry
					// becomes the prefix plus "3".
					String prefix = mContext.getString(R.string.sdcard_storage_name);
					sdName = prefix + (i + 1);
					break;
			}
			String value = info.rootPath;
			// Because && binds tighter than ||, an entry is checked when it matches current, or
			// when no location is saved and the entry carries the external label.
			boolean checked = value.equals(current) || current == null && received;
			// availableSpace is multiplied by 1024 before formatting, so 2048 is passed on as
			// 2097152.
			String name = String.format("%s - %s", sdName, Devices.toLargeUnit(info.availableSpace * 1024L));
			selectDialog.addRadioButton(name, value, checked);
		}
	}

	private void addRadioButton(final RadioGroupDialog selectDialog, final List<StorageInfo> storageInfos, String current) {
		boolean first = true;
		int index = 1;
		for (StorageInfo info : storageInfos) {
			String name;
			switch (info.diskType) {
				case 1:
					name = mContext.getString(R.string.sdcard_internal_storage);
					break;
				case 2:
					name = mContext.getString(R.string.sdcard_external_storage);
					break;
				default:
					// index counts only unlabeled storages. The first entry of an unrecognised
					// type gets suffix 1, whatever its position in the list.
					name = mContext.getString(R.string.sdcard_storage_name) + (index++);
					break;
			}
			// Here availableSpace is divided by 1024, so 2048 is shown as 2.
			name = name + mContext.getString(R.string.sdcard_storage_info, Long.valueOf(info.availableSpace / 1024L));
			// The first entry is always passed as checked, in addition to any entry whose path
			// matches current.
			selectDialog.addRadioButton(name, info.rootPath, info.rootPath.equals(current) || first);
			first = false;
		}
	}

    public interface BackupLocationChangeListener{
        
        public void onChange(Integer storageSize);
    
    }

}
