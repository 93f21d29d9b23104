/*
 * Base for the SD-card app tasks. It keeps the selected app list and the start time, maps status
 * codes to display text, turns status changes into coarse progress, and sends an analytics event
 * at the end. Subclasses set startTime before calling reaperRecord, which reports the elapsed
 * milliseconds.
 */
package com.lenovo.leos.cloud.sync.row.app.task;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

import java.util.List;

public abstract class AppTaskAdapter extends TaskAdapter {

    public static final int STATUS_ONGOING_BACKUP_DOING = 1005;
    public static final String MODE_NAME = "APP-";
    public static final String DFT_EXPORT_FORMAT = ".zip";
    private static final String TAG = "AppSDcardTask";
    
    protected long startTime;
    protected List<AppInfo> appInfos;
    
    public AppTaskAdapter(Context context,List<AppInfo> appDetailList) {
        super(context);
        this.appInfos = appDetailList;
    }
    
    @Override
    public String getStatusDiscription(int status){
        Resources res = context.getResources();
        String msg = "";
        // Statuses 1 and STATUS_ONGOING_BACKUP_DOING share one string; any other status yields an
        // empty message.
        switch(status){
            case 1:
                msg = res.getString(R.string.progress_sms_backup_doing);
                break;
            
            case STATUS_ONGOING_BACKUP_DOING:
                msg = res.getString(R.string.progress_sms_backup_doing); 
                break;
        }
        return msg;
    }
    
    protected void setProgressStatus(int newStatus) {
        Log.d(TAG, "change progress status : "+newStatus);
        // Runs against the status being left. For example, going from 1 to 10000 emits progress 0,
        // and then the check below emits 100.
        notifySubProgress(1.0F);
        progressStatus = newStatus;
        if(newStatus == 10000){
            notifySubProgress(1.0F);
        }
    }
    
    protected void notifySubProgress(float progress){
        // Only statuses 1 and 10000 emit progress; all other statuses are silent.
        switch(progressStatus){
            case 1:
                notifyProgress(0);
                break;
            case 10000:
                notifyProgress(100);
                break;
        }
    }
    
    protected void reaperRecord(String appActionOpt){
        String userName = Utility.getUserName(context);
        ReaperUtil.setParam(1, "userName", userName);
        // appInfos must be non-null here. The event carries result as text and the duration cast
        // to int.
        ReaperUtil.setParam(2, "appNum", String.valueOf(appInfos.size()));
        ReaperUtil.trackEvent("PCMSDcardApp", appActionOpt, String.valueOf(result), 
                (int) (System.currentTimeMillis() - startTime));
    }

}
