/*
 * Callback given the select-all flag and the per-item selection flags.
 */
package com.lenovo.leos.cloud.sync.row.common.task;

public interface OnSelectChangedListener {
    void onChanged(boolean mSelectAll, boolean[] mSelectedArray  );
}
