/*
 * Binds checkable setting rows, found by id under a parent view, to boolean preferences through
 * three parallel arrays indexed together. init stores the given defaults and shows them. read
 * loads stored values, or false when none are stored, into both the rows and the values array.
 * write copies the rows' checked states back to storage and to the array. A null key hides its
 * row.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.view.View;

import com.lenovo.leos.cloud.sync.common.view.v4.SettingItemBase;

/**
 *         老的自动同步设置的辅助类，完成一些初始化
 */
public class AutoSyncSettingHelper {

    private View parent;
    /**
     * ids, keys and values must be the same length, since keys and values are read at each id's
     * index.
     */
    private int[]  ids;
    private String[] keys;
    private boolean[] values;
    /**
     * Keeps click listeners from being attached more than once when both init and read are called.
     */
    private volatile boolean setted;
    
    public AutoSyncSettingHelper(View parent ,int[] ids, String[] keys, boolean[] values){
        this.parent = parent;
        this.ids = ids ;
        this.keys = keys;
        this.values = values;
    }
    
    private void initListenner() {
        if(!setted) {
            setted = true;
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every bound row shares this one listener, so a click on any row just toggles
                    // that row.
                    SettingItemBase item  = (SettingItemBase)v;
                    item.toggle();
                }
            };
            
            for(int i=0; i< ids.length; i++) {
                int id = ids[i];
                SettingItemBase item = (SettingItemBase)parent.findViewById(id);
                // Ids with no matching view are skipped, here and in every other loop.
                if(item!=null) {
                    item.setOnClickListener(onClickListener);
                }
            }
        }
    }
    
    public void init() {
        initListenner();
        Context context = parent.getContext();
        for(int i=0; i< ids.length; i++) {
            int id = ids[i];
            SettingItemBase item = (SettingItemBase)parent.findViewById(id);
            if(item!=null) {
                if(keys[i] == null) {
                    item.setVisibility(View.GONE);
                } else {
                    SettingTools.saveBoolean(context, keys[i], values[i]);
                    item.setChecked(values[i]);
                }
            }
        }
    }
    
    public void read() {
        initListenner();
        Context context = parent.getContext();
        for(int i=0; i< ids.length; i++) {
            int id = ids[i];
            SettingItemBase item = (SettingItemBase)parent.findViewById(id);
            if(item!=null) {
                if(keys[i] == null) {
                    item.setVisibility(View.GONE);
                }else {
                    values[i] = SettingTools.readBoolean(context, keys[i], false);
                    item.setChecked(values[i]);
                }
            }
        }
    }
    
    /**
     * Does not attach listeners, and rows with a null key are left out of storage.
     */
    public void write() {
        Context context = parent.getContext();
        for(int i=0; i< ids.length; i++) {
            int id = ids[i];
            SettingItemBase item = (SettingItemBase)parent.findViewById(id);
            if(item!=null && keys[i]!=null) {
                values[i] = item.isChecked();
                SettingTools.saveBoolean(context, keys[i], values[i]);
            }
        }
    }

}
