/*
 * Restores messages chosen by time range, keyword or an explicit list. If everything was selected
 * and the mode is 0, or keyword mode with an empty keyword, it runs the inherited checksum restore
 * with the selection list as filter and reports sync type 2. Otherwise it reports type 1. It first
 * walks the messages matching the same filter and records each key's locked flag in
 * cacheSmsKey2Locks. It then either pages through the server's near-SMS list 500 at a time or
 * saves the chosen list directly.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.util.ChecksumUtil;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsRestoreNearRequest;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsRestoreResponse;
import com.lenovo.leos.cloud.sync.row.smsv2.helper.SmsChooseResult;
import com.lenovo.leos.cloud.sync.row.smsv2.util.SmsVisitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SmsRestoreTimeKeywordTask extends SmsRestoreTask {
	private SmsChooseResult chooseResult;

	public SmsRestoreTimeKeywordTask(Context context, SmsChooseResult chooseResult) {
		this(context);
		this.chooseResult = chooseResult;
	}

	public SmsRestoreTimeKeywordTask(Context context) {
		super(context);
	}

	@Override
	protected void taskInit() {
	}
	
	@Override
	protected int getSyncType() {
		return isChecksumRestoreAll() ? 2 : 1;
	}


	// choose mode 0 = all, -1 = keyword search
	private boolean isChecksumRestoreAll() {
		// Unlike the backup check, a non-empty selection list still allows the checksum path here,
		// because the list is passed on as a filter.
		long listTime = chooseResult.getChooseMode();
		return chooseResult.isSelectedAll()
				&& (listTime == 0L || (listTime == -1L && TextUtils.isEmpty(chooseResult.getKeyword())));
	}


	@Override
	protected void startActionTask() throws UserCancelException, IOException, STAuthorizationException {
		if(isChecksumRestoreAll()){
			bactchRestoreSmsByChecksum(chooseResult.getSmsList());
		}else{
			restoreOtherMode();
		}
	}

	private void restoreOtherMode() throws UserCancelException {
		doRestoreCache();
		if (chooseResult.isSelectedAll()) {
			doRestoreSelectedAllSms();
		} else {
			doRestoreBySmsList();
		}
	}

	private void doRestoreBySmsList()
			throws UserCancelException {
		List<Sms> smsList = chooseResult.getSmsList();
		if (smsList != null) {
			int total = smsList.size();
			int offset = 0;
			// The chosen messages are saved in one call, with no filter, their count as total and
			// an offset of 0.
			saveSms2Db(smsList, null,total,offset);
		}
	}

	private String getWhere(long listTime) {
		String where=null;
		if (chooseResult.getChooseMode() == -1L) {
			where = serviceV2.buildWhereByKeyword(chooseResult.getKeyword());
		} else {
			where = serviceV2.buildWhereByTime(listTime);
		}
		return where;
	}
	
	private void doRestoreCache(){
		long listTime = chooseResult.getChooseMode();
		// This uses the same filter rules as the backup task: mode -1 means keyword, any other
		// value is a time.
		String where = getWhere(listTime);
		int allTotal = serviceV2.getSmsSize(where);
		//cache all uuids and locks
		SmsVisitor iVisitor=new SmsVisitor() {
			
			@Override
			public boolean onVisit(Sms sms, int i, int allSize, int offset) {
				// sms is dereferenced without a null check, so the walk must only hand over real
				// messages.
				String smsKey=ChecksumUtil.buildSmsKey(sms.uid());
				cacheSmsKey2Locks.put(smsKey, sms.locked);
				return !isCancelled();
			}
		};
		serviceV2.batchQuerySmsForWhere(iVisitor, where, allTotal);
	}

	private void doRestoreSelectedAllSms()	throws UserCancelException {
		int total = chooseResult.getAllSmsListSize();
		int offset = 0;
		int limit = 500;
		// Example: 1234 messages with a limit of 500 give ceil(2.468) = 3 requests; a total of 0
		// gives none, so nothing is restored.
		int querySize = getQuerySize(total, limit);
		for (int i = 0; i < querySize; i++) {
			SmsRestoreResponse response = getResponseByChooser(limit, offset);
			// A null response means singleNearRestore hit a server error or an exception, so the
			// loop stops with result -2.
			if (response == null) {
				result = -2; // server error happen
				break;
			}
			List<Sms> smsAllCloud = response.getAllSms();
			// The selection list acts as the filter here, with total and the current offset passed
			// along.
			saveSms2Db(smsAllCloud, chooseResult.getSmsList(),total,offset);
			offset += limit;
			notifySubProgress((i + 1.0F) / querySize);
		}
	}

	private int getQuerySize(int total, int limit) {
		double count = total / (double) limit;
		return (int) Math.ceil(count);
	}

	private SmsRestoreResponse getResponseByChooser(int limit, int offset) {
		SmsRestoreNearRequest nearRequest = new SmsRestoreNearRequest();
		// Keyword mode sends the keyword and a null time; any other mode sends the mode value as
		// the time and a null keyword.
		if (chooseResult.getChooseMode() == -1L) {
			nearRequest.buildNearSmsListReq(limit, offset, chooseResult.getKeyword(), null);
		} else {
			nearRequest.buildNearSmsListReq(limit, offset, null, chooseResult.getChooseMode());
		}
		SmsRestoreResponse response = singleNearRestore(nearRequest);
		return response;
	}
	
	/**
	 * Errors are never thrown from here: a nonzero result stores errorMsg and gives null, and any
	 * exception is logged and also gives null.
	 */
	protected SmsRestoreResponse singleNearRestore(SmsRestoreNearRequest nearRequest){
		SmsRestoreResponse response = null;
		try {
			response = doNearSmsRestore(nearRequest);
			int result = response.getResult();
			if(result != 0){
				errorMsg = response.getError();
				response = null;
			}
		} catch (Exception e) {
			Log.e("SmsTaskAdapter", "singleRestore error ", e);
			response = null;
		}
		return response;
	}

	private SmsRestoreResponse doNearSmsRestore(SmsRestoreNearRequest nearRequest) throws Exception {
		// The request is posted over SSL to the gzip-enabled near-SMS list endpoint, and the body
		// read by readTextFromGzipStream is parsed into a SmsRestoreResponse.
		String contactBckupUrl = "pcs/v3/nearsmslist?gzip=true";
		HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, contactBckupUrl);
		uriMaker.setSSL(true);
		InputStream is = postRequest(uriMaker, nearRequest);
		return new SmsRestoreResponse(readTextFromGzipStream(is));
	}

	@Override
	protected void onTaskFinishAction() {
	}

}
