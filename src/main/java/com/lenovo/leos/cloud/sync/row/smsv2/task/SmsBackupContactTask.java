/*
 * Backs up the messages of a chosen set of conversations, uploading only what the checksum
 * comparison reports as changed. startActionTask reads smsChecksumResp, so that must be set before
 * it runs. When the response has neither client additions nor differences, result becomes 0 and
 * nothing is uploaded. Otherwise it counts the messages matching the conversation filter so the
 * visitor can report progress, then hands the upload to bactchUploadSmsByChecksum.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.task;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;

import java.io.IOException;
import java.util.List;

public class SmsBackupContactTask extends SmsTaskAbs {

	/**
	 * The conversation list stored here is what buildSmsConversWhere turns into the filter used
	 * for counting.
	 */
	public SmsBackupContactTask(Context context, List<SmsConversation> smsConversation) {
		this(context);
		setSmsConversation(smsConversation);
	}

	public SmsBackupContactTask(Context context) {
		super(context);
	}

	@Override
	protected void taskInit() {
	}
	
	@Override
	protected int getSyncType() {
		return 2;
	}

	@Override
	protected void onTaskFinishAction() {
	}

	@Override
	protected void startActionTask() throws IOException,
			STAuthorizationException, Exception {
		if(!smsChecksumResp.hasCAdd() && !smsChecksumResp.hasDiff()){
			result = 0;
		}else{
			mockProgress();
			SmsBackupContactVisitor iVisitor=new SmsBackupContactVisitor();
			String conversWhere = serviceV2
					.buildSmsConversWhere(smsConversation);
			// The count only feeds the visitor's progress total; which messages are uploaded is
			// decided by the checksum upload.
			int allTotal = serviceV2.getSmsSize(conversWhere);
			iVisitor.setAllTotal(allTotal);
			bactchUploadSmsByChecksum(iVisitor);
		}
	}
}
