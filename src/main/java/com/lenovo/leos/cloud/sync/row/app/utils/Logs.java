/*
 * A thin wrapper over Log whose level checks return true for every tag, so d always writes.
 */
package com.lenovo.leos.cloud.sync.row.app.utils;

import android.util.Log;

public abstract class Logs {
	public static boolean isInfoEnabled(String tag){
		return true;
	}
	public static boolean isDebugEnabled(String tag){
		return true;
	}
	
	public static void d(String tag,String msg){
		if(isDebugEnabled(tag)){
			Log.d(tag, msg);
		}
	}
}
