/*
 * Declares the checks that report call log changes since the last manual or automatic backup.
 */
package com.lenovo.leos.cloud.sync.row.calllog.dao;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;

public interface CalllogMetadataManager {
	public BackupResult checkBackup(Context context);
	public BackupResult checkAutoBackup(Context context);

}
