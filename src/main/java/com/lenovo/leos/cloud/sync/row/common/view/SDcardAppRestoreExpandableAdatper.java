/*
 * Adapts the shared four-group list for restoring from a backup described by a
 * FileReadFinishMessage. The constructor parses the category counts from that message.
 * initGroupView first lets the base class bind the row, then shows a category only when its backup
 * file name is set and the file exists. App rows hide the checkbox and show an install button;
 * when the context is a RestoreConfirmActivity, tapping it disables the button, shows the
 * recovering text and hands the app to startInstall. Apps already installed with the same version
 * code get a disabled installed label instead.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.common.Config;
import com.lenovo.leos.cloud.sync.row.common.activity.RestoreConfirmActivity;
import com.lenovo.leos.cloud.sync.row.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.row.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

import java.util.List;

public class SDcardAppRestoreExpandableAdatper extends SDcardAppExpandableAdatper {

    /**
     * Source of the per-category counts and backup file names; it must be non-null because the
     * constructor reads it directly.
     */
    private FileReadFinishMessage itemMessage;

    /**
     * Same context as the base class's mContext, used here for string lookups.
     */
    private Context context;

    public SDcardAppRestoreExpandableAdatper(Context context, List<LocalAppInfo> appList,
            FileReadFinishMessage itemMessage) {
        super(context, appList);
        this.itemMessage = itemMessage;
        this.context = context;
        // Counts are parsed through getString2Count, so an empty value gives 0 and the base class
        // then ignores taps on that category row.
        contactCount = getString2Count(itemMessage.getContactCount());
        SMSCount = getString2Count(itemMessage.getSMSCount());
        calllogCount = getString2Count(itemMessage.getCalllogCount());
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {

        final ChildHolder holder = new ChildHolder();
        if (groupPosition == 3) {
            // The select-all row is only a header here: its text is replaced, its checkbox is
            // hidden and no click listener is set.
            if (childPosition == 0) {
                if (convertView == null || convertView.getId() != R.id.select_all_row) {
                    convertView = mInflater.inflate(R.layout.sd_app_frist_item_layout, null);
                }
                holder.secondListTitleDes = (TextView) convertView.findViewById(R.id.tv_expand_second_list_title);
                holder.secondListTitleDes.setText(context.getString(R.string.sdcard_restore_install));
                holder.appCheckBox = (CheckedTextView) convertView.findViewById(R.id.app_checkbox);
                holder.appCheckBox.setVisibility(View.GONE);
            } else {

                if (convertView == null || convertView.getId() != R.id.item_layout) {
                    convertView = mInflater.inflate(R.layout.sd_app_item_layout, null);
                }
                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);

                holder.appCheckBox = (CheckedTextView) convertView.findViewById(R.id.app_checkbox);
                holder.appCheckBox.setVisibility(View.GONE);
                holder.appInstall = (TextView) convertView.findViewById(R.id.app_install);
                // Visibility, enabled state and text are reset on every bind because a recycled
                // row may come from an installed app whose button was disabled.
                holder.appInstall.setVisibility(View.VISIBLE);
                holder.appInstall.setEnabled(true);
                holder.appInstall.setText(R.string.action_recovery);
                holder.appName = (TextView) convertView.findViewById(R.id.app_name);
                holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.appVersion = (TextView) convertView.findViewById(R.id.app_version);
                holder.appSize = (TextView) convertView.findViewById(R.id.app_size);
                final LocalAppInfo appInfo = getChild(groupPosition, childPosition);
                // The installed check matches both the package name and the version code, passed
                // as a string.
                boolean installed = Devices.isAppInstalled(context, appInfo.getPackageName(),
                        String.valueOf(appInfo.getVersionCode()));
                if (installed) {
                    holder.appInstall.setEnabled(false);
                    holder.appInstall.setText(R.string.app_is_installed);
                }
                holder.appInstall.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The install starts only when the host is a RestoreConfirmActivity;
                        // otherwise the tap does nothing. The button stays disabled until the row
                        // is bound again.
                        if (mContext instanceof RestoreConfirmActivity) {
                            holder.appInstall.setEnabled(false);
                            holder.appInstall.setText(R.string.action_recovering);
                            ((RestoreConfirmActivity) mContext).startInstall(appInfo);
                        }
                    }
                });
                try {
                    holder.appName.setText(appInfo.getResources().getText(appInfo.getAppInfo().labelRes));
                    holder.appIcon.setImageDrawable(appInfo.getResources().getDrawable(appInfo.getAppInfo().icon));
                } catch (Exception e) {
                    holder.appName.setText(getChild(groupPosition, childPosition).getName());
                    holder.appIcon.setImageDrawable(getChild(groupPosition, childPosition).getIcon());
                }
                holder.appVersion.setText(mContext.getResources().getString(R.string.app_recommend_version, getChild(
                        groupPosition, childPosition).getVersionName()));
                holder.appSize.setText(mContext.getResources().getString(R.string.app_recommend_size,
                        getChild(groupPosition, childPosition).getMBSize())
                        + "MB");
                holder.appSize.setText(mContext.getResources().getString(R.string.app_recommend_size,
                        getChild(groupPosition, childPosition).getMBSize())
                        + "MB");

                // The hidden checkbox still mirrors the app's selected flag.
                final boolean checked = appList.get(getAppPosition(childPosition)).isSelected();
                holder.appCheckBox.setChecked(checked);
            }
        }
        return convertView;
    }

    @Override
    public LocalAppInfo getChild(int groupPosition, int childPosition) {
        return appList == null ? null : appList.get(getAppPosition(childPosition));
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Same shape as the base class: one select-all row plus one row per app, and only in group
        // 3.
        if (appList != null && groupPosition == 3)
            return appList.size() + 1;
        else
            return 0;
    }

    @Override
    public NoChildGroupHolder initGroupView(int groupPosition, View convertView) {
        // The base call binds rowLayout, groupText and groupName first; the same call-log
        // condition below skips the hint row, whose holder fields are null.
        NoChildGroupHolder holder = super.initGroupView(groupPosition, convertView);

        if (!Config.isCalllogEnabled() && groupPosition == 2) {
        } else {
            switch (groupPosition) {
            case 0: {
                // A category row is hidden when its backup file name is null or the file does not
                // exist; otherwise it shows the count in parentheses, e.g. (12).
                if (itemMessage.getContactFileName() == null) {
                    holder.rowLayout.setVisibility(View.GONE);
                    break;
                }

                if (SDCardBackupUtil.fileIsExists(itemMessage.getContactFileName())) {
                    holder.groupText.setText(formatNumber(contactCount));
                    holder.rowLayout.setVisibility(View.VISIBLE);
                    break;
                } else {
                    holder.rowLayout.setVisibility(View.GONE);
                }
                break;
            }
            case 1: {
                if (itemMessage.getSMSFileName() == null) {
                    holder.rowLayout.setVisibility(View.GONE);
                    break;
                }

                if (SDCardBackupUtil.fileIsExists(itemMessage.getSMSFileName())) {
                    holder.groupText.setText(formatNumber(SMSCount));
                    holder.rowLayout.setVisibility(View.VISIBLE);
                    break;
                } else {
                    holder.rowLayout.setVisibility(View.GONE);
                }
                break;
            }
            case 2: {
                if (itemMessage.getCalllogFileName() == null) {
                    holder.rowLayout.setVisibility(View.GONE);
                    break;
                }
                if (SDCardBackupUtil.fileIsExists(itemMessage.getCalllogFileName())) {
                    holder.groupText.setText(formatNumber(calllogCount));
                    holder.rowLayout.setVisibility(View.VISIBLE);
                    break;
                } else {
                    holder.rowLayout.setVisibility(View.GONE);
                }
                break;
            }
            case 3: {
                if (itemMessage.getAppFileName() == null) {
                    holder.rowLayout.setVisibility(View.GONE);
                    break;
                }
                if (SDCardBackupUtil.fileIsExists(itemMessage.getAppFileName())) {
                    // appCount is the list size taken in the base constructor, so this replaces
                    // the base selected/total text with the total number of apps.
                    holder.groupText.setText(formatNumber(appCount));
                    holder.rowLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.rowLayout.setVisibility(View.GONE);
                }
                break;
            }
            default:
                break;
            }
        }
        return holder;
    }
}
