package com.lenovo.leos.cloud.sync.row.common.auto.configure.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoTaskService extends ConfigBaseService {

    private Context context;
    private AutoTaskService(Context context) {
        this.context = context;
    }

    @Override
    public void resolveJson(JSONObject json) {
        // A null reply keeps the settings stored earlier.
        if(json==null){
            return ;
        }
        //删除以前的配置信息
        clearSetting();
        int result = json.optInt("result");
        if (result == 0) {
            JSONArray autoConfig = json.optJSONArray("auto_config");
            if(autoConfig!=null && autoConfig.length()>0) {
                for (int i=0;i< autoConfig.length();i++){
                    JSONObject obj = autoConfig.optJSONObject(i);
                    String mod = obj.optString("module");
                    // Defaults when a field is absent: enabled, interval 0, network strategy 0.
                    // getEnum reads strategy 0 as WIFI.
                    boolean enable = obj.optBoolean("enable", true);
                    int internal = obj.optInt("interval", 0);
                    Integer networkStrategyInt = obj.optInt("network_strategy");

                    // Module names match case-insensitively; unknown modules are skipped.
                    if ("contact".equalsIgnoreCase(mod)) {

                        SettingTools.saveBoolean(context, "CONTACT_IS_AUTO_SYNC_SERVER_CONFIG", enable);
                        SettingTools.saveInt(context, "CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG", internal);
                        SettingTools.saveInt(context, "CONTACT_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", networkStrategyInt);

                    }else if ("sms".equalsIgnoreCase(mod)) {

                        SettingTools.saveBoolean(context, "SMS_IS_AUTO_SYNC_SERVER_CONFIG", enable);
                        SettingTools.saveInt(context, "SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG", internal);
                        SettingTools.saveInt(context, "SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", networkStrategyInt);

                    }else if ("callhistory".equalsIgnoreCase(mod)) {

                        SettingTools.saveBoolean(context, "CALLLOG_IS_AUTO_SYNC_SERVER_CONFIG", enable);
                        SettingTools.saveInt(context, "CALLLOG_AUTO_SYNC_INTERNAL_SERVER_CONFIG", internal);
                        SettingTools.saveInt(context, "CALLLOG_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", networkStrategyInt);

                    }
                }
            }
        } else if (result == 1) {

        }
    }

    private void clearSetting() {
        SettingTools.remove(context, "CONTACT_IS_AUTO_SYNC_SERVER_CONFIG");
        SettingTools.remove(context, "CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
        SettingTools.remove(context, "CONTACT_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");

        SettingTools.remove(context, "SMS_IS_AUTO_SYNC_SERVER_CONFIG");
        SettingTools.remove(context, "SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
        SettingTools.remove(context, "SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");

        SettingTools.remove(context, "CALLLOG_IS_AUTO_SYNC_SERVER_CONFIG");
        SettingTools.remove(context, "CALLLOG_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
        SettingTools.remove(context, "CALLLOG_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");
    }

    private static volatile ConfigBaseService selfTaskService;
    public static ConfigBaseService getInstance(Context context) {
        if (selfTaskService == null) {
            synchronized (SplashPhotoService.class) {
                if (selfTaskService == null) {
                    selfTaskService = new AutoTaskService(context);
                }
            }
        }
        return selfTaskService;
    }
}
