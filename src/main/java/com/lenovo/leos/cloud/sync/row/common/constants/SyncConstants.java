package com.lenovo.leos.cloud.sync.row.common.constants;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.message.Builder;

public final class SyncConstants {

    private SyncConstants() {
    }

    /**
     * The traffic line of a finish dialog, built by Builder.buildFlowMessage. opType is
     * "BACKUP_OPERATION" (AbstractSyncActivity.BACKUP_OPERATION) for a backup, else a restore.
     */
    public static String appendRealFluxMessage(Context context, String opType, int flow, int realFlow) {
        int mOpType = "BACKUP_OPERATION".equals(opType) ? 1 : 2;
        return new Builder(context.getResources()).buildFlowMessage(flow, realFlow, mOpType);
    }
}
