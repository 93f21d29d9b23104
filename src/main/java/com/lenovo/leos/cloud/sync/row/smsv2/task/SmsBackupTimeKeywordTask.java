/*
 * Backs up messages chosen by time range, keyword or an explicit list. A choice that covers
 * everything takes the checksum upload path and reports sync type 2. Any narrower choice reports
 * sync type 1 and fills one SmsBackupRequest, either by walking every matching message and
 * skipping those in the selection list, or by adding each listed message. Uploads go through
 * batchUploadSms, with a final singleBackup call. A failed upload sets result to -2.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.task;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsBackupRequest;
import com.lenovo.leos.cloud.sync.row.smsv2.helper.SmsChooseResult;
import com.lenovo.leos.cloud.sync.row.smsv2.util.SmsVisitor;

import java.io.IOException;
import java.util.List;

public class SmsBackupTimeKeywordTask extends SmsTaskAbs {
	private SmsChooseResult chooseResult;

	public SmsBackupTimeKeywordTask(Context context, SmsChooseResult chooseResult) {
		this(context);
		this.chooseResult = chooseResult;
	}

	public SmsBackupTimeKeywordTask(Context context) {
		super(context);
	}

	@Override
	protected void taskInit() {
	}
	
	@Override
	protected int getSyncType() {
		return isChecksumBackupAll() ? 2 : 1;
	}

	// choose mode 0 = all, -1 = keyword search
	private boolean isChecksumBackupAll() {
		// Example: selected all, empty selection list, mode -1 and keyword "" gives true; the same
		// with a nonzero time mode gives false.
		long listTime = chooseResult.getChooseMode();
		return chooseResult.isSelectedAll() && chooseResult.getSmsList().isEmpty()
				&& (listTime == 0L || (listTime == -1L && TextUtils
						.isEmpty(chooseResult.getKeyword())));
	}


	@Override
	protected void startActionTask() throws IOException,
			STAuthorizationException, Exception {
		if(isChecksumBackupAll()){
			backupAllModeAndSelectedAll();
		}else{
			mockProgress();
			backupOtherMode();
		}
	}

	private void backupAllModeAndSelectedAll() throws IOException,
			STAuthorizationException, Exception {
		if (!smsChecksumResp.hasCAdd() && !smsChecksumResp.hasDiff()) {
			result = 0;
		} else {
			mockProgress();
			SmsBackupContactVisitor iVisitor = new SmsBackupContactVisitor();
			String conversWhere = serviceV2
					.buildSmsConversWhere(smsConversation);
			int allTotal = serviceV2.getSmsSize(conversWhere);
			iVisitor.setAllTotal(allTotal);
			bactchUploadSmsByChecksum(iVisitor);
		}
	}

	private void backupOtherMode() throws IOException,
			STAuthorizationException, Exception {

		// One request object is shared by both fill paths and by the final singleBackup call.
		SmsBackupRequest requestBody = getDefSmsBackupRequest();
		if (chooseResult.isSelectedAll()) {
			doBackupSelectedAllSms(requestBody);
		} else {
			doBackupBySmsList(requestBody);
		}
		// This runs on both paths, even after a failed batch has already set result to -2 and
		// returned early.
		if (!singleBackup(requestBody)) {
			result = -2; // server error happen
		}
	}

	private void doBackupBySmsList(SmsBackupRequest requestBody) throws IOException,
			STAuthorizationException, Exception {
		final List<Sms> smsList = chooseResult.getSmsList();
		if (smsList != null) {
			int allTotal = smsList.size();
			for (int i = 0; i < allTotal; i++) {
				// Example: with 4 messages, progress goes 0.25, 0.5, 0.75 and 1.0; an empty list
				// skips the loop.
				notifySubProgress((i + 1.0f) / allTotal);
				requestBody.addSms(smsList.get(i));
				if (!batchUploadSms(i, requestBody)) {
					result = -2; // server error happen
					return;
				}
			}
		}
	}

	private void doBackupSelectedAllSms(final SmsBackupRequest requestBody) {
		long listTime = chooseResult.getChooseMode();
		String where = getWhere(listTime);
		// allTotal is captured by the visitor below as the denominator for progress.
		final int allTotal = serviceV2.getSmsSize(where);

		SmsVisitor iVisitor = new SmsVisitor() {
			List<Sms> smsList = chooseResult.getSmsList();

			@Override
			public boolean onVisit(Sms sms, int i, int allSize, int offset)
					throws IOException, STAuthorizationException, Exception {
				// i is added to offset to get the running position, so with offset 500, i 9 and
				// 1000 messages, progress is 510/1000 = 0.51.
				int realCur = i + offset;
				notifySubProgress((realCur + 1.0f) / allTotal);
				// the selection list holds the messages left out of the backup
				if (sms != null && smsList != null && !smsList.contains(sms)) {
					requestBody.addSms(sms);
					if (!batchUploadSms(i, requestBody)) {
						result = -2; // server error happen
						return false;
					}
				}
				// The walk is told to stop once the task is cancelled, as well as after a failed
				// upload above.
				return !isCancelled();
			}
			

		};
		serviceV2.batchQuerySmsForWhere(iVisitor, where, allTotal);
	}

	private String getWhere(long listTime) {
		String where=null;
		// Mode -1 builds a keyword filter; every other mode value is passed on as a time for
		// buildWhereByTime.
		if (chooseResult.getChooseMode() == -1L) {
			where = serviceV2.buildWhereByKeyword(chooseResult.getKeyword());
		} else {
			where = serviceV2.buildWhereByTime(listTime);
		}
		return where;
	}
	
	@Override
	protected void onTaskFinishAction() {

	}


}
