/*
 * Restores text messages from the cloud into the phone's message store. start checks write access
 * and server reachability, then runs the checksum comparison. Only when that leaves result at 0
 * does it call startRestoreSms. startRestoreSms builds one request from the checksum's add and
 * diff arrays, sends each array entry as its own request, and writes each reply through save. The
 * fields result, countOfAdd and smsUid2Id carry state across these steps, and any exception thrown
 * along the way becomes a result code in start. progressStatus, set before each phase, picks which
 * percentage range notifySubProgress reports.
 */
package com.lenovo.leos.cloud.sync.row.sms.task;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SmsWriteOpUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.sms.dao.SmsDaoImpl;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsRestoreRequest;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsRestoreResponse;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestoreTask extends SmsTaskAdapter{
	public static final String TAG="SmsRestoreTask";
	
	/**
	 * Running total of messages inserted by save; reported in the finish bundle and in the record
	 * written by start, and a non-zero value triggers the conversation update service.
	 */
	private int countOfAdd = 0;
	private int countOfUpdate = 0;
	/**
	 * Progress statuses owned by this task; notifySubProgress and getStatusDiscription switch on
	 * them alongside 1001, 1002 and 10000, which have no constant here.
	 */
	public static final int STATUS_ONGOING_ENCRPYT = 1003;
	public static final int STATUS_ONGOING_GZIP = 1004;
	public static final int STATUS_ONGOING_RESTORE_NET = 1005;
	public static final int STATUS_ONGOING_RESTORE_DB = 1006;
	
	
	public SmsRestoreTask(Context context) {
		super(context);
	}
	
	public SmsRestoreTask(Context context,List<Boolean> selectedList,List<SmsConversation> smsConversation) {
	    this(context);
	    this.selectedList=selectedList;
	    this.smsConversation=smsConversation;
    }
	
	
	@Override
	public int start() {
	    // Without write access nothing is attempted: result 10 is reported and the finish callback
	    // still fires.
	    if(!SmsWriteOpUtil.isWriteEnabled(context)){
	    	Log.d("task_test", "Sms can't write:RESULT_SMS_WRITE_PERMISSION");
	        result=10;
	        notifyFinish();
	        return result;
	        }
	    long startTime=System.currentTimeMillis();
	    Log.d("task_test", "SmsRestoreTask start");
	        try {
	        	// An unreachable server is raised as IOException so it takes the same path as
	        	// other I/O failures, giving -3, or 1 if cancelled.
	        	if(!Utility.isServerReachable(context, netCancelLister)){
	        		Log.d("task_test", "isServerReachable false");
	        		throw new IOException();
	        	}else{
	        		Log.d("task_test", "isServerReachable true");
	        	}
	            setProgressStatus(1);
	            Log.d("task_test", "startCompareSms ...");
	            // startCompareSms sets the field result as a side effect; the restore only runs
	            // when it is still 0.
	            ChecksumResponse checksum = startCompareSms(false);
	            Log.d("task_test", "startCompareSms result" + result);
	            if(result==0)
	            	startRestoreSms(checksum);
	        }catch (STAuthorizationException e) {
	            e.printStackTrace();
	            result=4;
	        }catch(UnknownHostException e){
	            result=6;
	        }catch(IOException e){
	            result=isCancelled()?1 : -3;
	        }catch(UserCancelException e){
	            result=1;
	        }catch (Exception e) {
	            e.printStackTrace();
	            ReaperUtil.traceThrowableLog(e);
	            result=isCancelled()?1 : 2;
	        }finally{
	        	String account=Utility.getUserName(context);
	        	reaperRecord("PCMSms", "SMR", account, result, System.currentTimeMillis()-startTime, "2", countOfAdd+countOfUpdate);
	            if(smsUid2Id!=null)
	                smsUid2Id.clear();
	            Log.d("task_test", "SmsRestoreTask finish");
	            // Only inserts trigger the service; updates alone do not start it.
	            if(countOfAdd!=0)
	                context.startService(new Intent(context,SmsUpdateConversations.class));
	            notifyFinish();
	        }
	    return result;
	}

	    @Override
    	protected void addOtherFinishParam(Bundle data) {
    		data.putInt("countOfAdd", countOfAdd);
    	    data.putInt("countOfUpdate", countOfUpdate);
    	}
    
    	/**
    	 * Runs only after a successful comparison. If the checksum has neither additions nor
    	 * differences, result stays 0 and nothing is sent. Otherwise it builds a single combined
    	 * request and then replays its data array one entry per network call. If an entry comes
    	 * back with a non-zero result, the task ends with -2. Later entries are still requested
    	 * but no longer saved, because save runs only while result is 0.
    	 */
    	private void startRestoreSms(ChecksumResponse checksum) throws Exception {
    	    if (checksum.hasSAdd() || checksum.hasDiff()) {
    	    	Log.d("task_test", "startRestoreSms changed");
    	        mockEncrpyt();
    	        mockGzip();
    	        // The status is set before the request is built, so buildSmsRestoreRequest's
    	        // sub-progress of 0.5 and 1 shows as 40% and 50%.
    	        setProgressStatus(STATUS_ONGOING_RESTORE_NET);
    	        countOfAdd = 0;
    	        countOfUpdate=0;
    	        Log.d("task_test", "buildRestoreRequest ...");
    	        SmsRestoreRequest allRequestBody = buildRestoreRequest(context, checksum);

    	        JSONArray allusers=allRequestBody.getDataArray();
    	        String deviceId = LenovoIDApi.getDeviceId(context);
    	        String pId = Utility.getPID(context);
    	        // From here each processed entry advances the bar within 48–98%.
    	        setProgressStatus(STATUS_ONGOING_RESTORE_DB);

    	        
    	        int monthLength=allusers.length();
    	        Log.d("task_test", "buildRestoreRequest allRequestBody "+monthLength);
    	        for(int i=0;i<monthLength;i++){
    	        	JSONObject oneMonthData=allusers.getJSONObject(i);
    	        	// Each entry gets a fresh request with only that entry in its data array, so
    	        	// replies stay small and each one is saved before the next is fetched.
    	        	SmsRestoreRequest requestBody = new SmsRestoreRequest(deviceId, pId);
    	        	requestBody.getDataArray().put(oneMonthData);
    	        	Log.d("task_test", "doRestoreRequest oneMonthData "+oneMonthData);	        		
    	        	SmsRestoreResponse restoreResponse = doRestoreRequest(context, requestBody);
    	        	// A null reply means the request had no restore data; doRestoreRequest has
    	        	// already set result to 0, so the loop ends without error and without reaching
    	        	// status 10000.
    	        	if(restoreResponse==null){
    	        		Log.d("task_test", "doRestoreRequest oneMonthData result null");	
    	        		return;
    	        	}else{
    	        		Log.d("task_test", "doRestoreRequest oneMonthData result " + restoreResponse.getResult());
    	        	}
    				
 	        		if(restoreResponse.getResult() != 0) {
    	        		result = -2;
    	        		errorMsg = restoreResponse.getError();
    	        	}
    				
    	        	if(result == 0 && restoreResponse.getResult() ==0){
    	        		Log.d("task_test", "doRestoreRequest save ...");	
    	        		save(restoreResponse);
    	                Log.d("task_test", "doRestoreRequest save finish");	
    	        	}
    				
    	            // With 3 entries, i = 0 gives 1/3, and (int)(50 × 0.333) = 16, so the bar
    	            // shows 64%.
    	            notifySubProgress((float) (i+1) / monthLength);
    	        }
    	        setProgressStatus(10000);
    	    }else{
    	    	Log.d("task_test", "startRestoreSms hasSAdd and hasDiff = false");	
    	    	result = 0;
    	    }
    	}
	    
	/**
	 * Writes one reply's messages locally. smsUid2Id maps a message uid to a pair whose element 0
	 * is the local id and element 1 is compared with the cloud locked flag. A cancel request is
	 * checked before each message and aborts with UserCancelException.
	 */
	private void save(SmsRestoreResponse restoreResponse) throws UserCancelException{
		List<Sms> smsAllCloud = restoreResponse.getAllSms();
		Log.d(TAG,"smsAllCloud  size :"+((smsAllCloud == null) ? "-1" :smsAllCloud.size()));
		for(Sms sms:smsAllCloud){
			Log.d(TAG,"sms toString():"+sms.toString());
			if(isCancelled()){
				Log.d(TAG,"UserCancelException");
				throw new UserCancelException();
			}
			Integer[] smsId = smsUid2Id.get(sms.uid());
			Log.d(TAG,"sms.type:"+sms.type);			
			// type 3 is a draft, which is not restored
			if(sms.type==3)
				continue;
			// Unknown uid, or a known uid without a local id, means the message is inserted;
			// addSms receives the map and returns a count that is added to countOfAdd.
			if(smsId==null||smsId[0]==null){
				Log.d(TAG,"smsDao.addSms");
				
				countOfAdd += smsDao.addSms(context, sms, smsUid2Id);
			}else {
				// An existing message is touched only when its locked state differs; the local id
				// is copied in so the update targets the stored row.
				if (smsId[1] != sms.locked) {
					Log.d(TAG,"smsDao updateSms");
					sms.id = smsId[0];
					smsDao.updateSms(context, sms);
				}					
			}
		}
		Log.d(TAG,"countOfAdd size :"+countOfAdd);
		// When countOfAdd is not a multiple of maxOpsInOneBatch, applyBatch runs unconditionally.
		// When it is a multiple, including 0, it runs only if getOpSize() reports queued
		// operations. Its return value is also counted as added.
		if(countOfAdd%SmsDaoImpl.maxOpsInOneBatch!=0) {
			Log.d(TAG,"run applyBatch start");
			countOfAdd += smsDao.applyBatch(context, smsUid2Id);
			Log.d(TAG,"run applyBatch end countOfAdd:"+countOfAdd);
		} else {
			Log.d(TAG,"run applyBatch start else");
			if(smsDao.getOpSize()>0) {
				countOfAdd += smsDao.applyBatch(context, smsUid2Id);	
			}
			Log.d(TAG,"run applyBatch end else countOfAdd:"+countOfAdd);
		}
	}
	    
	/**
	 * Builds the combined request, with the added list first and the diff list second, stamped
	 * with this device's id and the PID.
	 */
	private SmsRestoreRequest buildRestoreRequest(Context context, ChecksumResponse preRequest)
	        throws Exception {
	    // sms记录的还原生成request请求
	    String deviceId = LenovoIDApi.getDeviceId(context);
	    String pId = Utility.getPID(context);
	    SmsRestoreRequest requestBody = new SmsRestoreRequest(deviceId, pId);
	    buildSmsRestoreRequest(requestBody, preRequest);
	    return requestBody;
	}
    
	private SmsRestoreResponse doRestoreRequest(Context context,SmsRestoreRequest requestBody) throws Exception{
	  //执行还原request请求 返回request结果
	    String contactBckupUrl = "pcs/v3/revert?gzip=true";
	    HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, contactBckupUrl);
	    uriMaker.setSSL(true);
	    SmsRestoreResponse restoreResponse;
	    // An empty request is not sent: the field result is reset to 0 and null is returned, which
	    // startRestoreSms treats as the end of the loop.
	    if (!requestBody.hasRestoreData()) {
	        result=0;
	        return null;
	    } else {
	        // This local InputStream named result shadows the task's int field of the same name;
	        // the field is not changed here.
	        InputStream result = postRequest(uriMaker, requestBody);
	        restoreResponse = new SmsRestoreResponse(readTextFromGzipStream(result));
	    }
	    return restoreResponse;
	}
    
	/**
	 * Shows the encrypt status for 800 ms; an interrupt only cuts the pause short and is not
	 * propagated.
	 */
	private void mockEncrpyt() {
	    // 加密时间
	    try {
	        setProgressStatus(STATUS_ONGOING_ENCRPYT);
	        Thread.sleep(800);
	        if (cancelled)
	            return;
	    } catch (InterruptedException e) {
	        e.printStackTrace();
	    }
	}
    
	/**
	 * Same 800 ms pause for the gzip status.
	 */
	private void mockGzip() {
	    // gZip压缩时间
	    try {
	        setProgressStatus(STATUS_ONGOING_GZIP);
	        Thread.sleep(800);
	        if (cancelled)
	            return;
	    } catch (InterruptedException e) {
	        e.printStackTrace();
	    }
	}
    
	/**
	 * Appends the checksum's added array, checks for cancellation, reports half progress, then
	 * appends the diff array through buildSmsRestoreRequest2.
	 */
	private void buildSmsRestoreRequest(SmsRestoreRequest request, ChecksumResponse preRequest)
	        throws JSONException, UserCancelException {
	    JSONArray preRequeset = preRequest
	            .getSAdd();

	    request.addRestoreBody(preRequeset);

	    if (isCancelled())
	        throw new UserCancelException();
	    notifySubProgress(0.5f);

	    buildSmsRestoreRequest2(request, preRequest);

	    notifySubProgress(1f);

	}
	    
	private void buildSmsRestoreRequest2(SmsRestoreRequest pre, ChecksumResponse preRequest)
	        throws JSONException, UserCancelException {
	    JSONArray preRequeset = preRequest.getDiff();
	    if (isCancelled())
	        throw new UserCancelException();
	    pre.addRestoreBody(preRequeset);
	}
	    
	@Override
	protected void notifySubProgress(float subProgress) {
	    // Statuses not listed leave the bar unchanged. Example: during RESTORE_NET with
	    // subProgress 0.5, the bar shows 30 + (int)(20 × 0.5) = 40.
	    switch (progressStatus) {
	    case 1:
	        notifyProgress(0);
	        break;
	    case 1001:
	        notifyProgress(0 + (int) (20 * subProgress));
	        break;
	    case 1002: {
	    	notifyProgress(20 + (int) (7 * subProgress));
	        break;
	    }
	    case STATUS_ONGOING_ENCRPYT:
	        notifyProgress(28);
	        break;
	    case STATUS_ONGOING_GZIP:
	        notifyProgress(29);
	        break;
	    case STATUS_ONGOING_RESTORE_NET:
	        notifyProgress(30 + (int) (20 * subProgress));
	        break;
	    case STATUS_ONGOING_RESTORE_DB:
	        notifyProgress(48 + (int) (50 * subProgress));
	        break;
	    case 10000:
	        notifyProgress(100);
	        break;
	    }
	}
    
	@Override
	public String getStatusDiscription(int state) {
		Resources resource=context.getResources();
	    switch (state) {
	    case 1001:
	    case 1002: {
	    	return resource.getString(R.string.progress_sms_restore_check);
	    }
	    case STATUS_ONGOING_ENCRPYT: {
	    	return resource.getString(R.string.progress_sms_restore_encrpty);
	    }
	    case STATUS_ONGOING_GZIP:{
	        return resource.getString(R.string.progress_sms_restore_gzip);
	    }
	    case STATUS_ONGOING_RESTORE_NET :
	    case STATUS_ONGOING_RESTORE_DB:{
	        return resource.getString(R.string.progress_sms_restore_doing);
	    }
	    }
	    return "";
	}
    
}
