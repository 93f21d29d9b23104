/*
 * Gathers the contacts a restore from the server would add, delete or modify, then reports them
 * once. buildPrepareContactRestore empties the three lists and starts the network manager's
 * restore check, passing taskListener. Each onProgress call files the contacts it carries, and
 * onFinish writes the combined count under "PREPARE_OPERATE_RESTORE" in the statistics store
 * before calling the registered listener. getInstance keeps one shared instance, and isRunning
 * stops a new check from starting while one is in flight.
 */
package com.lenovo.leos.cloud.sync.row.contact.service;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.contact.manager.ContactManager;
import com.lenovo.leos.cloud.sync.row.contact.manager.impl.NetContactManagerImpl;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.PrepareOperationContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactPrepareRestoreService {
    
    private List<PrepareOperationContact> addList = new ArrayList<PrepareOperationContact>();
    private List<PrepareOperationContact> delList = new ArrayList<PrepareOperationContact>();
    private List<PrepareOperationContact> modifList = new ArrayList<PrepareOperationContact>();
    /**
     * Built lazily under a class lock and published through a volatile field, so only one instance
     * is ever created.
     */
    private static volatile ContactPrepareRestoreService self = null;
    
    /**
     * Only the first caller's Context is stored; every later getInstance call returns the instance
     * holding it.
     */
    private Context context;
    private PrepareOperationListener listener;
    
    private ProgressListener taskListener=new ProgressListener(){
        
        @Override
        public void onTransferProgress(int totalCount, int[] toolCount, Bundle result) {

        }
        @Override
        public void onProgress(int totalCount, int[] toolCount, Bundle result) {
            // Each progress Bundle is checked for all three keys, so a single callback can add to
            // more than one list.
            PrepareOperationContact contactAdd = (PrepareOperationContact)result.getSerializable("ptadd");
            if(contactAdd != null){
                addList.add(contactAdd);
            }
            PrepareOperationContact contactDel = (PrepareOperationContact)result.getSerializable("ptdelete");
            if(contactDel != null){
                delList.add(contactDel);
            }
            PrepareOperationContact contactModif = (PrepareOperationContact)result.getSerializable("ptmodif");
            if(contactModif != null){
                modifList.add(contactModif);
            }
        }
        
        @Override
        public synchronized void onFinish(Bundle result) {
            String stateType = "PREPARE_OPERATE_RESTORE";
            int code = result.getInt("result");
            Map<String, List<PrepareOperationContact>> resultMap = null;
            StatisticsInfoDataSource stateInfo = StatisticsInfoDataSource.getInstance(context);
            // Success is code 0: the statistic becomes the sum of the three list sizes and the
            // listener gets the map. On failure the statistic is an empty string and the map
            // passed is null.
            if (code == 0) {
                resultMap = buildResultMap();
                String number = String.valueOf(addList.size() + delList.size() + modifList.size());
                stateInfo.getStatisticsData().put(stateType, number);
            }else{
                stateInfo.getStatisticsData().put(stateType, "");
            }
            if(listener != null){
                listener.onFinish(code, resultMap);
            }
            // Resetting the flag after notifying lets buildPrepareContactRestore launch a new
            // check afterwards.
            isRunning = false;
        }

        private Map<String, List<PrepareOperationContact>> buildResultMap() {
            Map<String, List<PrepareOperationContact>> resultMap = new HashMap<String, List<PrepareOperationContact>>();
            // The listener receives these same list objects, so the next run's clear() empties
            // them in place.
            resultMap.put("ptadd", addList);
            resultMap.put("ptdelete", delList);
            resultMap.put("ptmodif", modifList);
            return resultMap;
        }};

        boolean isRunning = false;

    public static ContactPrepareRestoreService getInstance(Context c){
        if (self == null) {
            synchronized (ContactPrepareRestoreService.class) {
                if (self == null){
                    self = new ContactPrepareRestoreService(c);
                }
            }
        }
        return self;
    }
    
    private ContactPrepareRestoreService(Context c){
        context = c;
    }

    private void clear(){
        addList.clear();
        delList.clear();
        modifList.clear();
    }
    
    public void setPrepareOperationListener(PrepareOperationListener listener) {
        this.listener = listener;
    }

    public void buildPrepareContactRestore(PrepareOperationListener listener) {

            // Set before the running check, so a call made mid-run redirects the pending result to
            // this listener without starting a second check.
            this.listener = listener;
        if(!isRunning){
            clear();
            ContactManager contactManager = NetContactManagerImpl.getInstance();
            contactManager.checkPrepareRestoreData(context, taskListener);
            isRunning = true;
            }
        }
}
