/*
 * Reads connectivity from ConnectivityManager and sorts the active network two ways: a fast/slow
 * boolean from isConnectionFast, and a WIFI, NW3G or NW2G value from
 * isConnectionFastByNetworkStrategy, both using the same subtype table. checkNetwork uses the
 * boolean to run a callback at once, or only after the user agrees in a WifiDialog.
 * isConnectionByNetworkStrategy compares the active network's tier against a required minimum.
 * opentNetworkSettingActivity opens system settings under NETWORK_SETTING_CODE so the calling
 * Activity can see it return.
 */
package com.lenovo.leos.cloud.sync.row.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.entity.NetworkStrategyEnum;
import com.lenovo.leos.cloud.sync.row.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.row.common.view.WifiDialog;

public abstract class Networks {
	/**
	 * Request code passed to startActivityForResult when opening settings, for matching the result
	 * in onActivityResult.
	 */
	public static final int NETWORK_SETTING_CODE = 99;
	@Deprecated
	public static boolean isConnected(Context context) {
		return true;
	}

    /**
     * networkType is a ConnectivityManager type such as TYPE_WIFI; the result is false when no
     * network is active.
     */
    public static boolean isConnectionType(Context context, int networkType) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getType() == networkType;
    }
    
    /**
     * Scans every network, not only the active one, so it is true whenever a network named "WIFI"
     * is connected, even if another network carries the traffic.
     */
    public static boolean isWIFI(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfoList = cm.getAllNetworkInfo();
        if(networkInfoList != null){
        	for (int i = 0; i < networkInfoList.length; i++) {
        		if ("WIFI".equals(networkInfoList[i].getTypeName()) && networkInfoList[i].isConnected()) {
    				return true;
    			}
        	}
        	
        }
        return false;
    }
    
    /**
     * True only for a connected active network that isConnectionFast rejects, so no connection
     * gives false. For example, mobile EDGE is slow and counts as 2G, and so does any type other
     * than WiFi or mobile, such as Ethernet.
     */
    public static boolean is2GNetWork(Context context){
    	boolean is2G = false;
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {

            ConnectivityManager conMag = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = conMag.getActiveNetworkInfo();
            if ((net != null) && net.getState() == NetworkInfo.State.CONNECTED) {
            	int type = net.getType();
            	int subtype = net.getSubtype();
            	/**
            	 * 2G 网络
            	 */
            	if(!isConnectionFast(type, subtype)){
            		is2G = true;
            	}
            }
        }
    	return is2G;
    }
    
    /**
     * 是否是快速网络（非2G网络）
     * @param type
     * @param subType
     * @return
     */
    public static boolean isConnectionFast(int type, int subType){
        // WiFi is always fast, mobile depends on the radio subtype and any other type is slow;
        // subtypes not listed, such as NETWORK_TYPE_UNKNOWN, fall to the default and count as
        // slow.
        if(type == ConnectivityManager.TYPE_WIFI){
            return true;
        }else if(type == ConnectivityManager.TYPE_MOBILE){
            switch(subType){
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false; // ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false; // ~ 14-64 kbps
            case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false; // ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true; // ~ 400-1000 kbps
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true; // ~ 600-1400 kbps
            case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false; // ~ 100 kbps
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true; // ~ 2-14 Mbps
            case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true; // ~ 700-1700 kbps
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true; // ~ 1-23 Mbps
            case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true;
            // Newer radios, from EVDO rev. B through NR, share the fast result.
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                    return true;
            default:
                    return false;
            }
        }else{
            return false;
        }
    }
    
    public static String getNetworkName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // Type name of the active network, or "NOTHING" when there is none.
        return net != null ? net.getTypeName() : "NOTHING";
    }
    
    public static void checkNetwork(final Context context,final NetworkCallback callback){
		// With a connection, is2GNetWork picks between asking the user first and running the
		// callback right away.
		boolean isConn = isConnected(context);
		if(!isConn){
	 		Dialogs.createNetworkTipsDialog(context).show();
	 	}else if(is2GNetWork(context)){
		 	WifiDialog wifiDialog = new WifiDialog(context);
		 	wifiDialog.setTitle(R.string.dialog_coutesy_reminder);
		 	wifiDialog.setMessage(R.string.dialog_wifi_message);
			// On a slow network the callback runs only if the user chooses to go on in the dialog.
			wifiDialog.setOnGoingListener(new WifiDialog.OnGoingListener() {

				@Override
				public void onGoing() {
					executeCallback(callback);
				}
			});
			wifiDialog.show();
	 	}else if(isConn){
			executeCallback(callback);
		}
	}
	
	private static void executeCallback(final NetworkCallback callback){
		// A null callback is skipped, so the method can be called for its dialogs alone.
		if(callback != null){
			callback.onGoing();
		}
	}
	
	public static void opentNetworkSettingActivity(Context context){
		// Only an Activity can receive a result, so other contexts open nothing.
		if(context instanceof Activity){
		    // From ICE_CREAM_SANDWICH on, general settings with the launcher category are tried
		    // first, and the plain settings action is the fallback if starting that throws; older
		    // versions open wireless settings.
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){ 
		        try {
		            Intent intent = new Intent("android.settings.SETTINGS");
		            intent.addCategory(Intent.CATEGORY_LAUNCHER);
		            ((Activity)context).startActivityForResult(intent, NETWORK_SETTING_CODE);
                } catch (Exception e) {
					((Activity)context).startActivityForResult(new Intent(
							"android.settings.SETTINGS"), NETWORK_SETTING_CODE);
                }
            } else{
            	((Activity)context).startActivityForResult(new Intent(
						"android.settings.WIRELESS_SETTINGS"), NETWORK_SETTING_CODE);
            }
		}
	}
	
	/**
	 * Treats strategy as the minimum tier the caller needs, ordered NW2G < NW3G < WIFI: NW2G
	 * accepts any connected network, NW3G needs NW3G or WIFI, and WIFI or null needs WIFI. For
	 * example, with strategy NW3G, LTE maps to NW3G and passes, while EDGE maps to NW2G and fails.
	 */
	public static boolean isConnectionByNetworkStrategy(Context context, NetworkStrategyEnum strategy) {
		boolean res = false;
		NetworkStrategyEnum networkStrategy = getNetworkStrategy(context);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNet = cm != null ? cm.getActiveNetworkInfo() : null;
		// Checked first because getNetworkStrategy reports WIFI when nothing is connected.
		if(activeNet == null || activeNet.getState() != NetworkInfo.State.CONNECTED){
			res = false;
		}else if(strategy != null && (strategy == NetworkStrategyEnum.NW2G)){
			if(networkStrategy == NetworkStrategyEnum.NW2G || networkStrategy == NetworkStrategyEnum.NW3G || networkStrategy == NetworkStrategyEnum.WIFI){
				res = true;
			}
		}else if(strategy != null && strategy == NetworkStrategyEnum.NW3G){
			if(networkStrategy == NetworkStrategyEnum.NW3G || networkStrategy == NetworkStrategyEnum.WIFI){
				res = true;
			}
			
		}else{
			if(networkStrategy == NetworkStrategyEnum.WIFI){
				res = true;
			}
		}
		Log.d("butnet", "isConnectionByNetworkStrategy "+res);
		return res;
	}
	
	public static NetworkStrategyEnum getNetworkStrategy(Context context) {
		// Starts as WIFI and stays so when no network is connected, so callers must check the
		// connection themselves, as isConnectionByNetworkStrategy does.
		NetworkStrategyEnum netStrategy = NetworkStrategyEnum.WIFI;
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {

            ConnectivityManager conMag = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = conMag.getActiveNetworkInfo();
            if ((net != null) && net.getState() == NetworkInfo.State.CONNECTED) {
            	int type = net.getType();
            	int subtype = net.getSubtype();
            	netStrategy = isConnectionFastByNetworkStrategy(type, subtype);
            }
        }
        Log.d("butnet", "getNetworkStrategy "+netStrategy);
    	return netStrategy;
    }

	/**
	 * Uses the same table as isConnectionFast: each subtype it calls fast maps to NW3G, each slow
	 * or unknown one to NW2G, and the WiFi type to WIFI; any other type is NW2G.
	 */
	public static NetworkStrategyEnum isConnectionFastByNetworkStrategy(int type, int subType){
    	NetworkStrategyEnum netStrategy = NetworkStrategyEnum.NW2G;
		if(type == ConnectivityManager.TYPE_WIFI){
			netStrategy = NetworkStrategyEnum.WIFI;
		}else if(type == ConnectivityManager.TYPE_MOBILE){
			switch(subType){
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				netStrategy = NetworkStrategyEnum.NW2G; // ~ 50-100 kbps
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				netStrategy = NetworkStrategyEnum.NW2G; // ~ 14-64 kbps
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				netStrategy = NetworkStrategyEnum.NW2G; // ~ 50-100 kbps
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				netStrategy = NetworkStrategyEnum.NW3G; // ~ 400-1000 kbps
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				netStrategy = NetworkStrategyEnum.NW3G; // ~ 600-1400 kbps
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				netStrategy = NetworkStrategyEnum.NW2G; // ~ 100 kbps
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				netStrategy = NetworkStrategyEnum.NW3G; // ~ 2-14 Mbps
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				netStrategy = NetworkStrategyEnum.NW3G; // ~ 700-1700 kbps
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				netStrategy = NetworkStrategyEnum.NW3G; // ~ 1-23 Mbps
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				netStrategy = NetworkStrategyEnum.NW3G;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_NR:
				netStrategy = NetworkStrategyEnum.NW3G;
				break;
			default:
				netStrategy = NetworkStrategyEnum.NW2G; 
				break;
			}
		}else{
			netStrategy = NetworkStrategyEnum.NW2G; 
		}
    	return netStrategy;
    }
	
    
	/**
	 * Implemented by callers of checkNetwork; onGoing runs once the network check lets the work go
	 * ahead.
	 */
	public static interface NetworkCallback{
		public void onGoing();
	}
}
