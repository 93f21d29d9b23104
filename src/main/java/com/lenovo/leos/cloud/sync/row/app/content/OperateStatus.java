package com.lenovo.leos.cloud.sync.row.app.content;

/**
 * State of an item's operation. value is the index of the state's label in the
 * app_backup_states / app_regain_states arrays, and later states sort first.
 */
public enum OperateStatus {
    WATTING(0), DOING(1), DONE(2), ERROR(3), INSTALLING(4), INSTALLED(5);

    public final int value;

    OperateStatus(int value) {
        this.value = value;
    }
}
