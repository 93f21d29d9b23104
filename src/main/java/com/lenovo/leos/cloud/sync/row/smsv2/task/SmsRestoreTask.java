/*
 * Restores messages from the cloud into the device database, driven by the checksum response. If
 * that response has neither server additions nor differences, result becomes 0. Otherwise the sAdd
 * array is processed first, and the diff array only if result is still 0. Each array entry is one
 * month, fetched in pages of 500 until the server stops asking to continue, with every page
 * written through saveSms2Db. Statuses set by setProgressStatus select percentage bands in
 * notifySubProgress, and getStatusDiscription maps statuses to localized labels.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.task;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsRestoreRequest;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsRestoreResponse;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsRestoreTask extends SmsTaskAbs{
	/**
	 * These three statuses extend the codes 1 and 1000 to 1005 handled in notifySubProgress,
	 * marking the sAdd download, the diff download and the closing step.
	 */
	public static final int ONGOING_RESOTRE_SADD_NET = 1006;
	public static final int ONGOING_RESOTRE_DIFF_NET = 1007;
	public static final int ONGOING_RESOTRE_AFT = 1008;
	
	public SmsRestoreTask(Context context) {
		super(context);
		// Set in this constructor, so every restore task built through it, subclasses included,
		// has isCacheSmsKey true.
		this.isCacheSmsKey=true;
	}

	public SmsRestoreTask(Context context, List<SmsConversation> smsConversation) {
		this(context);
		setSmsConversation(smsConversation);
	}
	
	@Override
	protected void taskInit() {
	}
	
	
	@Override
	protected int getSyncType() {
		return 2;
	}


	@Override
	protected void startActionTask() throws UserCancelException, IOException, STAuthorizationException{
		Log.d("sms_sync","bactchRestoreSmsByChecksum ...");
		bactchRestoreSmsByChecksum(null);
		Log.d("sms_sync","bactchRestoreSmsByChecksum finish");
	}
	
	@Override
	protected void onTaskFinishAction() {
	}



	protected void updateConversations() {
		try{
			Uri uri = Uri.parse("content://mms-sms/conversations");
			// Removes conversation rows whose thread_id is below 1; any provider failure is logged
			// and swallowed.
			context.getContentResolver().delete(uri, "thread_id<1", null);
		}catch(Exception e){
			Log.d("sms_sync","SmsRestoreTask updateConversations",e);
		}
		
	}


	/**
	 * filterList is passed unchanged to saveSms2Db for every page; startActionTask passes null.
	 */
	protected void bactchRestoreSmsByChecksum(List<Sms> filterList) throws UserCancelException, IOException, STAuthorizationException{
		if(!smsChecksumResp.hasSAdd() && !smsChecksumResp.hasDiff()){
			Log.d("sms_sync","smsChecksumResp no changed");
			result = 0;
		}else{
			Log.d("sms_sync","smsChecksumResp changed");
			mockProgress();
			batchRestoreSms(filterList);
		}
	}

	private void batchRestoreSms(List<Sms> filterList)
			throws UserCancelException, IOException, STAuthorizationException {
		SmsRestoreRequest requestBody = getDefSmsRestoreRequest();
		
		setProgressStatus(ONGOING_RESOTRE_SADD_NET);
		JSONArray sAddJson = smsChecksumResp.getSAdd();
		oneMonthRestoreSms2Db(requestBody, sAddJson,filterList);
		
		// The diff pass and the final progress step depend on result still being 0 after the sAdd
		// pass.
		if (result == 0) {
			setProgressStatus(ONGOING_RESOTRE_DIFF_NET);
			JSONArray diffJson = smsChecksumResp.getDiff();
			oneMonthRestoreSms2Db(requestBody, diffJson,filterList);
		
			setProgressStatus(ONGOING_RESOTRE_AFT);
			notifySubProgress(1.0F);
		}
	}

	private void oneMonthRestoreSms2Db(SmsRestoreRequest requestBody,
			JSONArray jsonArray,List<Sms> filterList) throws UserCancelException, IOException,
			STAuthorizationException {
		// A null or empty array returns at once, with no progress reported for it.
		if(jsonArray == null || jsonArray.length() == 0){
			return;
		}
		int total = jsonArray.length();
		for (int i = 0; i < total; i++) {
			// Cancellation is checked once per month, not between pages.
			if (isCancelled()) {
				throw new UserCancelException();
			}
			JSONObject oneMonth = jsonArray.optJSONObject(i);
			// The month is added to the shared request before paging, and removeDate is called
			// after it, because the same request object is reused for every month of both arrays.
			requestBody.addRestoreBodyByMonth(oneMonth);
			int offset = 0;
			int limit=500;
			SmsRestoreResponse response=null;
			// Pages use offsets 0, 500, 1000 and so on, and the loop ends when the response's
			// isContinue is false.
			do {
				Log.d("sms_sync","page restore sms: "+offset+" "+limit);
				requestBody.setOffset(offset);
				requestBody.setLimit(limit);
				response = downloadSms(requestBody);
				List<Sms> smsAllCloud = response.getAllSms();
				Log.d("sms_sync","page restore sms: "+offset+" "+limit+" "+smsAllCloud.size());
				saveSms2Db(smsAllCloud, filterList,0,0);
				offset += limit; // 进行批量处理，每次偏移limit条
			
			} while (response!=null&&response.isContinue());
			
			requestBody.removeDate();
			// Example: with 3 months, progress after the second month is 2/3 of the current band.
			notifySubProgress((i + 1.0F) / total);
		}
	}

	private SmsRestoreResponse downloadSms(SmsRestoreRequest requestBody)
			throws IOException, STAuthorizationException, UserCancelException {
		SmsRestoreResponse backupResponse = singleRestore(requestBody);
		// This local result hides the field of the same name. A nonzero value stores the server
		// error in errorMsg and throws an unchecked exception, which is not among the declared
		// ones and so leaves startActionTask.
		int result = backupResponse.getResult();
		if (result == 0) {
			return backupResponse;
		} else {
			errorMsg = backupResponse.getError();
			throw new RuntimeException("服务器返回：" + backupResponse);
		}
	}
	
	@Override
	protected void notifySubProgress(float subNum){
	    // Each status maps subNum (0 to 1) into a band after virtualTaskProgressNumber, with the
	    // fraction truncated. Example: status 1006 with subNum 0.5 gives base + 45 + 13 = base +
	    // 58; 1007 covers base + 72 to 99. Statuses 1, 1000 and 10000 send the fixed values 0, 1
	    // and 100, and any unlisted status sends nothing.
	    switch(progressStatus){
	      case 1:
	    	{
				notifyProgress(0);
				break;
	      	}
	      case 1000:
		      {
				notifyProgress(1);
				break;
		      }
			case 1001:
				{
					int result=super.virtualTaskProgressNumber + 1
							+ (int) (40 * subNum);
					notifyProgress(result);
					break;
				}
			case 1002:
				{
					notifyProgress(super.virtualTaskProgressNumber + 41 + (int)(1 * subNum));
	                break;
	           }
			case 1003:
	      	  {
				notifyProgress(super.virtualTaskProgressNumber + 42 + (int)(1 * subNum));
	      		break;
	      	  }
	      case 1004:
	      	  {
				notifyProgress(super.virtualTaskProgressNumber + 43 + (int)(1 * subNum));
	      		break;
	      	  }
	      case 1005:
	    	  {
				notifyProgress(super.virtualTaskProgressNumber + 44 + (int)(1 * subNum));
	    		  break;
	    	  }
	      case ONGOING_RESOTRE_SADD_NET:
          {
			notifyProgress(super.virtualTaskProgressNumber + 45 + (int) (27 * subNum));
			break;
          }
	      case ONGOING_RESOTRE_DIFF_NET:
	          {
				notifyProgress(super.virtualTaskProgressNumber + 72 + (int) (27 * subNum));
				break;
	          }
	      case ONGOING_RESOTRE_AFT:
	          {
				notifyProgress(super.virtualTaskProgressNumber + 95 + (int)(4 * subNum));
				break;
	          }
	      case 10000:
	      	{
	      		notifyProgress(100);
	      		break;
	      	}
	      }
	}
	
	
	@Override
	public String getStatusDiscription(int progressStatus){
		Resources res = context.getResources();
		String msg = "";
		// Statuses 1005, 1008 and any others fall through to an empty string.
		switch (progressStatus) {
		case 1000:
		case 1001:
		case 1002:
			msg = res.getString(R.string.progress_sms_restore_check);
			break;
		case 1003:
			msg = res.getString(R.string.progress_sms_restore_encrpty);
			break;
		case 1004:
			msg = res.getString(R.string.progress_sms_restore_gzip);
			break;
		case ONGOING_RESOTRE_SADD_NET:
		case ONGOING_RESOTRE_DIFF_NET:
			msg = res.getString(R.string.progress_sms_restore_doing);
			break;
		}
		return msg;
	}
	

	
}
