/*
 * Declares two backup checks that each build a BackupResult from a Context.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;

public interface SmsV2MetadataManager {

	BackupResult checkBackup(Context context);

	BackupResult checkAutoBackup(Context context);

}
