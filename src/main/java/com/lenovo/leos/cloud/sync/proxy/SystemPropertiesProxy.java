/*
 * Reads Android system properties by loading android.os.SystemProperties through a Context's class
 * loader and calling its static get methods by reflection. The class and both Method handles are
 * cached in volatile statics and filled once under a shared lock with double-checked locking. Any
 * failure is logged. The one-argument get then returns null, and the two-argument one returns the
 * caller's default.
 */
package com.lenovo.leos.cloud.sync.proxy;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public abstract class SystemPropertiesProxy {
	
	private static final String TAG = "SystemPropertiesProxy";
	
	private static volatile Class<?> cls = null;
	private static volatile Method get = null;
	private static volatile Method getDef = null;
	private static Object lock = new Object();
	
	private static void init(Context context) throws ClassNotFoundException {
		if(cls == null) {
			synchronized (lock) {
				if(cls == null) {
					ClassLoader classLoader = context.getClassLoader();
					// Only the first caller's Context supplies the class loader; later calls reuse
					// the cached class.
					cls = classLoader.loadClass("android.os.SystemProperties");
				}
			}
		}
	}
	public static String get(Context context, String key) {
		String result = null;
		try{
			if(get == null) {// double-checked locking
				init(context);
				synchronized (lock) {
					if(get == null) {
						get = cls.getMethod("get", String.class);						
					}
				}
			}
			// The receiver is null because SystemProperties.get is static.
			result = (String) get.invoke(null, key);
		}catch (Exception e){
			Log.e(TAG, "get:" + key, e);
			result = null;
		}
		return result;
	}
	public static String get(Context context, String key, String useDefault) {
		String result = null;
		try{
			if(getDef == null) {// double-checked locking
				init(context);
				synchronized (lock) {
					if(getDef == null) {
						getDef = cls.getMethod("get", String.class, String.class);
					}
				}
			}
			result = (String) getDef.invoke(null, key, useDefault);
		}catch (Exception e){
			Log.e(TAG, "get:" + key + ", useDefault:" + useDefault, e);
			result = useDefault;
		}
		return result;
	}
}
