/*
 * Backs an expandable list with four groups: three data categories (contacts, SMS, call log) whose
 * row checkboxes are tracked in hasCheckeds, and an apps group whose children are a select-all row
 * followed by one row per LocalAppInfo. Tapping a category row flips its flag when that category's
 * count is positive. Tapping an app row or the select-all row changes each app's selected flag,
 * but only while a running megabyte total, selectedAppSize, stays below sdcardAvailable, the free
 * space on the backup storage minus 10 MB. Each change calls notifyDataSetChanged so the group
 * counters and checkboxes are redrawn from that shared state, and callers read the result through
 * getSelectedApp, getHasChecked and isItemSelected.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.common.Config;
import com.lenovo.leos.cloud.sync.row.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares no abstract methods; contactCount, SMSCount and calllogCount stay 0 unless a subclass
 * assigns them, and while they are 0 taps on category rows change nothing.
 */
public abstract class SDcardAppExpandableAdatper extends BaseExpandableListAdapter {

    /**
     * Row views looked up for one child row; a fresh holder is built on each bind instead of being
     * cached in the view's tag.
     */
    class ChildHolder {
        CheckedTextView appCheckBox;

        RelativeLayout itemLayout;

        TextView appName;

        TextView appSize;

        TextView appVersion;

        ImageView appIcon;

        TextView appInstall;

        TextView secondListTitleDes;
    }

    /**
     * Only the expand arrow of the apps group at position 3 is looked up; for other groups
     * expandImage stays null.
     */
    class GroupHolder {
        ImageView expandImage;

    }

    /**
     * Views of one group row as found by initGroupView; every field stays null for the call-log
     * hint row shown when call logs are disabled.
     */
    class NoChildGroupHolder {
        LinearLayout checkItemLayout;

        CheckBox selectCheckBox;

        TextView groupText;

        ViewGroup rowLayout;

        TextView groupName;
    }

    /**
     * The caller's list is stored as given and selection lives on each LocalAppInfo, so taps
     * change the caller's objects directly.
     */
    protected List<LocalAppInfo> appList;

    /**
     * Selection flags for the category groups, indexed by group position: 0 contacts, 1 SMS, 2
     * call log; its length also fixes getGroupCount at 4.
     */
    protected boolean[] hasCheckeds = new boolean[3];

    protected LayoutInflater mInflater;

    protected Context mContext;

    /**
     * Size of appList taken once in the constructor; stays 0 for a null list and is not refreshed
     * if the list later changes.
     */
    protected int appCount;

    /**
     * Handles the select-all row: when not every app is selected it selects them all only if their
     * combined size fits, otherwise it clears every app.
     */
    protected class SelectAllListener implements View.OnClickListener {

        private CheckedTextView checkBox;

        public SelectAllListener(CheckedTextView appCheckBox) {
            this.checkBox = appCheckBox;
        }

        @Override
        public void onClick(View v) {
            // The total is rebuilt from scratch, so any running total kept by the per-item
            // listener is discarded.
            selectedAppSize = 0;
            if (!hasCheckAll()) {
                for (LocalAppInfo appInfo : appList) {
                    selectedAppSize += appInfo.getMBSize();
                    // Example: with sdcardAvailable at 90 and apps of 40, 30 and 25 MB, the sum
                    // reaches 95 at the third app, so nothing is selected, the total goes back to
                    // 0 and the toast appears.
                    if (selectedAppSize >= sdcardAvailable) {
                        selectedAppSize = 0;
                        showSdcardFullDialog();
                        return;
                    }
                }
                // Every app fits, so selectedAppSize now holds their combined size, the same
                // figure the per-item listener would have built up.
                selectChange(true);
                checkBox.setChecked(hasCheckAll());
            } else {
                // Clearing every app leaves selectedAppSize at the 0 set above, matching an empty
                // selection.
                selectChange(false);
                checkBox.setChecked(hasCheckAll());
            }
            // Redraws the apps group counter and every app checkbox from the new flags.
            notifyDataSetChanged();
        }
    };

    protected int contactCount;

    protected int SMSCount;

    protected int calllogCount;

    /**
     * Running total in MB of the selected apps, kept by the select-all and per-item listeners and
     * compared against sdcardAvailable.
     */
    protected double selectedAppSize = 0.0;

    /**
     * Free space in MB minus a 10 MB margin; when less than 10 MB is free it is negative and no
     * app can be selected.
     */
    protected double sdcardAvailable = 0.0;

    /**
     * Toggles a category flag using the clicked row's Integer tag, which initGroupView sets to the
     * group position; a category with a zero count stays unchecked.
     */
    protected View.OnClickListener oncheckedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                Integer tag = (Integer) v.getTag();
                if (tag != null) {
                    if (tag.intValue() == 0 && contactCount > 0)
                        hasCheckeds[tag.intValue()] = !hasCheckeds[tag.intValue()];
                    else if (tag.intValue() == 1 && SMSCount > 0) {
                        hasCheckeds[tag.intValue()] = !hasCheckeds[tag.intValue()];
                    } else if (tag.intValue() == 2 && calllogCount > 0) {
                        hasCheckeds[tag.intValue()] = !hasCheckeds[tag.intValue()];
                    }
                }
            }
            // Runs on every click, even when no flag changed, so the checkbox is redrawn from
            // hasCheckeds.
            notifyDataSetChanged();
        }
    };

    /**
     * 
     * @param context
     * @param appList
     *            显示在列表中的数据
     */
    public SDcardAppExpandableAdatper(Context context, List<LocalAppInfo> appList) {
        super();
        this.appList = appList;
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        if (appList != null) {
            appCount = appList.size();
        }
        selectedAppSize = 0;
        // The free-space budget is fixed here at construction; updateSDAvailable recomputes it.
        sdcardAvailable = getSDAvailable() - 10;
    }

    public void updateSDAvailable() {
        // Only the running total is zeroed; the selected flags on the apps are left as they are.
        selectedAppSize = 0;
        sdcardAvailable = getSDAvailable() - 10;
    }

    /**
     * Empty or null text counts as 0; non-numeric text makes Integer.valueOf throw
     * NumberFormatException.
     */
    protected int getString2Count(String countStr) {
        if (!TextUtils.isEmpty(countStr)) {
            return Integer.valueOf(countStr);
        } else {
            return 0;
        }
    }

    /**
     * Wraps the locally formatted number in parentheses, e.g. 12 gives (12) with the digits as
     * Utility.toLocalInt renders them.
     */
    protected String formatNumber(String str) {
        str = "(" + Utility.toLocalInt(str) + ")";
        return str;
    }

    protected String formatNumber(int i) {
        String str = Utility.toLocalInt(i);
        str = "(" + str + ")";
        return str;
    }

    /**
     * Free bytes are available blocks times block size, divided by 1024*1024 to give MB; e.g.
     * 25600 blocks of 4096 bytes give 100.0. An empty backup path from the settings falls back to
     * the primary external storage directory.
     */
    private double getSDAvailable() {
        String backupPath = SDCardBackupUtil.getRootPathFromSetting(mContext);
        if (TextUtils.isEmpty(backupPath)) {
            backupPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        StatFs stat = new StatFs(backupPath);
        double avableBlock = stat.getAvailableBlocks();
        double blockSize = stat.getBlockSize();
        return avableBlock * blockSize / (1024.0 * 1024.0);
    }

    /**
     * 根据列表里的数据判断是否都check选中
     * 
     * @return true 都被选中 false 没有被选中
     */
    protected boolean hasCheckAll() {
        // A null or empty list counts as not all selected, so the select-all checkbox shows
        // unchecked and a tap takes the select branch.
        if (appList == null || appList.size() == 0)
            return false;
        for (LocalAppInfo selectedApp : appList) {
            if (!selectedApp.isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 设置是否被选中
     * 
     * @param isChecked
     */
    public void selectChange(boolean isChecked) {
        if (appList == null || appList.size() == 0)
            return;
        for (LocalAppInfo appInfo : appList) {
            appInfo.setSelected(isChecked);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public int getGroupCount() {
        // Three category groups plus the apps group at position 3.
        return hasCheckeds.length + 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only the apps group has children, with one extra child for the select-all row.
        if (appList != null && groupPosition == 3)
            return getAppCount();
        else
            return 0;
    }

    private int getAppCount() {
        return appList.size() + 1; // need add an item for select all
    }

    /**
     * Child 0 is the select-all row, so child n maps to appList index n-1.
     */
    protected int getAppPosition(int childPosition) {
        return childPosition - 1; // skip the select-all item
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public LocalAppInfo getChild(int groupPosition, int childPosition) {
        return appList == null ? null : appList.get(getAppPosition(childPosition));
    }

    @Override
    public long getGroupId(int groupPosition) {
        // getGroupView compares this id with a recycled view's id to decide whether the view has
        // the right layout; the apps group gets the select-all row id and every other group one
        // fixed id.
        return groupPosition == 3 ? R.id.select_all_row : 2131231198L;
    }

    public int getGroupRes(int position) {
        int groupRes = 0;
        // Position 3 uses the apps group layout, and position 2 uses a hint layout when call logs
        // are disabled; every other category uses the standard row.
        if (position == 3)
            groupRes = R.layout.sd_app_group_layout;
        else if (position == 2 && !Config.isCalllogEnabled()) {
            groupRes = R.layout.onekey_hint_view;
        } else {
            groupRes = R.layout.onekey_row;
        }
        return groupRes;
    }

    public int getGroupName(int position) {
        int groupName = 0;
        switch (position) {
            case 0:
                groupName = R.string.contact_text2;
                break;
            case 1:
                groupName = R.string.sms_text;
                break;
            case 2:
                groupName = R.string.calllog_text;
                break;
            case 3:
                groupName = R.string.navigation_app;
                break;
            default:
                break;
        }
        return groupName;
    }

    public int getGroupIcon(int position) {
        int groupIcon = 0;
        switch (position) {
            case 0:
                groupIcon = R.drawable.concact_big;
                break;
            case 1:
                groupIcon = R.drawable.sms_big;
                break;
            case 2:
                groupIcon = R.drawable.diallog_big;
                break;
            case 3:
                groupIcon = R.drawable.app_icon_b;
                break;
            default:
                break;
        }
        return groupIcon;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder = new GroupHolder();
        // A recycled view is reused only when its id matches this group's id; otherwise the
        // group's layout is inflated fresh.
        if (convertView == null || convertView.getId() != getGroupId(groupPosition)) {
            convertView = mInflater.inflate(getGroupRes(groupPosition), null);
        }
        if (groupPosition == 3) {
            holder.expandImage = (ImageView) convertView.findViewById(R.id.expand_arrow);
        }
        if (holder.expandImage != null) {
            if (isExpanded)
                holder.expandImage.setBackgroundResource(R.drawable.photo_expand_group);
            else
                holder.expandImage.setBackgroundResource(R.drawable.photo_expand_group_f);
        }
        initGroupView(groupPosition, convertView);

        return convertView;
    }

    public NoChildGroupHolder initGroupView(int groupPosition, View convertView) {
        int selectedAppCount;
        NoChildGroupHolder holder = new NoChildGroupHolder();
        // The hint layout for disabled call logs has none of these views, so nothing is bound and
        // the holder's fields stay null.
        if (!Config.isCalllogEnabled() && groupPosition == 2) {
        } else {
            holder.rowLayout = (ViewGroup) convertView.findViewById(R.id.item_row);
            holder.groupText = (TextView) convertView.findViewById(R.id.item_count);
            holder.groupName = (TextView) convertView.findViewById(R.id.item_name);
            holder.groupName.setText(getGroupName(groupPosition));
            if (groupPosition < 3) {
                // The tag carries the group position so oncheckedListener knows which hasCheckeds
                // slot to flip.
                holder.rowLayout.setTag(Integer.valueOf(groupPosition));
                holder.rowLayout.setOnClickListener(oncheckedListener);
                holder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.item_checkbox);
                holder.selectCheckBox.setChecked(hasCheckeds[groupPosition]);
            } else {
                // Shows selected/total, e.g. 2 of 5 apps selected gives 2/5; a null list shows
                // 0/0.
                selectedAppCount = 0;
                if (appList == null) {
                    holder.groupText.setText(String.format("%d/%d", 0, selectedAppCount));
                } else {
                    for (LocalAppInfo appInfo : appList) {
                        if (appInfo.isSelected())
                            selectedAppCount++;
                    }
                    holder.groupText.setText(String.format("%d/%d", selectedAppCount, appList.size()));
                }
            }
        }
        return holder;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {

        final ChildHolder holder = new ChildHolder();
        if (groupPosition == 3) {
            // Child 0 is the select-all row: its checkbox shows whether every app is selected, and
            // each bind sets a new listener tied to this checkbox.
            if (childPosition == 0) {
                if (convertView == null || convertView.getId() != R.id.select_all_row) {
                    convertView = mInflater.inflate(R.layout.sd_app_frist_item_layout, null);
                }
                holder.appCheckBox = (CheckedTextView) convertView.findViewById(R.id.app_checkbox);
                holder.appCheckBox.setChecked(hasCheckAll());
                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.select_all_row);
                holder.itemLayout.setOnClickListener(new SelectAllListener(holder.appCheckBox));
            } else {

                if (convertView == null || convertView.getId() != R.id.item_layout) {
                    convertView = mInflater.inflate(R.layout.sd_app_item_layout, null);
                }
                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);

                holder.appCheckBox = (CheckedTextView) convertView.findViewById(R.id.app_checkbox);

                holder.appName = (TextView) convertView.findViewById(R.id.app_name);
                holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.appVersion = (TextView) convertView.findViewById(R.id.app_version);
                holder.appSize = (TextView) convertView.findViewById(R.id.app_size);
                final LocalAppInfo appInfo = getChild(groupPosition, childPosition);
                // Label and icon are first read by id from the app's own resources; any exception
                // falls back to the stored name and icon.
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

                // The state is captured at bind time and used by the click handler;
                // notifyDataSetChanged rebinds the row with the new state after each tap.
                final boolean checked = appList.get(getAppPosition(childPosition)).isSelected();
                holder.appCheckBox.setChecked(checked);
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CheckedTextView checkedTextView = (CheckedTextView) v.findViewById(R.id.app_checkbox);
                        LocalAppInfo selectedAppInfo = appList.get(getAppPosition(childPosition));
                        // Example: with 90 MB available and 60 MB selected, tapping an unchecked
                        // 35 MB app gives 95, which is not below 90, so the toast shows and 35 is
                        // taken off again, leaving 60 and the app unselected.
                        if (!checked)
                            selectedAppSize += selectedAppInfo.getMBSize();
                        else
                            selectedAppSize -= selectedAppInfo.getMBSize();
                        if (selectedAppSize < sdcardAvailable) {
                            appList.get(getAppPosition(childPosition)).setSelected(!checked);
                            checkedTextView.setChecked(!checked);
                        } else {
                            showSdcardFullDialog();
                            selectedAppSize -= selectedAppInfo.getMBSize();
                        }
                        hasCheckAll();
                        notifyDataSetChanged();
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Used by both the select-all and the per-item listeners when the size budget is exceeded.
     */
    private void showSdcardFullDialog() {
        ThreadUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(mContext, R.string.sdcard_not_enough_space, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns null for a null list; otherwise a new list, possibly empty, of the apps whose
     * selected flag is set.
     */
    public List<AppInfo> getSelectedApp() {
        if (appList == null)
            return null;
        List<AppInfo> selectedApp = new ArrayList<AppInfo>();
        for (LocalAppInfo appInfo : appList) {
            if (appInfo.isSelected())
                selectedApp.add(appInfo);
        }
        return selectedApp;
    }

    /**
     * Returns the live array; clearCheckState swaps in a new one, so a reference taken earlier
     * keeps its old values.
     */
    public boolean[] getHasChecked() {
        return hasCheckeds;
    }

    /**
     * True when any category flag or any app is selected.
     */
    public boolean isItemSelected() {
        for (boolean isSelect : hasCheckeds) {
            if (isSelect)
                return true;
        }
        if (appList != null) {
            for (LocalAppInfo appInfo : appList) {
                if (appInfo.isSelected())
                    return true;
            }
        }
        return false;
    }

    /**
     * Clears every app's flag and all three category flags, then redraws; selectedAppSize is left
     * unchanged.
     */
    public void clearCheckState() {
        selectChange(false);
        hasCheckeds = new boolean[] { false, false, false };
        notifyDataSetChanged();
    }

}
