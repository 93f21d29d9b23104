/*
 * Lazily created single instance of a Boolean check whose check returns false for any context it
 * is given.
 */
package com.lenovo.leos.cloud.sync.row.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.remind.ICheck;

/**
 * 是否有新版本
 */
public class NewVersionCheck implements ICheck<Boolean> {
	private static NewVersionCheck check;
	
	private NewVersionCheck() {
		
	}
	
	//单例
	public static NewVersionCheck getInstance() {
		if (check == null) {
			check = new NewVersionCheck();
		}
		return check;
	}
	
	@Override
	public Boolean check(Context context) {
		return false;
	}
	
}
