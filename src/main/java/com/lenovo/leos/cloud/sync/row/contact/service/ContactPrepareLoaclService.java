/*
 * Counts and lists pending local contact changes through ContactMetadataManagerImpl.
 * getPrepareLocalSize sums the sizes of the "ptadd", "ptmodif" and "ptdelete" id lists from
 * checkPrepareLocal, counting a missing key as zero. getPrepareLocalMetadata turns those ids into
 * contact entries through getPrepareMetadata, and getPrepareLocalMetadataSize sums those entries
 * instead.
 */
package com.lenovo.leos.cloud.sync.row.contact.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.PrepareOperationContact;

import java.util.List;
import java.util.Map;

public class ContactPrepareLoaclService {

    private ContactMetadataManagerImpl manager = new ContactMetadataManagerImpl();

    public int getPrepareLocalSize(Context c) {
        int allCount =0;
        Map<String, List<Integer>> allData = manager.checkPrepareLocal(c);
        List<Integer> addList = allData.get("ptadd");
        List<Integer> updateList = allData.get("ptmodif");
        List<Integer> delList = allData.get("ptdelete");
        if(addList != null){
            allCount = allCount + addList.size();
        }
        if(updateList != null){
            allCount = allCount + updateList.size();
        }
        if(delList != null){
            allCount = allCount + delList.size();
        }
        return allCount;
    }

    /**
     * Counts the built entries rather than the raw ids, so the result matches what
     * getPrepareLocalMetadata returns; 3 adds and 2 deletes give 5.
     */
    public int getPrepareLocalMetadataSize(Context c) throws Exception {
        int allCount =0;
        Map<String, List<PrepareOperationContact>> allData = getPrepareLocalMetadata(c);
        List<PrepareOperationContact> addList = allData.get("ptadd");
        List<PrepareOperationContact> updateList = allData.get("ptmodif");
        List<PrepareOperationContact> delList = allData.get("ptdelete");
        if(addList != null){
            allCount = allCount + addList.size();
        }
        if(updateList != null){
            allCount = allCount + updateList.size();
        }
        if(delList != null){
            allCount = allCount + delList.size();
        }
        return allCount;
    }

    public  Map<String, List<PrepareOperationContact>> getPrepareLocalMetadata(Context c) throws Exception {
        Map<String, List<Integer>> allData = manager.checkPrepareLocal(c);
        return manager.getPrepareMetadata(c,allData);
    }
}
