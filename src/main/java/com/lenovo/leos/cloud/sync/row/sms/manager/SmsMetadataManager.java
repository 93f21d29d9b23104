/*
 * Declares two checks, checkBackup and checkAutoBackup, that each return a BackupResult for a
 * Context.
 */
package com.lenovo.leos.cloud.sync.row.sms.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;

public interface SmsMetadataManager {

    BackupResult checkBackup(Context context);

    BackupResult checkAutoBackup(Context context);

}
