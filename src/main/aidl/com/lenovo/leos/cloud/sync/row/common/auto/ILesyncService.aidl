package com.lenovo.leos.cloud.sync.row.common.auto;

import com.lenovo.leos.cloud.sync.row.common.auto.BackupDiffInfo;

/**
 * Tells another app how the local contacts differ from the last backup.
 */
interface ILesyncService {
    BackupDiffInfo getContactDiff();
}
