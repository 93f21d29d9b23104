/*
 * Base activity that the app's screens extend. On create it initialises ReaperUtil, gets the
 * accessibility manager and registers a receiver for the "finish" broadcast. Then, on Android 6
 * and later, it asks once per process for every requested permission that is not yet granted.
 * onResume and onPause report the page name to ReaperUtil while autoReaper is true, and the first
 * resume of an instance running in English rewrites content descriptions across the window's
 * views. Permission state lives in static flags shared by all instances, so after the first result
 * callback no later instance requests again.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.row.common.util.AccessibilityUtils;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SmsWriteOpUtil;

import java.util.ArrayList;
import java.util.List;

public class SyncReaperActivity extends Activity {

	public static final String TAG = "SyncReaperActivity";
	/**
	 * When true, which is the default, onResume and onPause report page visits under the name from
	 * getActivityName().
	 */
	private boolean autoReaper = true;
	private String activityName;
	private AccessibilityManager accessibilityManager;
	
	/**
	 * Per instance. It is set on the first onResume whatever the language, so the
	 * content-description check runs only once for each instance.
	 */
	private boolean isDescriptionSet;
	public void setAutoReaper(boolean autoReaper){
		this.autoReaper = autoReaper;
	}
	
	public void setActivityName(String activityName){
		this.activityName = activityName;
	}
	
	/**
	 * Lazily derives and caches the page name as the runtime class name after its last dot, e.g.
	 * "com.x.y.ContactActivity" gives "ContactActivity". A name given through setActivityName is
	 * kept unless it is null or empty, in which case it is recomputed here.
	 */
	private String getActivityName(){
	    if(TextUtils.isEmpty(activityName)){
	        String calssName = getClass().getName();
	        if(!TextUtils.isEmpty(calssName)){
	            int idx = calssName.lastIndexOf('.');
	            if(idx != -1){
	                activityName = calssName.substring(idx + 1);
	            }else{
	                activityName = "";
	            }
	        }else{
	            activityName = "";
                }
	    }
		return activityName;
	}
	
	/**
	 * accessibilityManager is only assigned in nopermissionCheckOnCreate, so this must not be
	 * called before that has run. Nothing is sent while accessibility is off.
	 */
	protected final void sendAccessibilityEvent(int eventType) {
        if (accessibilityManager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
            accessibilityManager.sendAccessibilityEvent(event);
        }
    }
	
    /**
     * Does all of onCreate except the permission request, so a subclass overriding onCreate can
     * call this instead to skip it. It must still run for every instance, because onDestroy
     * unregisters the receiver registered here.
     */
    protected void nopermissionCheckOnCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d(TAG, "Activity OnCreate class:" + getClass().getSimpleName());
        accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        ReaperUtil.checkOrInit(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter();
        // A broadcast with action "finish" closes every live instance of this class and its
        // subclasses. From Android 13 on, only broadcasts from this app are received.
        intentFilter.addAction("finish");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Setup runs first, so super.onCreate and the receiver are in place before any permission
        // dialog is raised.
        nopermissionCheckOnCreate(bundle);
        checkDangerousPermissions();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		if(autoReaper){
            ReaperUtil.trackPageResume(getActivityName());
        }
		// Checked only on the first resume of this instance.
		if(!isDescriptionSet){
		    isDescriptionSet = true;
		    if(Messagebuilder.isEnglish(getApplicationContext())){
		        updateElementContentDescription();
		    }
		}
	}
	
	protected void updateElementContentDescription(){
        Window window = getWindow();
        View root = window.getDecorView();
        AccessibilityUtils.updateElementContentDescription(root);
    }
	
	@Override
	protected void onPause() {
		// Mirrors the resume tracking, so each page visit is closed under the same name.
		if(autoReaper){
		    ReaperUtil.trackPagePause(getActivityName());
		}
		super.onPause();
	}
	
	/**
	 * Any broadcast that reaches this receiver finishes the activity, and the filter admits only
	 * the action "finish".
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	@Override
	protected void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException if nopermissionCheckOnCreate never
		// registered this receiver.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	public static void fixMainTopBarBackgroundRepeat(MainTopBar mainTopBar) {
	}
	
	public static void fixMainTopBarBackgroundRepeat(View topMainBar) {
	}

	//Dangerous permissions control
	/** is check dangerous permissions **/
	protected static volatile boolean checkDangerousPermissionsed = false;
	/**
	 * Set together with checkDangerousPermissionsed when the result arrives. Both are static, so a
	 * single result settles the check for every activity in the process.
	 */
	protected static boolean isCheckPermissionFinish = false;

	/**
	 * Hook called from onRequestPermissionsResult before the static flags are set. It is empty
	 * here, for subclasses to override.
	 */
	protected void checkPermissionsFinish() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionList, int[] grantLists) {
		Log.d(TAG,"Activity checkDangerousPermissions class:"+this.getClass().getSimpleName()+",onRequestPermissionsResult requestCode:"+requestCode);
		// 255 is also the request code that checkDangerousPermissions and the handler use, so only
		// those requests reach this branch.
		if (requestCode == CHECK_DANGEROUS_PERMISSIONS) {
			if (permissionList != null && permissionList.length > 0) {
				int i = 0;
				// grantLists is indexed in step with permissionList, so both arrays are expected
				// to have the same length.
				for (String dp : permissionList) {
					Log.d("butnet", "onRequestPermissionsResult "+dp+" : "+grantLists[i]);
					i++;
				}
			} else {
				Log.d("butnet", "onRequestPermissionsResult permissions is empty: " + permissionList);
			}

			// Runs whatever the user answered: the hook, enabling SMS write through SmsWriteOpUtil
			// and both flags all follow any result with code 255.
			checkPermissionsFinish();

			SmsWriteOpUtil.setWriteEnabled(this.getApplicationContext(), true);
			isCheckPermissionFinish = true;
			checkDangerousPermissionsed = true;
		}
	}
	private final int CHECK_DANGEROUS_PERMISSIONS = 255;
	/**
	 * On a message whose what is 255, this re-requests dangerousPermissions. That list is filled
	 * only by checkDangerousPermissions, so the message must not be sent before that method has
	 * run.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case CHECK_DANGEROUS_PERMISSIONS:
					Log.d(TAG,"Activity checkDangerousPermissions class:"+getClass().getSimpleName()+",start request permissions");
					requestPermissions(dangerousPermissions.toArray(new String[dangerousPermissions.size()]),
							REQUEST_DANGEROUS_PERMISSIONS);
					Log.d(TAG,"Activity checkDangerousPermissions class:"+getClass().getSimpleName()+",end request permissions");
					break;
				default:
					break;
			}
			return false;
		}
	});

	private final int REQUEST_DANGEROUS_PERMISSIONS = 255;

	List<String> dangerousPermissions = null;

	@TargetApi(Build.VERSION_CODES.M)
	protected void checkDangerousPermissions() {
		// Runtime permissions exist only from Android 6.0 (API 23). On older versions everything
		// is granted at install time, so nothing is requested.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		Log.d(TAG, "Activity checkDangerousPermissions class:"+this.getClass().getSimpleName()+",checkDangerousPermissionsed="+checkDangerousPermissionsed);

		if (checkDangerousPermissionsed) {
			return;
		}

		try {
			Log.d(TAG,"checkDangerousPermissions start");
			PackageInfo packageinfo;
			// GET_PERMISSIONS is needed for requestedPermissions to be filled with the manifest's
			// permissions.
			packageinfo = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_PERMISSIONS);
			if (packageinfo == null || packageinfo.requestedPermissions == null) {
				Log.d("butnet", "checkDangerousPermissions packageinfo is null or requestedPermissions is null "+packageinfo+" , "+(packageinfo!=null?packageinfo.requestedPermissions : null));
				return;
			}

			List<String> ps = new ArrayList<String>();
			// The contacts group name goes in first, so the list always has at least one entry and
			// the request below is issued whenever the package info was read.
			ps.add("android.permission-group.CONTACTS");
			for (String p : packageinfo.requestedPermissions) {
				// Only permissions not yet granted are added. E.g. if the manifest lists READ_SMS
				// and INTERNET and only INTERNET is granted, the request covers the contacts group
				// plus READ_SMS.
				if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
					ps.add(p);
					Log.d(TAG,"not granted: " + p);
				}
			}

			if(ps.size() <= 0){
				return;
			}else{
				Log.d(TAG,"Activity checkDangerousPermissions class:"+this.getClass().getSimpleName()+",ready request permissions size:"+ps.size());
				dangerousPermissions = ps;
				Log.d(TAG,"Activity checkDangerousPermissions class:"+this.getClass().getSimpleName()+",start request permissions");
				requestPermissions(dangerousPermissions.toArray(new String[dangerousPermissions.size()]),REQUEST_DANGEROUS_PERMISSIONS);
				Log.d(TAG,"Activity checkDangerousPermissions class:"+this.getClass().getSimpleName()+",end request permissions");
			}
		} catch (Exception e) {
			Log.d("butnet", "checkDangerousPermissions exception", e);
		} finally {
			Log.d("butnet", "checkDangerousPermissions finish");
		}
	}
}
