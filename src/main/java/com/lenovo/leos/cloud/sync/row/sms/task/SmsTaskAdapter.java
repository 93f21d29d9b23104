/*
 * Shared base for message sync tasks. It summarises local messages into a checksum request grouped
 * by month and address, posts it to the checksum service and parses the answer. Traversals run in
 * date order and fill smsUid2Id with {id, locked} per uid. A message whose uid matches the one
 * just before it is collected as a duplicate and deleted in one batch after the traversal. Every
 * stage change goes through setProgressStatus, which closes the previous stage and opens the next
 * through the subclass's notifySubProgress.
 */
package com.lenovo.leos.cloud.sync.row.sms.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.row.sms.dao.SmsDaoImpl;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SmsTaskAdapter extends TaskAdapter {	
	public static final int STATUS_ONGOING_DIFF_DB = 1001;
	public static final int STATUS_ONGOING_DIFF_NET = 1002;
	public static final int STATUS_ONGOING_BACKUP_DB = 1003;
	public static final int STATUS_ONGOING_BACKUP_NET = 1004;
	
	public static final String MODE_NAME = "SMS-";
	public static final String DFT_EXPORT_FORMAT = ".zip";

	protected SmsDaoImpl smsDao = new SmsDaoImpl();
	protected List<String> blackList;
	/**
	 * Index-aligned with smsConversation: entry i selects conversation i, and an empty list means
	 * all messages.
	 */
	public List<Boolean> selectedList = new ArrayList<Boolean>();
	public List<SmsConversation> smsConversation;

	/**
	 * uid to {row id, locked flag}; it must be created before a traversal fills it.
	 */
	protected Map<String,Integer[]> smsUid2Id;
	public SmsTaskAdapter(Context context) {
		super(context);
	}

	public SmsTaskAdapter(Context context, List<Boolean> selectedList, List<SmsConversation> smsConversation) {
		this(context);
		this.selectedList = selectedList;
		this.smsConversation = smsConversation;
	}
	
	/**
	 * The map is recreated here so entries from an earlier run don't leak in. A non-zero server
	 * result sets errorMsg and result -2 but still returns the response.
	 */
	protected ChecksumResponse startCompareSms(boolean back) throws Exception {
		smsUid2Id = new HashMap<String, Integer[]>();
		ChecksumResponse response = doSmsCompare(back);
		if (response.getResult() != 0) {
			errorMsg = response.getError();
			result = -2;
		}
		return response;
	}
	public static final boolean BACK_FLAG = true;
	/**
	 * back equal to BACK_FLAG builds the backup request with blacklist filtering; false builds the
	 * restore variant.
	 */
	protected ChecksumResponse doSmsCompare(boolean back) throws Exception {
		setProgressStatus(STATUS_ONGOING_DIFF_DB);
		ChecksumRequest requestBody;
		if(back){
			requestBody = buildGroupCheckSumRequest(context);
		}else {
			requestBody = buildGroupRestoreCheckSumRequest(context);
		}
		
		String service = "pcs/v3/checksum?gzip=true";
		HttpURIMaker uriMaker = Utility.getSmsURIMaker(context,service);
		uriMaker.setSSL(true);
		setProgressStatus(STATUS_ONGOING_DIFF_NET);
		InputStream source = postRequest(uriMaker, requestBody);
		// The post may take a while, so cancellation is checked again afterwards; the stream is
		// closed before throwing.
		if (this.isCancelled()) {
			if (source != null) {
				source.close();
			}
			throw new UserCancelException();
		}
		ChecksumResponse smsResponse = new ChecksumResponse(
				readTextFromGzipStream(source));
		return smsResponse;
	}

	protected ChecksumRequest buildGroupCheckSumRequest(Context context)
			throws UserCancelException {
		String lid = LenovoIDApi.getDeviceId(context);
		String pid = Utility.getPID(context);
		final ChecksumRequest requestBody = new ChecksumRequest(lid, pid);
		buildPhonelist(requestBody);
		final List<Integer> delSmsList = new ArrayList<Integer>();
		final List<Sms> smsList = new ArrayList<Sms>();
		// Held in a one-element array so the visitor can update it and the method can still read
		// it after the traversal for the final flush.
		final String[] lastMonth = { "" };
		smsDao.getSelectSms(context, new SmsDao.Visitor() {
			String curMonth = null;
			String lastSmsUid = null;
			String curSmsUid = null;
			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

			@Override
			public boolean onVisit(final Sms sms, int cur, int total) {
				notifySubProgress(1.f*(cur + 1) / total);
				if (SmsUtil.isBlackListContainsPhone(blackList,
						sms.address)) {
					// Skipped. The month in progress is flushed on a month change or after the
					// traversal.
					return !isCancelled();
				}
				try {
					curSmsUid = sms.uid();
					// Duplicates are only detected when adjacent in date order; the same uid
					// elsewhere in the sequence is indexed again and overwrites the map entry.
					if (lastSmsUid != null && lastSmsUid.equals(curSmsUid)) {
						delSmsList.add(Integer.valueOf(sms.id));
					} else {
						Integer[] smsId = {sms.id, sms.locked};
						smsUid2Id.put(curSmsUid, smsId);
						curMonth = df.format(new Date(sms.date));
						// Messages are collected while the month stays the same. For example,
						// after 202401 and 202401, a 202402 message flushes the two January ones,
						// then starts a new list.
						if ("".equals(lastMonth[0])
								|| curMonth.equals(lastMonth[0])) {
							smsList.add(sms);
						} else {
							buildRequest(smsList, requestBody,
									lastMonth[0]);
							smsList.clear();
							smsList.add(sms);
						}
						lastMonth[0] = curMonth;
						lastSmsUid = curSmsUid;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.w("SmsTaskAdapter.java", "*********sms:" + sms + ",cur:"+ cur);
				}
				return !isCancelled();
			}
		}, null, null, "date", selectedList, smsConversation);
		// The last month is never flushed inside the visitor, so it is flushed here.
		if (smsList.size() > 0) {
			buildRequest(smsList, requestBody, lastMonth[0]);
		}
		if (delSmsList.size() > 0) {
			smsDao.commitDelSmsLastBatch(context, delSmsList);
		}
		if (this.isCancelled()) {
			throw new UserCancelException();
		}
		return requestBody;
	}

	private void buildPhonelist(ChecksumRequest requestBody) {
		// Assumes smsConversation has at least as many entries as selectedList.
		for (int i = 0; i < selectedList.size(); i++) {
			if (selectedList.get(i)) {
				SmsConversation sc = smsConversation.get(i);
				requestBody.addPhotoList(sc.address);
			}
		}
		if (selectedList.size() == 0) {
			requestBody.addType("all");
		} else {
			requestBody.addType("phone");
		}
	}

	/**
	 * Emits one month entry per run of equal addresses, with count, summed dates and dates of
	 * locked messages. For example, addresses A, A, B dated 10, 20, 30 give (A, 2, 30) and then
	 * (B, 1, 30). Runs are adjacent equal addresses after the sort, so a non-contiguous address
	 * yields several entries.
	 */
	private void buildRequest(final List<Sms> smsList, final ChecksumRequest requestBody, final String lastMonth) {
		Collections.sort(smsList, new Sms.SmsComparator());
		String lastAddr = null;
		String curAddr;
		int count = 0;
		long timesum = 0;
		List<Long> lockeds = new ArrayList<Long>();
		for (int i = 0, len = smsList.size(); i < len; ++i) {
			Sms sms = smsList.get(i);
			// A null address is grouped with empty ones.
			if (sms.address == null) {
				curAddr = "";
			} else {
				curAddr = sms.address;
			}

			if (lastAddr != null && !lastAddr.equals(curAddr)) {
				requestBody.addMonthData(lastMonth, lastAddr,
						count, timesum, lockeds);
				count = 1;
				timesum = sms.date;
				lockeds.clear();
				if(sms.locked != 0)lockeds.add(sms.date);
			} else {
				++count;
				timesum += sms.date;
				if(sms.locked != 0)lockeds.add(sms.date);
			}
			lastAddr = curAddr;
		}
		// Flushes the final run; for an empty list, count stays 0 and nothing is added.
		if (count > 0) {
			requestBody.addMonthData(lastMonth, lastAddr,
					count, timesum, lockeds);
		}
	}

	protected ChecksumRequest buildGroupRestoreCheckSumRequest(Context context) throws UserCancelException {
		String lid = LenovoIDApi.getDeviceId(context);
		String pid = Utility.getPID(context);
		final ChecksumRequest requestBody = new ChecksumRequest(lid, pid);
		buildPhonelist(requestBody);
		final List<Integer> delSmsList = new ArrayList<Integer>();
		// Same grouping as the backup request but with no blacklist; this visitor flushes the last
		// month itself when it sees the final index.
		smsDao.getSmsRestoreSelectSms(context, new SmsDao.Visitor() {
				List<Sms> smsList = new ArrayList<Sms>();
				String lastMonth = null;
				String curMonth = null;
				String lastSmsUid = null;
				String curSmsUid = null;
				SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

				@Override
				public boolean onVisit(final Sms sms, int cur, int total) {
					notifySubProgress(1.f*(cur + 1) / total);
					curSmsUid = sms.uid();
					if (lastSmsUid != null && lastSmsUid.equals(curSmsUid)) {
						delSmsList.add(Integer.valueOf(sms.id));
					} else {
						Integer[] smsId = {sms.id, sms.locked};
						smsUid2Id.put(curSmsUid, smsId);
						curMonth = df.format(new Date(sms.date));
						if (lastMonth == null || lastMonth.equals(curMonth)) {
							smsList.add(sms);
						} else {
							buildRequest();
							smsList.clear();
							smsList.add(sms);
						}
						lastMonth = curMonth;
						lastSmsUid = sms.uid();
					}
					// Sits outside the duplicate branch, so the flush also happens when the last
					// message is a duplicate; if the traversal stops early, this never runs, and
					// the cancel check below throws.
					if (cur == total - 1 && smsList.size() > 0) {
						buildRequest();
					}
					return !isCancelled();
				}

				private void buildRequest() {
					Collections.sort(smsList, new Sms.SmsComparator());
					String lastAddr = null;
					String curAddr;
					int count = 0;
					long timesum = 0;
					List<Long> lockeds = new ArrayList<Long>();
					
					for (int i = 0,len = smsList.size(); i < len; ++i) {
						Sms sms = smsList.get(i);
						
						if (sms.address == null) {
							curAddr = "";
						} else {
							curAddr = sms.address;
						}
						if (lastAddr != null && !lastAddr.equals(curAddr)) {
							requestBody.addMonthData(lastMonth,
									lastAddr, count, timesum, lockeds);
							count = 1;
							timesum = sms.date;
							lockeds.clear();
							if(sms.locked != 0)lockeds.add(sms.date);
						} else {
							++count;
							timesum += sms.date;
							if(sms.locked != 0)lockeds.add(sms.date);
						}
						lastAddr = curAddr;
					}
					if (count > 0) {
						requestBody.addMonthData(lastMonth, lastAddr,
								count, timesum, lockeds);
					}
				}
			}, null, null, "date", selectedList, smsConversation);
		// Called even when no duplicates were found.
		smsDao.commitDelSmsLastBatch(context, delSmsList);
		if (this.isCancelled()) {
			throw new UserCancelException();
		}
		return requestBody;
	}
	/**
	 * Finishes the old stage at 1, switches, and starts the new one at 0. Status 10000 is also
	 * completed at once, so the caller sees it reach its end.
	 */
	protected void setProgressStatus(int progressStatus) {
		Log.d("SmsTaskAdapter.java", "change progress status : "
				+ progressStatus);
		notifySubProgress(1);// complete previous process progress
		this.progressStatus = progressStatus;
		notifySubProgress(0);
		if(progressStatus == 10000) {
			notifySubProgress(1);//complete the process progress
		}
	}
	
	protected abstract void notifySubProgress(float newProgress);
	
	/**
	 * Fills report slots 1 to 3 (user name, item count, and "0") before tracking the event with
	 * the result code; time and operateType are not passed on.
	 */
	protected void reaperRecord(String category, String actionName, String account, int result, long time, String operateType, int itemCount){
		ReaperUtil.setParam(1, "userName", account);
		ReaperUtil.setParam(2, "smsNum", ""+itemCount);
		ReaperUtil.setParam(3, "isAauto", "0");
		ReaperUtil.trackEvent(category, actionName, account, result);
	}
}
