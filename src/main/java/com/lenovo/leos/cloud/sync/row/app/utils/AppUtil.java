/*
 * Reports how many apps are installed locally and how many are backed up in the cloud, both as
 * strings. The cloud query first obtains a service ticket and only then asks the backup service;
 * queryCloudAppNumber wraps it in a Runnable and passes the string, or null, to a callback.
 */
package com.lenovo.leos.cloud.sync.row.app.utils;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.app.AppBackupService;
import com.lenovo.leos.cloud.sync.row.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.common.util.WeakRunUtil;

public abstract class AppUtil {
	
	public static interface OnCallback{
		public void onGetData(Object data);
	}
	
    /**
     * Returns the count as text, or an empty string if counting throws.
     */
    public static String doQueryLocalAppNumber(Context context) {
        String result="";
        try{
            result = ""+Devices.getLocalAppCount(context, false);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
       
    }
    
    /**
     * The callback receives null whenever the cloud count cannot be read.
     */
    public static synchronized void queryCloudAppNumber(final Context context,final OnCallback callback){
    	WeakRunUtil.execute(new Runnable() {
			@Override
			public void run() {
				String number = doQueryCloudAppNumber(context);
				callback.onGetData(number);
			}
		});
    }
    
    /**
     * Returns null without asking the backup service when no ticket is returned, and also on a
     * nonzero server result or any exception.
     */
    public static String doQueryCloudAppNumber(Context context){
        try{
            String lpsust = getAppUserTicket(context,false);
            if(lpsust!=null){
                AppBackupService service = AppBackupService.getInstance(context);
                HttpResult httpResult = service.getCloudBackupCount();
                if(httpResult!=null&&httpResult.getResult()==0){
                    return String.valueOf(httpResult.getCount());
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static String getAppUserTicket(Context context,boolean queryServer){
        return Utility.getServiceTicket(context, "contact.cloud.lps.lenovo.com", queryServer);
    }
}
