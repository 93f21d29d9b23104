/*
 * Shows the already-backed-up app list: it marks the base fragment as backup, uses group 2, and
 * takes its task holder and AppContext from the backup holder.
 */
package com.lenovo.leos.cloud.sync.row.app.fragment;

import com.lenovo.leos.cloud.sync.row.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.row.app.task.AppTaskHolder;

public class BackupedFragment extends BaseFragment {

    public BackupedFragment() {
        isBackup = true;
    }

    @Override
    protected int getGroupId() {
        return 2;
    }

    @Override
    protected AppTaskHolder getHolder() {
        return AppTaskHolder.getBackupTaskHolder();
    }

    @Override
    protected AppContext getAppContext() {
        return getHolder().getAppContext();
    }

}
