/*
 * Deletes conversation rows whose thread_id is below 1 from the mms-sms provider, with one
 * background run per start request. onStartCommand queues a token and calls doWork, which polls
 * one token and starts a worker thread. When the thread ends, it posts doWork back to the main
 * looper, which either starts the next queued run or stops the service once the queue is empty.
 * The queue and isRunning are only touched from onStartCommand and posted callbacks, both on the
 * main thread. isServiceRunning is a separate static check by class name.
 */
package com.lenovo.leos.cloud.sync.row.sms.task;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SmsUpdateConversations extends Service{

	private static final String TAG = "SmsUpdateConversations";
	private boolean isRunning = false;
	/**
	 * Holds one token per start request, so two starts during a run leave two tokens and two more
	 * runs follow rather than one.
	 */
	private Queue<Object> queue ;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.queue = new LinkedList<Object>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.queue.add(true);
		if (!this.isRunning) {
			doWork();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void doWork() {
		if (!this.isRunning) {
			Object work = this.queue.poll();
			if (work != null) {
				this.isRunning = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							updateConversations(getApplicationContext());
						} catch (NoSuchFieldException e) {
							Log.d(TAG, "", e);
						}
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								doWork();
							}
						});
					}
				}).start();
			}
		} else {
			// Reached from the posted callback while isRunning is still true; clearing it lets the
			// recursive call poll the next token.
			if (this.queue.size() > 0) {
				this.isRunning = false;
				doWork();
			} else {
				this.stopSelf();
			}
		}
	}
	
	private void updateConversations(Context context) throws NoSuchFieldException{
		try {
			Uri conversationUri = Uri.parse("content://mms-sms/conversations");
			context.getContentResolver().delete(conversationUri, "thread_id<1", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	 public static boolean isServiceRunning(Context mContext,String className) {
	  boolean isRunning = false;
	  ActivityManager activityManager = (ActivityManager)
	    mContext.getSystemService(Context.ACTIVITY_SERVICE);
	  // At most 30 running services are returned, so a service beyond that count is reported as
	  // not running.
	  List<ActivityManager.RunningServiceInfo> serviceList 
	    = activityManager.getRunningServices(30);
	  
	  if (!(serviceList.size()>0)) {
	   return false;
	  }
	  
	  for (int i=0; i<serviceList.size(); i++) {
	   if (serviceList.get(i).service.getClassName().equals(className) == true) {
	    isRunning = true;
	    break;
	   }
	  }
	  return isRunning;
	 }

}
