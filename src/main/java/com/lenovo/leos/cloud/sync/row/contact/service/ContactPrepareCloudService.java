/*
 * Asks the contact server what a restore would change and turns the answer into either a count or
 * lists grouped by operation. getContactPOResponse is the shared path. It reads the saved server
 * version, fetching it from "v4/version.action" and saving it if none is stored. It then queries
 * "v4/querychange.action" over SSL with that version, parses the reply, and stores the reply's
 * count under "PREPARE_OPERATE_RESTORE" in the statistics store. getPrepareLocalSize asks without
 * data and returns only the count, while getPrepareLocalMetadata asks with data and sorts each
 * reported contact into add, modify and delete lists.
 */
package com.lenovo.leos.cloud.sync.row.contact.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.PrepareOperationContact;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ContactPrepareOperationResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.Visitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ContactPrepareCloudService {
    
    public int getPrepareLocalSize(Context context) throws Exception {
        boolean isData = false;
        ContactPrepareOperationResponse traversePrepareContact = getContactPOResponse(context, isData);
        // The count is used only when the response result is 0; any other result returns zero,
        // although the statistic has already been written with the reported count.
        if (traversePrepareContact.getResult() != 0) {
            return 0;
        }
        return traversePrepareContact.getCount();
    }

    private ContactPrepareOperationResponse getContactPOResponse(Context context, boolean isData) throws Exception {
        // The query asks for everything from offset 0 in a single page, with the limit set just
        // below Integer.MAX_VALUE.
        int limit = Integer.MAX_VALUE - 1;
        Long vcLong = SettingTools.readLong(context, "contact_restore_server_version", -1L);
        // -1 is the default for a version that was never saved. A failed fetch also returns -1,
        // and saving that value makes the next call fetch again.
        if(vcLong == -1) {
            // 未保存过服务器版本时从服务器获取
            vcLong = doFetchServerVersion(context);
            SettingTools.saveLong(context, "contact_restore_server_version", vcLong);
        }
        String requestUrl = "v4/querychange.action?offset=0" +
                "&limit=" + limit + "&data=" + isData + "&vc=" + vcLong;
        HttpURIMaker revertUriMaker = Utility.getContactURIMaker(context,
                requestUrl);
        revertUriMaker.setSSL(true);
        String response = BaseNetWorker.doGet(context, revertUriMaker, false);
        ContactPrepareOperationResponse cpoResp = new ContactPrepareOperationResponse(response);
        int count = cpoResp.getCount();
        // The statistic is written on every query, whatever its result code.
        saveStatisticsInfo(count, context);
        return cpoResp;
    }

    protected Long doFetchServerVersion(Context context) {
        Long l;
        try{
            String requestUrl = "v4/version.action";
            HttpURIMaker uriMaker = Utility.getContactURIMaker(context, requestUrl);
            uriMaker.setSSL(true);
            String respString = BaseNetWorker.doGet(context, uriMaker, false);
            // optLong yields 0 when "version" is missing, while any network or parse failure
            // yields -1 through the catch.
            l = new JSONObject(respString).optLong("version");
        }catch(Exception e){
            e.printStackTrace();
            l = -1l;
        }
        return l;
    }
    
    private void saveStatisticsInfo(int count, Context context) {
        StatisticsInfoDataSource.getInstance(context).getStatisticsData().put("PREPARE_OPERATE_RESTORE", count + "");
    }
    
    public Map<String, List<PrepareOperationContact>> getPrepareLocalMetadata(final Context context) throws Exception {
        final Map<String, List<PrepareOperationContact>> allData = new HashMap<String, List<PrepareOperationContact>>();
        final List<PrepareOperationContact> addList = new ArrayList<PrepareOperationContact>();
        final List<PrepareOperationContact> updateList = new ArrayList<PrepareOperationContact>();
        final List<PrepareOperationContact> delList = new ArrayList<PrepareOperationContact>();
        
        boolean isData = true;
        ContactPrepareOperationResponse traversePrepareContact = getContactPOResponse(context, isData);
        traversePrepareContact.traversePrepareContact(new Visitor() {
            @Override
            public boolean onVisit(Bundle bundle) {
                String name = bundle.getString("name");
                int op = bundle.getInt("op");
                int delete = bundle.getInt("delete");
                String phone = bundle.getString("phone");
                String email = bundle.getString("email");
                PrepareOperationContact operationContact = new PrepareOperationContact();
                operationContact.display_name = name;
                // A missing or empty name falls back to a localized no-name string, and an empty
                // phone falls back to the email, so the phone slot shows the email for contacts
                // without a number.
                if(TextUtils.isEmpty(operationContact.display_name)){
                    String noName = context.getString(R.string.contact_po_no_name);
                    operationContact.display_name = noName;
                }
                operationContact.phoneNum = phone;
                if(TextUtils.isEmpty(operationContact.phoneNum)){
                    operationContact.phoneNum = email;
                }
                // A non-zero delete flag files the contact as a deletion whatever its op.
                // Otherwise op 1 means add, 2 means modify and 3 means delete, and any other op is
                // dropped; for example, op 2 with delete 1 lands in delList.
                if(delete==0){
                    switch(op){
                    case 1:
                        addList.add(operationContact);
                        break;
                    case 2:
                        updateList.add(operationContact);
                        break;
                    case 3:
                        delList.add(operationContact);
                        break;
                        }
                }else{
                    delList.add(operationContact);
                }
                // Always returning true makes the traversal visit every entry.
                return true;
            }
        });
        // The keys match those the backup and restore services use, so callers read either kind of
        // map the same way.
        allData.put("ptadd", addList);
        allData.put("ptmodif", updateList);
        allData.put("ptdelete", delList);
        return allData;
    }    
}
