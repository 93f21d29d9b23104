/*
 * Contract for a check that takes an Android Context and returns a result of type T, here either a
 * BackupResult with change counts or a Boolean.
 */
package com.lenovo.leos.cloud.sync.row.common.remind;

import android.content.Context;

public interface ICheck<T> {
	/**
	 * 检测
	 * @param context
	 */
	T check(Context context);
}
