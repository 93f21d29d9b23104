/*
 * Restores call log entries from the server onto the device. start() checks reachability, runs
 * startCompareCalllog() and, if result stays 0, passes the checksum response to
 * startRestoreCalllog(). That path builds a request from the server-added and differing sets,
 * posts it, and hands the parsed entries to save(). save() inserts or updates each entry through
 * the uid-to-id map returned by Cache.getCalllogUid2id(). The shared result field gates each step.
 * progressStatus, set before each stage, chooses the percentage range that notifySubProgress()
 * uses.
 */
package com.lenovo.leos.cloud.sync.row.calllog.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.sync.row.calllog.protocol.v2.CalllogRestoreRequest;
import com.lenovo.leos.cloud.sync.row.calllog.protocol.v2.CalllogRestoreResponse;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.ChecksumResponse;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CalllogRestoreTask extends CalllogTaskAdapter {
		
	public static final int STATUS_ONGOING_ENCRPYT = 1000 + 3;
	public static final int STATUS_ONGOING_GZIP = 1000 + 4;
	public static final int STATUS_ONGOING_RESTORE_NET = 1000 + 5;
	public static final int STATUS_ONGOING_RESTORE_DB = 1000 + 6;
	
	private int countOfAdd = 0;
	private int countOfUpdate = 0;
	
	public CalllogRestoreTask(Context context) {
		super(context);
	}
	
	@Override
	public int start() {
	    long start = System.currentTimeMillis();
	    try {
	    	// An unreachable server becomes an IOException: result 1 if cancelled, otherwise -3.
	    	if (!Utility.isServerReachable(context, this.netCancelLister)) {
	    		throw new IOException();
	    	}			    	
	    	Log.d("task_test", "CalllogRestoreTask start");		    	
	        setProgressStatus(1);	    	  	    	
	    	ChecksumResponse checksumResponse = startCompareCalllog();
	    	if(result==0) {
	    		// Restoring only proceeds if the comparison left result at 0.
	    		startRestoreCalllog(checksumResponse);
	    	}		    	
	    } catch (STAuthorizationException e1) {
	    	e1.printStackTrace();
	    	result = 4;			
		} catch (UnknownHostException e) {
			e.printStackTrace();
			result = 6;
		}  catch (IOException e2) {
			e2.printStackTrace();
			if (isCancelled()) {
				result = 1;
			} else {
				result = -3;
			}				
		 } catch (UserCancelException e2) {
			e2.printStackTrace();
			result = 1;
		} catch (Exception e) {
			e.printStackTrace();
			ReaperUtil.traceThrowableLog(e);
			if (isCancelled()) {
				result = 1;
			} else {
				result = 2;
			}				
		} finally {
			// Runs on every exit; countOfAdd holds however many inserts succeeded before the exit.
			reaperRecord("PCMCalllog", "CAR", Utility.getUserName(context), result, System.currentTimeMillis() - start,"2",countOfAdd);
			notifyFinish();
		}
	    Log.d("task_test", "CalllogRestoreTask finish result:"+result);
	    return result;
	}
	
	@Override
	protected void addOtherFinishParam(Bundle resultBundle) {
		resultBundle.putInt("countOfAdd", countOfAdd);
		resultBundle.putInt("countOfUpdate", countOfUpdate);
	}
	
	private void startRestoreCalllog(ChecksumResponse checksumResponse) throws Exception{
		CalllogRestoreResponse calllogResponse = doRestoreRequest(context, checksumResponse);    	
		// A null response means there was nothing to restore; doRestoreRequest already set result
		// to 0, and status is not moved to 10000 on this path.
		if (calllogResponse == null) { //没有恢复数据
			Log.d("CalllogTaskAdapter", "restoreResponse is null");
		} else {
			if(calllogResponse.getResult() != 0) {
				errorMsg = calllogResponse.getError();									
				result = -2;
				Log.d("CalllogTaskAdapter", "startRestoreCalllog result:"+calllogResponse.getResult() + ",errorMsg:" +errorMsg);
			}  	
			// Entries are saved only when neither the comparison nor the server reported an error.
			if (result == 0) {
				if(calllogResponse.getResult() == 0) {
					Log.d("CalllogTaskAdapter", "save calllog");
					setProgressStatus(STATUS_ONGOING_RESTORE_DB);
					save(calllogResponse);
			    	setProgressStatus(10000);
				}
			}
		}
	}
	
	private void save(CalllogRestoreResponse calllogResponse) throws UserCancelException {
		List<Calllog> pimList = calllogResponse.getAllCalllog();
		int cur = 0;
		// The loop only runs when total is greater than 0, so the cur / total below never divides
		// by zero.
		int total = pimList.size();
		countOfAdd = 0;
		countOfUpdate = 0;
		// The map is updated in place with newly created ids, so a later entry with the same uid
		// in this list is updated rather than inserted again.
		Map<String, String> uid2id = Cache.getCalllogUid2id();
		Log.d("CalllogTaskAdapter", "calllogUid2id size:" +uid2id.size());
		for (Calllog calllog : pimList) {
			// Checked before each entry. Throwing ends the restore with result 1, and entries
			// already written stay written.
			if (isCancelled()) {
				throw new UserCancelException();
			}
			try {
				//call_data_type需要兼容历史数据
				if(calllog.type>3||calllog.type<1){//防止回传数据非法，在这里兼容。
					calllog.type = 1;
				}
				cur++;
				// Under RESTORE_DB, the third of four entries gives 0.75, and the bar shows 24 +
				// (int)56.25 = 80.
				notifySubProgress(1.0f * cur / total);
				if (uid2id.get(calllog.uid()) == null) {
					Log.d("CalllogTaskAdapter", "create calllog");
					 String value = calllogDao.createCalllog(context, calllog);
					 Log.d("CalllogTaskAdapter", "create calllog value:" + value);
					 // Only a non-empty id from the insert is recorded and counted, so a failed
					 // insert leaves countOfAdd unchanged.
					 if (!TextUtils.isEmpty(value)) {
						 uid2id.put(calllog.uid(), value);
						 countOfAdd += 1;
						 Log.d("CalllogTaskAdapter", "create calllog countofAdd:" + countOfAdd);
					 }
				} else {
					// The stored id is parsed to int; a non-numeric value throws and is handled by
					// the per-entry catch.
					calllog._id = Integer.valueOf(uid2id.get(calllog.uid()));
					Log.d("CalllogTaskAdapter", "update calllog");
					calllogDao.updateCalllog(context, calllog);
					countOfUpdate += 1;
					Log.d("CalllogTaskAdapter", "update calllog countOfUpdate:" + countOfUpdate);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("CalllogTaskAdapter", "save exception:"+e.getMessage());
				Utility.errorFeedBack(context,e,"calllog");
			}			
		}
		Log.d("CalllogTaskAdapter", "save calllog cur value:" +cur+",total=" + total);
	}

	private CalllogRestoreRequest buildRestoreRequest(Context context, ChecksumResponse checksumResponse) throws Exception{    	
		String deviceId = LenovoIDApi.getDeviceId(context);
		String pid = Utility.getPID(context);
		CalllogRestoreRequest request = new CalllogRestoreRequest(deviceId, pid);
		buildSmsRestoreRequest(request, checksumResponse);
		return request;
	}  
	
	private CalllogRestoreResponse doRestoreRequest(Context context, ChecksumResponse checksumResponse) throws Exception{    	
    	CalllogRestoreResponse result = null;    	
    	// Contacts the server only when the checksum reports server-side additions or differences.
    	if (checksumResponse.hasSAdd() || checksumResponse.hasDiff()) {
    		mockEncrpyt();
    		String url = "callhistory/api/v2/revert?gzip=true";
    		HttpURIMaker contactBackupURL = Utility.getCalllogURIMaker(context, url);
        	mockGzip();
        	// This is built while status is still GZIP, so its sub-progress calls all show 22%.
        	CalllogRestoreRequest rst = buildRestoreRequest(context, checksumResponse);//构建回传请求
        	// If the request carries nothing to restore, no post is made, result is set to 0 and
        	// null is returned.
        	if (!rst.hasRestoreData()) {
        		this.result = 0;
        	} else {
        		setProgressStatus(STATUS_ONGOING_RESTORE_NET);
            	InputStream inputStream = postRequest(contactBackupURL, rst);
            	result = new CalllogRestoreResponse(readTextFromGzipStream(inputStream));
        	}
    	} else {
			this.result = 0;
		}
    	return result;
	}
	
	private void mockEncrpyt() {
		try {
			setProgressStatus(STATUS_ONGOING_ENCRPYT);
			Thread.sleep(800);
			if (cancelled)
				return;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
	}
	
	private void mockGzip() {
		try {
			setProgressStatus(STATUS_ONGOING_GZIP);
			Thread.sleep(800);
			if (cancelled)
				return;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
	}
	
	private void buildSmsRestoreRequest(
			CalllogRestoreRequest preRequest, ChecksumResponse checksumResponse) throws JSONException, UserCancelException {
		// Appends the server-added array and then the difference array to one request, checking
		// for cancellation between the two.
		JSONArray cadd = checksumResponse.getSAdd();
		preRequest.addRestoreBody(cadd);
		if (isCancelled()) {
			throw new UserCancelException();
		}
		notifySubProgress(0.5f);
		buildSmsRestoreRequest2(preRequest, checksumResponse);
		notifySubProgress(1.0f);
	}

	private void buildSmsRestoreRequest2(
			CalllogRestoreRequest preRequest, ChecksumResponse checksumResponse) throws JSONException, UserCancelException {
		JSONArray diffs = checksumResponse.getDiff();
		if (isCancelled()) {
			throw new UserCancelException();
		}
		preRequest.addRestoreBody(diffs);
	}

	@Override
	protected void notifySubProgress(float value) {
		Log.d("butnet", "progress value===>" + value+"====progress status====>"+progressStatus);
		switch(progressStatus) {
		case 1:
			notifyProgress(0);
			break;
		case 1001:
			notifyProgress((int)(15 * value));
			break;
		case 1002:
			notifyProgress(15 + (int)(5 * value));
			break;
		case CalllogRestoreTask.STATUS_ONGOING_ENCRPYT:
			notifyProgress(20 + 1);
			break;
		case CalllogRestoreTask.STATUS_ONGOING_GZIP:
			notifyProgress(20 + 2);
			break;
		case CalllogRestoreTask.STATUS_ONGOING_RESTORE_NET:
			notifyProgress(20 + 3 + (int)(1 * value));
			break;
		case CalllogRestoreTask.STATUS_ONGOING_RESTORE_DB:
			notifyProgress(20 + 4 + (int)(75 * value));
			break;
		case 10000:
			notifyProgress(100);
			break;
		}
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		Resources resources = context.getResources();
		String discription = "";
		switch (progressStatus) {
			case 1001:
			case 1002:
				discription = resources.getString(R.string.progress_calllog_restore_check);
				break;
			case CalllogRestoreTask.STATUS_ONGOING_ENCRPYT:
				discription = resources.getString(R.string.progress_calllog_restore_encrpty);
				break;
			case CalllogRestoreTask.STATUS_ONGOING_GZIP:
				discription = resources.getString(R.string.progress_calllog_restore_gzip);
				break;
			case CalllogRestoreTask.STATUS_ONGOING_RESTORE_NET:
			case CalllogRestoreTask.STATUS_ONGOING_RESTORE_DB:
				discription = resources.getString(R.string.progress_calllog_restore_doing);
				break;
		}
		return discription;
	}

}
