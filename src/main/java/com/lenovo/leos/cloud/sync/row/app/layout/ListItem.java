package com.lenovo.leos.cloud.sync.row.app.layout;

import com.lenovo.leos.cloud.sync.row.app.content.OperateStatus;
import com.lenovo.leos.cloud.sync.row.app.utils.AppLayoutUtils;

/**
 * One row of the app lists: what the row shows (uiMode, one of the AppLayoutUtils.MODE_* values),
 * the operation state, the transfer progress and the selection.
 */
public abstract class ListItem {

    public int id;
    public int progress;
    public int max = 100;

    private int uiMode = AppLayoutUtils.MODE_VERSION_STATE;
    private OperateStatus operateStatus = OperateStatus.WATTING;
    private boolean selectable;
    private boolean selected;

    public abstract String getPackageName();

    public abstract String getName();

    public abstract long getSize();

    public abstract int getVersionCode();

    /**
     * Size in bytes of the app's data (0 when not known).
     */
    public abstract Long getAppDataSize();

    public int uiMode() {
        return uiMode;
    }

    public void setUiMode(int uiMode) {
        this.uiMode = uiMode;
    }

    public OperateStatus getOperateStatus() {
        return operateStatus;
    }

    public void setOperateStatus(OperateStatus operateStatus) {
        this.operateStatus = operateStatus;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Back to the state of a freshly loaded item: read-only, waiting, unselected, no progress.
     */
    public void restore() {
        uiMode = AppLayoutUtils.MODE_VERSION_STATE;
        operateStatus = OperateStatus.WATTING;
        selectable = false;
        selected = false;
        progress = 0;
        max = 100;
    }
}
