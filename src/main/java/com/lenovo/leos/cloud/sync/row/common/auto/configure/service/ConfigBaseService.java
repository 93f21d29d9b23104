package com.lenovo.leos.cloud.sync.row.common.auto.configure.service;

import org.json.JSONObject;

public abstract class ConfigBaseService {
    public abstract void resolveJson(JSONObject json);
    /**
     * Default for services that start nothing: reports false.
     */
    public boolean checkAndstart(){
        return false;
    }
}
