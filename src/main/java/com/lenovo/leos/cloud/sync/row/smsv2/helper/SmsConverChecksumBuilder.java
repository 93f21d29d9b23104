/*
 * Builds a checksum request for the SMS messages of the given conversations and deletes duplicate
 * copies found along the way. The request carries the device id and PID. A visitor then walks the
 * matching messages: the first message of each uid goes into the request, and any later message
 * visited right after one with the same uid is queued for deletion. Afterward the request's type
 * and phone list are filled in. isCacheSmsKey, set before building, switches from
 * conversation-based to address-based matching and also records each message's lock state in
 * cacheSmsKey2Locks.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.helper;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.util.ChecksumUtil;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;
import com.lenovo.leos.cloud.sync.row.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.sync.row.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2Impl;
import com.lenovo.leos.cloud.sync.row.smsv2.util.SmsVisitor;
import com.lenovo.leos.cloud.sync.row.smsv2.util.StepProgressListener;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmsConverChecksumBuilder implements ChecksumBuilder {
    private Context context;
    private SmsDaoV2 dao;
    private List<SmsConversation> smsConversation;
    private SmsServiceV2 serviceV2;
    private boolean isCacheSmsKey;
    /**
     * Must be set through the setter before building in cache mode, because putCacheSmsKey writes
     * into it.
     */
    private Map<String, Integer> cacheSmsKey2Locks;
    
    public SmsConverChecksumBuilder(Context context, List<SmsConversation> smsConversations){
        this.context = context;
        this.dao = new SmsDaoV2Impl(this.context);
        this.smsConversation = smsConversations;
        this.serviceV2 = new SmsServiceV2Impl(context);
    }
    
    @Override
    public ChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener) throws Exception {
        ChecksumRequest checksum = newChecksumRequest();
        batchQuerySms2Request(checksum, stepProgressListener);
        return checksum;
    }
    
    private ChecksumRequest newChecksumRequest() {
        String deviceId = LenovoIDApi.getDeviceId(context);
        String pid = Utility.getPID(context);
        ChecksumRequest checksum = new ChecksumRequest(deviceId, pid);
        return checksum;
    }

    private void batchQuerySms2Request(final ChecksumRequest checksum, final StepProgressListener stepProgressListener) {
        String conversWhere = buildWhereByBackupOrRestore();
        // The size is counted with the same where clause as the query, so progress is reported
        // against the true total.
        final int allTotal = serviceV2.getSmsSize(conversWhere);

        final List<Integer> delSmsList = new ArrayList<Integer>();
        final Set<String> phoneList = new HashSet<String>();
        SmsVisitor visitor = new SmsVisitor() {
            String lastSmsUid = "";
            
            @Override
            public boolean onVisit(Sms sms, int cur, int total, int offset) {
                String curSmsUid = sms.uid();
                
                boolean flag = true;
                // Only compares with the previously visited message, so duplicates are caught when
                // they come next to each other. For example, uids A, A, B add the first A and B to
                // the request and queue the second A's id for deletion.
                if(curSmsUid.equals(lastSmsUid)){
                    delSmsList.add(sms.id);
                }else{
                    checksum.addSms2Request(sms);
                    lastSmsUid = curSmsUid;
                    phoneList.add(SmsUtil.formatPhone(sms.address));
                    putCacheSmsKey(sms, curSmsUid);
                    // Progress is reported only for messages added to the request, as cur + offset
                    // out of allTotal, and the visitor returns the listener's answer; a duplicate
                    // returns true without reporting.
                    flag = stepProgressListener.onStepProgress(cur + offset, allTotal, null);
                }
                
                return flag;
            }

            private void putCacheSmsKey(Sms sms, String curSmsUid) {
                if(isCacheSmsKey){
                    String smsKey = ChecksumUtil.buildSmsKey(curSmsUid);
                    cacheSmsKey2Locks.put(smsKey, sms.locked);
                }
            }};
        serviceV2.batchQuerySmsForWhere(visitor, conversWhere, allTotal);
        
        // Deletion is queued through the DAO only after the whole walk, so rows are not removed
        // while the query is still visiting them.
        if(!delSmsList.isEmpty()){
            dao.deleteSmsList2Asyn(delSmsList);
        }
        
        buildPhonelist(checksum, phoneList);
    }

    private String buildWhereByBackupOrRestore() {
        String conversWhere;
        // Cache mode matches messages by the conversations' addresses; the default mode matches by
        // conversation.
        if(isCacheSmsKey){
            conversWhere = serviceV2.buildSmsAddressWhere(smsConversation);
        }else{
            conversWhere = serviceV2.buildSmsConversWhere(smsConversation);
        }
        return conversWhere;
    }
    
    private void buildPhonelist(ChecksumRequest requestBody, Set<String> phoneList) {
        // Cache mode lists every conversation address as given, not the formatted numbers
        // collected during the walk.
        if(isCacheSmsKey){
            requestBody.addType("phone");
            for (int i = 0; i < smsConversation.size(); i++) {
                SmsConversation conversation = smsConversation.get(i);
                requestBody.addPhotoList(conversation.getAddress());
            }
        }else if(phoneList.size() == 0){
            requestBody.addType("all");
        }else{
            requestBody.addType("phone");
            for(String phoneNum : phoneList){
                requestBody.addPhotoList(phoneNum);
            }
        }
    }

    public boolean isCacheSmsKey() {
        return isCacheSmsKey;
    }

    public void setCacheSmsKey(boolean isCacheSmsKey) {
        this.isCacheSmsKey = isCacheSmsKey;
    }

    public Map<String, Integer> getCacheSmsKey2Locks() {
        return cacheSmsKey2Locks;
    }

    public void setCacheSmsKey2Locks(Map<String, Integer> cacheSmsKey2Locks) {
        this.cacheSmsKey2Locks = cacheSmsKey2Locks;
    }

}
