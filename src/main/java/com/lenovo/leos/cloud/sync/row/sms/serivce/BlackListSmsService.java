/*
 * Sends blacklist changes and queries to the sync server over SSL and wraps each reply string in
 * an SmsBlackListResponse. add, update and delete each build one SmsBlackListRequest, fill its add
 * list, delete list or both, and hand it to blackup, which POSTs the request's string form to
 * pcs/v3/blacklist. query instead issues a GET to a separate path. The Context given at
 * construction is used both to build each URI and to send the request.
 */
package com.lenovo.leos.cloud.sync.row.sms.serivce;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsBlackListRequest;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsBlackListResponse;

import java.util.List;

import org.json.JSONException;

public class BlackListSmsService implements BlackListService {

    private Context context;

    public BlackListSmsService(Context context){
        this.context = context;
    }

    @Override
    public SmsBlackListResponse add(List<String> phoneNumList) throws Exception {
        SmsBlackListRequest requestBody = new SmsBlackListRequest();
        // just pass them to the server, let the server handler!
        requestBody.add(phoneNumList);
        
        return blackup(requestBody);
    }
    
    private SmsBlackListResponse blackup(SmsBlackListRequest requestBody) throws Exception,
            JSONException {
        String requestUrl = "pcs/v3/blacklist";
        
        HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, requestUrl);
        uriMaker.setSSL(true);
        // Network or server failures from doPost propagate to the caller unchanged, and there is
        // no retry here.
        String response = BaseNetWorker.doPost(context, uriMaker, requestBody.toString());

        return new SmsBlackListResponse(response);
    }
    
    @Override
    public SmsBlackListResponse update(List<String> oldPhone, List<String> newPhone)
            throws Exception {
        SmsBlackListRequest requestBody = new SmsBlackListRequest();
        // The replacement goes out as one request holding the new numbers as additions and the old
        // numbers as deletions.
        requestBody.add(newPhone);
        requestBody.del(oldPhone);

        return blackup(requestBody);
    }

    @Override
    public SmsBlackListResponse delete(List<String> phoneNumList) throws Exception {
        SmsBlackListRequest requestBody = new SmsBlackListRequest();
        requestBody.del(phoneNumList);
        
        return blackup(requestBody);
    }
    
    @Override
    public SmsBlackListResponse query() throws Exception {
        String requestUrl = "pcs/v3/queryblacklist/sms";

        HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, requestUrl);
        uriMaker.setSSL(true);
        // The query carries no body and reuses the same response type as the change requests.
        String response = BaseNetWorker.doGet(context, uriMaker);

        return new SmsBlackListResponse(response);
    }
}
