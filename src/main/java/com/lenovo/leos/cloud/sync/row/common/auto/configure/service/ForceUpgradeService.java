package com.lenovo.leos.cloud.sync.row.common.auto.configure.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.entity.NetworkStrategyEnum;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.common.util.VersionUpdateUtil;

import org.json.JSONObject;

public class ForceUpgradeService extends ConfigBaseService {

    private Context context;

    public ForceUpgradeService(Context context) {
        this.context = context;
    }

    @Override
    public boolean checkAndstart() {
        boolean result =false;
        // -1 means no pending upgrade strategy is stored.
        int networkStrategyInt = SettingTools.readInt(context, "AUTO_FORCE_UPGRADE_NETWORK_STRATEGY", -1);
        boolean successed = SettingTools.readBoolean(context, "AUTO_FORCE_UPDATE_RESULT", false);
        // Runs only when an upgrade is pending and no success has been recorded.
        if(!successed && networkStrategyInt!=-1) {
            NetworkStrategyEnum networkStrategy = NetworkStrategyEnum.getEnum(networkStrategyInt);
            if(Networks.isConnectionByNetworkStrategy(context,networkStrategy)){
               // Skipped while the UI is running; returns true only when the work is actually
               // posted.
               if(!AppInitWork.getInstance(context).isUiRuning()){
                   // Raised here and lowered by the posted runnable on the UI thread, keeping the
                   // background task count balanced.
                   ApplicationUtil.increaseBackgroundTask();
                   ThreadUtil.runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           VersionUpdateUtil.autoForceUpdate(context);
                           ApplicationUtil.decreaseBackgroundTask(context);
                       }
                   });
                   result=true;
               }else {
                   result=false;
               }
            }else {
                result=false;
            }

        }
        return result;

    }

    @Override
    public void resolveJson(JSONObject json) {
        // Clearing also removes the stored success flag, so each new reply resets upgrade state.
        clearSetting();
        int result = json.optInt("result");
        if (result == 0) {
            JSONObject obj = json.optJSONObject("force_update");
            if(obj!=null){
                boolean update = obj.optBoolean("update");
                // The strategy is stored only when "update" is true; otherwise checkAndstart finds
                // -1 and does nothing.
                if(update) {
                    Integer networkStrategyInt = obj.optInt("network_strategy");
                    SettingTools.saveInt(context, "AUTO_FORCE_UPGRADE_NETWORK_STRATEGY", networkStrategyInt);
                }
            }
        }
    }

    private void clearSetting() {
        SettingTools.remove(context, "AUTO_FORCE_UPGRADE_NETWORK_STRATEGY");
        SettingTools.remove(context, "AUTO_FORCE_UPDATE_RESULT");
    }

    private static volatile ConfigBaseService selfTaskService;
    public static ConfigBaseService getInstance(Context context) {
        if (selfTaskService == null) {
            synchronized (SplashPhotoService.class) {
                if (selfTaskService == null) {
                    selfTaskService = new ForceUpgradeService(context);
                }
            }
        }
        return selfTaskService;
    }
}
