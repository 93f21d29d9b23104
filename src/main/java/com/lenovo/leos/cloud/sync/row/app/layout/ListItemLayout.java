package com.lenovo.leos.cloud.sync.row.app.layout;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.NewIconCache;
import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.row.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

/**
 * One row of the app lists, the root of R.layout.app_list_item_v2: icon, name, version and size,
 * state, progress, an install button and a checkbox. The item's uiMode (AppLayoutUtils.MODE_*)
 * decides which of them show. The row's tag is its item.
 */
public class ListItemLayout extends LinearLayout implements Updatable<ListItem> {

    /**
     * Shows the selection; the list's item click toggles it.
     */
    public CheckBox checkbox;

    private ImageView icon;
    private TextView name;
    private TextView version;
    private TextView status;
    private View progressDiv;
    private ProgressBar progressBar;
    private TextView progressLabel;
    private Button installButton;
    private String[] states;
    private Handler iconHandler;

    public ListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        icon = (ImageView) findViewById(R.id.backup_list_item_icon);
        name = (TextView) findViewById(R.id.backup_list_item_name);
        version = (TextView) findViewById(R.id.backup_list_item_version);
        status = (TextView) findViewById(R.id.backup_list_item_status);
        progressDiv = findViewById(R.id.backup_list_item_progress_div);
        progressBar = (ProgressBar) findViewById(R.id.backup_list_item_progress);
        progressLabel = (TextView) findViewById(R.id.backup_list_item_progress_lable);
        checkbox = (CheckBox) findViewById(R.id.backup_list_item_checkbox);
        installButton = (Button) findViewById(R.id.backup_list_item_button);
    }

    /**
     * stateResId: string array of the OperateStatus labels, by OperateStatus.value.
     */
    @Override
    public void prepare(int stateResId, final InstallListener il) {
        states = getResources().getStringArray(stateResId);
        installButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                il.onInstall(ListItemLayout.this, (ListItem) getTag(), v);
            }
        });
    }

    @Override
    public void update(ListItem item) {
        update(item, iconHandler);
    }

    /**
     * iconHandler gets message 256 once a cloud app's icon is loaded.
     */
    @Override
    public void update(ListItem item, Handler iconHandler) {
        this.iconHandler = iconHandler;
        setTag(item);
        AppInfo app = (AppInfo) item;
        name.setText(app.getName());
        if (app.getIcon() == null && app instanceof CloudAppInfo) {
            NewIconCache.asyncLoad(item, getContext(), iconHandler);
        }
        icon.setImageDrawable(app.getIcon());

        int mode = item.uiMode();
        String state = states[item.getOperateStatus().value];
        boolean progressing = mode == AppLayoutUtils.MODE_PROGRESS_STATE;
        version.setText(app.getVersionName() + "  " + Devices.toLargeUnit(app.getSize()));
        version.setVisibility(progressing ? GONE : VISIBLE);
        status.setText(state);
        status.setVisibility(mode == AppLayoutUtils.MODE_VERSION_STATE ? VISIBLE : GONE);
        progressDiv.setVisibility(progressing ? VISIBLE : GONE);
        progressLabel.setText(state);
        progressBar.setMax(item.max);
        progressBar.setProgress(item.progress);
        installButton.setVisibility(mode == AppLayoutUtils.MODE_VERSION_BUTTON ? VISIBLE : GONE);
        installButton.setEnabled(true);
        checkbox.setVisibility(mode == AppLayoutUtils.MODE_VERSION_CHECKBOX
                || mode == AppLayoutUtils.MODE_VERSION_STATE ? VISIBLE : GONE);
        checkbox.setEnabled(item.isSelectable());
        checkbox.setChecked(item.isSelected());
    }

    /**
     * Redraws the shown row of the item's package, if any.
     */
    public static void findAndUpdate(ListView list, ListItem item) {
        ListItemLayout row = findRow(list, item.getPackageName());
        if (row != null) {
            row.update(item);
        }
    }

    public static void findAndUpdateProgress(ListView list, String packageName, int progress, int max) {
        ListItemLayout row = findRow(list, packageName);
        if (row != null) {
            row.progressBar.setMax(max);
            row.progressBar.setProgress(progress);
        }
    }

    private static ListItemLayout findRow(ListView list, String packageName) {
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof ListItemLayout && child.getTag() instanceof ListItem
                    && TextUtils.equals(((ListItem) child.getTag()).getPackageName(), packageName)) {
                return (ListItemLayout) child;
            }
        }
        return null;
    }
}
