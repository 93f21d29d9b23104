/*
 * Shows toast messages from any thread. On the main thread, a context that implements Toastable
 * shows the message itself, and any other context gets a plain Toast. Off the main thread, the
 * message is posted to a Handler on the main Looper and is always shown as a plain Toast.
 */
package com.lenovo.leos.cloud.sync.row.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public abstract class Toasts {

	public static interface Toastable {
		
		public void toast(int resid, int duration);
		public void toast(String msg, int duration);
	}
	
	public static void toast(final Context context, final int resid) {
		// Duration 0 is Toast.LENGTH_SHORT.
		toast(context, resid, 0);
	}
	
	public static void toast(final Context context, final int resid, final int duration) {
		if (UI.inMainThread()) {
			if (context instanceof Toastable) {
				Toastable toast = (Toastable) context;
				toast.toast(resid, duration);
			} else {
				Toast.makeText(context, resid, duration).show();
			}
		} else {
			// A Toast can't be made on a thread without a Looper, so the work is moved to the main
			// thread instead of running here.
			Looper mainlooper = Looper.getMainLooper();
			Handler handler = new Handler(mainlooper);
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(context, resid, duration).show();
				}
			});
		}
	}
	
	public static void toast(final Context context, final String msg) {
		toast(context, msg, 0);
	}
	
	public static void toast(final Context context, final String msg, final int duration) {
		if (UI.inMainThread()) {
			if (context instanceof Toastable) {
				Toastable toast = (Toastable)context;
				toast.toast(msg, duration);
			} else {
				Toast.makeText(context, msg, duration).show();
			}
		} else {
			Looper mainlooper = Looper.getMainLooper();
			Handler handler = new Handler(mainlooper);
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(context, msg, duration).show();
				}
			});
		}
	}
}
