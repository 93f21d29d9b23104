/*
 * Wraps LenovoIDApi to fetch a service token for a realm and to start login. getSt passes true to
 * getStData when the account status is not ONLINE and false when it is; login uses the
 * listener-based call.
 */
package com.lenovo.leos.cloud.sync.row.app.utils;

import android.app.Activity;
import android.content.Context;

import com.lenovo.lsf.lenovoid.LOGIN_STATUS;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.OnAuthenListener;

public abstract class ST {

	public static String getSt(Context context, String realm) {
		return !isLogin(context, realm) ? LenovoIDApi.getStData(context, realm, true) : LenovoIDApi.getStData(context, realm, false);
	}
	
	public static boolean isLogin(Context context, String realm) {
		return LenovoIDApi.getStatus(context) == LOGIN_STATUS.ONLINE;
	}
	
	public  static void login(Activity activity, String realm, OnAuthenListener listener) {
		LenovoIDApi.getStData(activity, realm, listener, true);
 	}
}
