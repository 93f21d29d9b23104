/*
 * Static accessors that hand out the shared checker singletons, typed by what each check returns.
 * BackupRemindManager calls every method here once in its constructor and keeps the results as
 * fields. Each call delegates to the checker's own getInstance, so repeated calls return the same
 * object rather than a new one.
 */
package com.lenovo.leos.cloud.sync.row.common.remind;

import com.lenovo.leos.cloud.sync.row.common.remind.service.CalllogAutoBackupCheck;
import com.lenovo.leos.cloud.sync.row.common.remind.service.CalllogCheck;
import com.lenovo.leos.cloud.sync.row.common.remind.service.ContactCheck;
import com.lenovo.leos.cloud.sync.row.common.remind.service.NewVersionCheck;
import com.lenovo.leos.cloud.sync.row.common.remind.service.SmsAutoBackupCheck;
import com.lenovo.leos.cloud.sync.row.common.remind.service.SmsCheck;
import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;

public abstract class CheckFactory {

	/**
	 * Returns the same ContactCheck singleton as getContactCheckInstance, so a manager's
	 * neverCheck and contactCheck fields hold one shared object.
	 */
	public static ICheck<BackupResult> getNeverCheckInstance() {
		return ContactCheck.getInstance();
	}
	
	public static ICheck<Boolean> getNewVersionCheckInstance() {
		return NewVersionCheck.getInstance();
	}
	
	public static ICheck<BackupResult> getContactCheckInstance() {
		return ContactCheck.getInstance();
	}
	
	public static ICheck<BackupResult> getSmsCheckInstance() {
		return SmsCheck.getInstance();
	}
	
	public static ICheck<BackupResult> getCalllogCheckInstance() {
		return CalllogCheck.getInstance();
	}
	
	/**
	 * Backed by the call-log metadata manager's checkAutoBackup, unlike getCalllogCheckInstance
	 * which uses checkBackup.
	 */
	public static ICheck<BackupResult> getCalllogAutoCheckInstance() {
		return CalllogAutoBackupCheck.getInstance();
	}
	
	//短信自动备份查询
	public static ICheck<BackupResult> getSmsCheckAutoInstance() {
		return SmsAutoBackupCheck.getInstance();
	}
}
