/*
 * Backup variant of the SD card progress dialog. When more than one storage is found, it first
 * shows a confirm layout with up to three storage radio buttons; choosing one saves whether it is
 * external, and the confirm button switches to the progress layout and starts the backup. With one
 * storage or none, startAction starts the backup at once. On finish it shows a storage location
 * tip and writes backup-style report lines.
 */
package com.lenovo.leos.cloud.sync.row.common;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.sdcardHolder.SDCardHolder;
import com.lenovo.leos.cloud.sync.row.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;

import java.util.List;

/**
 * Reuses the restore dialog's holder handling and report building, but passes
 * OPERATION_TYPE_BACKUP.
 */
public class SdcardBackupDialog extends SdcardRestoreDialog {

    public static final String TAG = "SdcardBackupDialog";

    public SdcardBackupDialog(Context context, int theme, SDCardHolder holder) {
        super(context, theme, holder, OPERATION_TYPE_BACKUP);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * True when more than one storage is found; initBodyView and startAction each read the storage
     * list again to set it.
     */
    private boolean comfirm;

    protected int getLayoutResourceId() {
        return R.layout.v4_sdcard_progress_dialog_with_confirm;
    }

    /**
     * Replaces the parent's body completely, so the layout, list, titles and close button are all
     * set up here.
     */
    protected void initBodyView(final Context context) {
        setContentView(getLayoutResourceId());

        listView = (ListView) mBody.findViewById(R.id.lenovo_dialog_list_id);
        listView.setEnabled(false);

        ExternalStorage.FstabReader fstabReader = new ExternalStorage.FstabReader();
        List<ExternalStorage.StorageInfo> storages = fstabReader.getStorages();
        comfirm = storages.size() > 1;
        Log.d(TAG, "comfirm value:"+comfirm);

        TextView handleTitle = (TextView) mBody.findViewById(R.id.handle_title);
        handleTitle.setText(R.string.onekey_backuping);
        setTitle(comfirm ? R.string.sdcard_backup_location : R.string.backup_sdcard);

        View layout = mBody.findViewById(R.id.progress_layout);
        layout.setVisibility(View.VISIBLE);
        Button button = (Button) layout.findViewById(R.id.button1);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same close-and-cancel behavior as the parent's button, but without the
                // default-SMS check.
                dismiss();
                if (!finish) {
                    cancelTask();
                }
            }
        });

        if (comfirm) {
            // The progress layout stays hidden until the user confirms a location.
            layout.setVisibility(View.GONE);
            layout = mBody.findViewById(R.id.comfirm_layout);
            layout.setVisibility(View.VISIBLE);

            RadioGroup group = (RadioGroup) layout
                    .findViewById(R.id.location_radio_group);
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The checked button's tag is the StorageInfo set in updateLocation; diskType
                    // 2, the type labeled as external storage, stores true.
                    View barBack = group
                            .findViewById(checkedId);
                    ExternalStorage.StorageInfo info = (ExternalStorage.StorageInfo) barBack
                            .getTag();
                    if (info != null) {
                        SettingTools.saveBoolean(context,
                                "is_location_external",
                                info.diskType == 2);
                    }
                }
            });

            // Fills the radio buttons before the user can confirm, so a default choice is already
            // saved.
            updateLocation(group, context);

            button = (Button) layout.findViewById(R.id.button1);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setTitle(R.string.backup_sdcard);
                    mBody.findViewById(R.id.progress_layout).setVisibility(
                            View.VISIBLE);
                    mBody.findViewById(R.id.comfirm_layout).setVisibility(
                            View.GONE);
                    // When confirmation is shown, this is the only place the backup starts,
                    // because startAction skipped it.
                    startTask();
                }
            });

            button = (Button) layout.findViewById(R.id.button2);
            button.setText(R.string.cancel);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // No task has started at this point, so closing the dialog is enough.
                    dismiss();
                }
            });
        }

    }

    /**
     * Fills at most the first three radio buttons, so the group needs that many children. Labels
     * are internal, external or a numbered name, followed by the size text; for example, two
     * storages of another type become name1 and name2.
     */
    private void updateLocation(RadioGroup group, Context context) {
        String localRootPath = SDCardBackupUtil.getRootPathFromSetting(context);

        ExternalStorage.FstabReader fstabReader = new ExternalStorage.FstabReader();
        List<ExternalStorage.StorageInfo> storages = fstabReader.getStorages();
        int i = 0;
        boolean useFirst = true;
        int sdIndex = 1;
        while (i < storages.size() && i < 3) {
            ExternalStorage.StorageInfo info = storages.get(i);
            boolean checked;
            String strSdcardName;

            switch (info.diskType) {
                case 1:
                    strSdcardName = context
                            .getString(R.string.sdcard_internal_storage);
                    break;
                case 2:
                    strSdcardName = context
                            .getString(R.string.sdcard_external_storage);
                    break;
                default:
                    strSdcardName = context
                            .getString(R.string.sdcard_storage_name)
                            + sdIndex++;
            }
            String strSdcardSize = context.getString(
                    R.string.sdcard_storage_info, info.availableSpace / 1024);
            strSdcardName += strSdcardSize;

            // Check the storage matching the saved root path, as well as the first one
            if (info.rootPath.equals(localRootPath) || useFirst) {
                checked = true;
            } else {
                checked = false;
            }

            RadioButton barBack = (RadioButton) group.getChildAt(i);
            barBack.setText(strSdcardName);
            barBack.setTag(info);
            barBack.setChecked(checked);
            if (checked) {
                SettingTools.saveBoolean(context, "is_location_external",
                        info.diskType == 2);
            }
            useFirst = false;
            i++;
        }
        // With exactly two storages, the third radio button is removed; with three, all of them
        // stay.
        if (storages.size() == 2) {
            group.removeViewAt(2);
        }

    }

    protected int getSdCardLocationResId() {
        return R.string.sdcard_location;
    }

    @Override
    protected void setFinishTitle() {
        // The finish view shows the location string and the path string, separated by CRLF, under
        // the report.
        setTitle(R.string.photo_finish_title);
        Button button = (Button) mBody.findViewById(R.id.button1);
        button.setText(getFinishConfirmTextResId());
        TextView sdcradInfoTips = (TextView) mBody
                .findViewById(R.id.sdcard_tips);
        sdcradInfoTips.setVisibility(View.VISIBLE);

        String sdcardInfo = mContext.getString(getSdCardLocationResId()) + "\r\n"
                + mContext.getString(R.string.sdcard_path);

        sdcradInfoTips.setText(sdcardInfo);
    }

    protected void startTask() {
        // The dialog passes itself as the listener, so progress and finish come back to it.
        holder.startBackupTask(mContext, param, selectedApps, this);
    }

    /**
     * Replaces the parent's restore start; when confirmation is needed, the backup waits for the
     * confirm button.
     */
    protected void startAction() {
        ExternalStorage.FstabReader fstabReader = new ExternalStorage.FstabReader();
        List<ExternalStorage.StorageInfo> storages = fstabReader.getStorages();
        comfirm = storages.size() > 1;

        if (!comfirm) {
            startTask();
        }
    }

    @Override
    protected String updateOperationMsg(TaskInfo taskInfo) {
        String strTitle = getTitleByLanguage(taskInfo);
        String message = mContext.getString(R.string.backup_info_in_sdcard, strTitle,
                taskInfo.countOfAdd);
        // Contacts merged locally
        if(taskInfo.taskType == 0 && taskInfo.countOfLocalMerge > 0){
            message += ", " + mContext.getString(R.string.tip_auto_backup_contact_success_desc_local_merge, taskInfo.countOfLocalMerge);
            message = message.substring(0, message.length() - 1);
        }
        return message;
    }

    /**
     * For the "hu" language, the contact and call log titles are replaced by fixed text; every
     * other case reads titleResource.
     */
    public String getTitleByLanguage(TaskInfo taskInfo) {
        String strTitle = "";
        if (Messagebuilder.isLanguage(mContext, "hu")) {
            Log.d(TAG, "hu language task info operationType:" + taskInfo.operationType);
            switch (taskInfo.titleResource) {
                case R.string.contact_text:
                    strTitle = "n\u00e9vjegy";
                    break;
                case R.string.calllog_text:
                    strTitle = "h\u00edv\u00e1sel\u0151zm\u00e9ny";
                    break;

                default:
                    strTitle = mContext.getString(taskInfo.titleResource);
                    break;
            }
        } else {
            strTitle = mContext.getString(taskInfo.titleResource);
        }

        return strTitle;
    }
}
