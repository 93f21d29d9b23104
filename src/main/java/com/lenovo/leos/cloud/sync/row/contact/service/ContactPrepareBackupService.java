/*
 * Collects the changes a contact backup would make as lists of contacts to add, delete and modify,
 * and reports them once. buildPrepareContactBackup clears the lists and starts the network
 * manager's backup check with taskListener. Each onProgress call appends the reported contacts to
 * the matching list, and onFinish records the total in the statistics store under
 * "PREPARE_OPERATE_BACKUP" and hands the lists to the registered listener. getInstance shares one
 * instance across the process, and isRunning keeps a second check from starting until onFinish
 * clears it.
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

public class ContactPrepareBackupService {
    
    private List<PrepareOperationContact> addList = new ArrayList<PrepareOperationContact>();
    private List<PrepareOperationContact> delList = new ArrayList<PrepareOperationContact>();
    private List<PrepareOperationContact> modifList = new ArrayList<PrepareOperationContact>();
    /**
     * Created once through double-checked locking; volatile so that a thread reading it sees the
     * fully constructed instance.
     */
    private static volatile ContactPrepareBackupService self = null;
    
    /**
     * The Context from the first getInstance call is kept for the life of the instance; contexts
     * passed to later calls are ignored.
     */
    private Context context;
    private PrepareOperationListener listener;
    
    private ProgressListener taskListener=new ProgressListener(){
        
        @Override
        public void onTransferProgress(int totalCount, int[] toolCount, Bundle result) {

        }
        @Override
        public void onProgress(int totalCount, int[] toolCount, Bundle result) {
            // One progress Bundle may carry any mix of "ptadd", "ptdelete" and "ptmodif"; each
            // entry present is appended to its own list.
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
            String stateType = "PREPARE_OPERATE_BACKUP";
            int code = result.getInt("result");
            Map<String, List<PrepareOperationContact>> resultMap = null;
            StatisticsInfoDataSource stateInfo = StatisticsInfoDataSource.getInstance(context);
            // On code 0 the listener gets the three lists, and the statistic is their combined
            // size: 2 adds, 1 delete and 4 changes store "7". Any other code stores an empty
            // string and passes a null map.
            if (code == 0) {
                resultMap = buildResultMap();
                String number = String.valueOf(addList.size() + delList.size() + modifList.size());
                stateInfo.getStatisticsData().put(stateType, number);
            }else{
                stateInfo.getStatisticsData().put(stateType, "");
            }
            if(listener !=null){
                listener.onFinish(code, resultMap);
            }
            // Clearing the flag here is what lets the next buildPrepareContactBackup call start a
            // new check.
            isRunning = false;
        }

        private Map<String, List<PrepareOperationContact>> buildResultMap() {
            Map<String, List<PrepareOperationContact>> resultMap = new HashMap<String, List<PrepareOperationContact>>();
            // The map holds the live lists, so the next run's clear() also empties what an earlier
            // listener received.
            resultMap.put("ptadd", addList);
            resultMap.put("ptdelete", delList);
            resultMap.put("ptmodif", modifList);
            return resultMap;
        }};

        boolean isRunning = false;

    public static ContactPrepareBackupService getInstance(Context c){
        if (self == null) {
            synchronized (ContactPrepareBackupService.class) {
                if (self == null){
                    self = new ContactPrepareBackupService(c);
                }
            }
        }
        return self;
    }
    
    private ContactPrepareBackupService(Context c){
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

    public void buildPrepareContactBackup(PrepareOperationListener listener) {

            // The listener is replaced even while a check is running, so the newest caller
            // receives the result of the run already in progress.
            this.listener = listener;
        if(!isRunning){
            clear();
            ContactManager contactManager = NetContactManagerImpl.getInstance();
            contactManager.checkPrepareBackupData(context, taskListener);
            isRunning = true;
            }
        }
}
