/*
 * Runs one SMS backup or restore job against the cloud service and reports its progress and
 * outcome. start() checks that the server can be reached, lets the subclass initialise through
 * taskInit, optionally posts a checksum request built from the conversation list, then hands over
 * to the subclass's startActionTask. Each failure maps to a numeric result, and every path ends
 * with a tracked event and a finish notification. On backup, SmsBackupContactVisitor walks the
 * checksum response month by month, queries local messages and uploads them in batches of 1000. On
 * restore, saveSms2Db inserts or updates cloud messages using a key-to-locked cache.
 * progressStatus holds the current phase, and notifySubProgress turns it into a 0–100 percentage.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SmsWriteOpUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.util.ChecksumUtil;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsBackupRequest;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsBackupResponse;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsRestoreRequest;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsRestoreResponse;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;
import com.lenovo.leos.cloud.sync.row.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.sync.row.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.sync.row.smsv2.helper.SmsConverChecksumBuilder;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2Impl;
import com.lenovo.leos.cloud.sync.row.smsv2.util.SmsVisitor;
import com.lenovo.leos.cloud.sync.row.smsv2.util.StepProgressListener;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 短信备份/恢复抽象类.
 *
 */
public abstract class SmsTaskAbs extends TaskAdapter {
	/**
	 * Phase codes stored in progressStatus; notifySubProgress maps each one to its own percentage
	 * band and getStatusDiscription maps it to a label.
	 */
	public static final int ONGOING_BACKUP_AFT = 1008;
	public static final int ONGOING_MOCK_GZIP = 1004;
	public static final int ONGOING_MOCK_ENCRPYT = 1003;
	public static final int ONGOING_CHECKSUM_NET = 1002;
	public static final int ONGOING_CHECKSUM_PRE = 1001;
	public static final int ONGOING_BACKUP_NET = 1005;
	/**
	 * batchUploadSms posts the request only once it holds at least this many messages.
	 */
	public static final int MAX_UPLOAD_SMS_SIZE = 1000;
	/**
	 * Values returned by getSyncType; only SMS_TYPE_CHECKSUM makes start() fetch a checksum
	 * response first.
	 */
	public static final int SMS_TYPE_NO_CHECKSUM = 1; 
	public static final int SMS_TYPE_CHECKSUM = 2; 
	public static final int SMS_TYPE_NO_OPERATE = 0; 
	protected static final String TAG = "SmsTaskAdapter";
	protected int backupType;
	/**
	 * Accumulated by singleBackup and saveSms2Db, then reported in the tracked event and the
	 * finish bundle.
	 */
	protected int countOfAdd;
	protected int countOfUpdate;
	protected SmsDaoV2 dao;
	/**
	 * Assigned only on the checksum path in start(), so bactchUploadSmsByChecksum must run only
	 * after that path has set it.
	 */
	protected ChecksumResponse smsChecksumResp;
	protected SmsServiceV2 serviceV2;
	/**
	 * Read by the checksum builder and by buildSmsConversWhere to map phone numbers to thread ids;
	 * replace it through setSmsConversation before start().
	 */
	protected List<SmsConversation> smsConversation;
	/**
	 * @return
	 * 短信备份集合(checksum,非checksum)
	 */
	protected abstract int getSyncType();
	protected boolean isCacheSmsKey = false;
	/**
	 * Maps an SMS key to its locked value; saveSms2Db uses it to choose between insert, update or
	 * skip. It is handed to the checksum builder only when isCacheSmsKey is true.
	 */
	protected Map<String, Integer> cacheSmsKey2Locks = new HashMap<String, Integer>();
	public SmsTaskAbs(Context context) {
		super(context);
		dao = new SmsDaoV2Impl(this.context);
		serviceV2 = new SmsServiceV2Impl(context);
		smsConversation = new ArrayList<SmsConversation>();
	}

	protected void setSmsConversation(List<SmsConversation> smsConversation) {
		this.smsConversation = smsConversation;
	}
	@Override
	public int start() {
		// A restore that cannot write SMS ends at once with result 10, without touching the
		// network.
		if ((this instanceof SmsRestoreTask) && (!SmsWriteOpUtil.isWriteEnabled(context))) {
			result = 10; 
			Log.d(TAG, "can't restore sms:" + result + ",this instance:" + this);
			onTaskFinishAction();
			notifyFinish();
		} else {
			long start = System.currentTimeMillis();
			try {
				// Status 1 reports 0 percent and status 1000 reports 1 percent, which makes the
				// reachability check visible.
				setProgressStatus(1);
				notifySubProgress(1);
				setProgressStatus(1000);
				notifySubProgress(0.5f);
				// An unreachable server is raised as an IOException, so it lands in that handler
				// and becomes -3, or 1 if cancelled.
				if (!Utility.isServerReachable(context, this.netCancelLister)) {
					throw new IOException();
				} else {
					this.notifySubProgress(1);
					taskInitAction();
					// Read after taskInit, so the subclass's initialisation can decide the sync
					// type.
					this.backupType = getSyncType();
					if (this.backupType == SMS_TYPE_CHECKSUM) {
						Log.d("butnet","startChecksumTask ...");
						smsChecksumResp = startChecksumTask();
						Log.d("butnet","startChecksumTask finish " + result);
					}
					// startChecksumTask sets result to -2 when the server reports an error, and
					// then the sync action is skipped.
					if (result == 0) {
						Log.d("butnet","startSyncActionTask ...");
						startSyncActionTask();
						Log.d("butnet","startSyncActionTask finish " + result);
					}
					// Status 10000 makes setProgressStatus and notifyProgress report completion at
					// 100.
					setProgressStatus(10000);
					notifyProgress(1);
				} 
			} catch (STAuthorizationException ste) {
		    	Log.d("butnet","smsrestore exception",ste);
				ReaperUtil.traceThrowableLog(ste);
				result = 4;
			}catch (UserCancelException uce){
				Log.d("butnet","smsrestore exception",uce);
				result = 1;
			}catch(UnknownHostException unhe){
				Log.d("butnet","smsrestore exception",unhe);
				ReaperUtil.traceThrowableLog(unhe);
				result = 6;
			}catch (IOException ioe) {
		    	Log.d("butnet","smsrestore exception",ioe);
				ReaperUtil.traceThrowableLog(ioe);
				result = isCancelled() ? 1 : -3;
			} catch (Exception e) {
		    	Log.d("butnet","smsrestore exception",e);
				ReaperUtil.traceThrowableLog(e);
				if (isCancelled()) {
					result = 1;
				} else {
					result = 2;
				}
			} finally {
				// Runs on every path, so the event is tracked and listeners are notified even on
				// failure. start() itself always returns 0, and the outcome lives in result.
				taskFinishAction(start);
				long end = System.currentTimeMillis();
				notifyFinish();
				Log.d(TAG, "time cost:" + (end-start)/1000);
			}
		}
		return 0;
	}


	private void taskFinishAction(long start) {
		// report when task finished
		reaperRecord("PCMSms", "SMB", Utility.getUserName(context), result, System.currentTimeMillis() - start, "1", countOfAdd + countOfUpdate);
		onTaskFinishAction();
	}

	/**
	 * Fills tracking slots 1 to 3 with the user, the change count and a fixed "0", then tracks the
	 * event with the category, action, user and result.
	 */
	protected void reaperRecord(String category, String action, String currentUser, int result, long cost, String operateType, int changeNum){
		ReaperUtil.setParam(1, "userName", currentUser);
		ReaperUtil.setParam(2, "smsNum", "" + changeNum);
		ReaperUtil.setParam(3, "isAauto", "0");
		ReaperUtil.trackEvent(category, action, currentUser, result);
	}
	/**
	 * use to finish some job
	 */
	protected abstract void onTaskFinishAction();

	/**
	 * A non-zero server result stores the error text and sets result to -2, but the response is
	 * still returned. Cancellation is checked only after the request completes.
	 */
	private ChecksumResponse startChecksumTask() throws Exception  {
		ChecksumResponse checksumResponse = getChecksumResponse();
		if (checksumResponse.getResult() == 0) {
		} else {
			this.errorMsg = checksumResponse.getError();
			result = -2; // server error happen
		}
		if (isCancelled()) {
			throw new UserCancelException();
		}
		return checksumResponse;
	}

	/**
	 * The request is built from the conversation list while progress moves through the 1–41 band.
	 * It is then posted to the checksum endpoint, and the gzip response is parsed as text.
	 */
	private ChecksumResponse getChecksumResponse() throws Exception {
		setProgressStatus(ONGOING_CHECKSUM_PRE);
		SmsConverChecksumBuilder checksumBuilder = new SmsConverChecksumBuilder
				(context, smsConversation);
		
		isSetCacheSmsKey(checksumBuilder);
		
		ChecksumRequest checksumRequest = checksumBuilder
				.buildChecksumRequest(new StepProgressListener() {
					@Override
					public boolean onStepProgress(int cur, int total,
							Bundle params) {
						// For example, cur 0 of total 4 gives 0.25 and reports 1 + 10 = 11.
						// Returning false once cancelled signals the builder to stop.
						notifySubProgress((float) (cur + 1) / total);
						return !isCancelled();
					}
				});
		// Checked before the network call so that a cancelled build sends no request.
		if (isCancelled()) {
			throw new UserCancelException();
		}
		setProgressStatus(ONGOING_CHECKSUM_NET);
		String requestUrl = "pcs/v3/checksum?gzip=true";
		HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, requestUrl);
		InputStream is = super.postRequest(uriMaker,checksumRequest);
		return new ChecksumResponse(readTextFromGzipStream(is));
	}

	/**
	 * The builder receives the cache flag and shared map only when isCacheSmsKey is set.
	 */
	private void isSetCacheSmsKey(SmsConverChecksumBuilder checksumBuilder) {
		if (isCacheSmsKey) {
			checksumBuilder.setCacheSmsKey(isCacheSmsKey);
			checksumBuilder.setCacheSmsKey2Locks(cacheSmsKey2Locks);
		}
	}

	private void taskInitAction() {
		setProgressStatus(1);
		taskInit();
		setProgressStatus(1000);
	}
	/**
	 * customize some task operation,ex backup,restore
	 */
	protected abstract  void taskInit();

	/**
	 * @param process current process
	 */
	protected void setProgressStatus(int process){
		// Reporting 1 before switching closes the previous phase at its top value; leaving
		// ONGOING_CHECKSUM_PRE, for example, reports 41.
		notifySubProgress(1);
		this.progressStatus = process;
		if (process == 10000) {
			notifySubProgress(1);
		}
	}
	/**
	 * Offset added to every phase band in notifySubProgress; it stays 0 unless a subclass changes
	 * it.
	 */
	protected int virtualTaskProgressNumber = 0;
	
	/**
	 * Shows the encrypt step for 800 ms without transforming any data, and an interrupt is
	 * swallowed.
	 */
	protected void mockEncrpyt() {
		try {
			setProgressStatus(ONGOING_MOCK_ENCRPYT);
			Thread.sleep(800);
			if (cancelled) {
				return;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	protected void mockGzip() {
		try {
			setProgressStatus(ONGOING_MOCK_GZIP);
			Thread.sleep(800);
			if (cancelled) {
				return;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Identifies the device by LenovoID device id and the PID from Utility; the restore variant
	 * below does the same.
	 */
	protected SmsBackupRequest getDefSmsBackupRequest() {
		// 从context获取imei:
		String imei = LenovoIDApi.getDeviceId(context);
		// 从Utility获得pid
		String pid = Utility.getPID(context);
		return new SmsBackupRequest(imei, pid);
	}

	protected SmsRestoreRequest getDefSmsRestoreRequest() {
		// 从context获取imei:
		String imei = LenovoIDApi.getDeviceId(context);
		// 从Utility获得pid
		String pid = Utility.getPID(context);
		return new SmsRestoreRequest(imei, pid);
	}
	
	/**
	 * A request with no data succeeds without any network call. A non-zero server result stores
	 * the error text and returns false. removeDate runs in every case, including when the post
	 * throws.
	 */
	protected boolean singleBackup(SmsBackupRequest requestBody) throws IOException, STAuthorizationException, Exception {
		boolean success = true;
		try {
			if (requestBody.getDataArray().length() == 0) {
				Log.d(TAG, "requestBody里面没有data数据，直接返回true");
			} else {
				SmsBackupResponse backupResponse = doSmsBackup(requestBody);
				Log.d(TAG, "想要上传：" + requestBody.getDataArray().length()
						+ "个,实际备份了：" + backupResponse.getAddNum() + "个，"+ requestBody);
				// This local variable shadows the field, so the task's result is left for the
				// caller to set.
				int result = backupResponse.getResult();
				if (result == 0) {
					countOfAdd += backupResponse.getAddNum();
					countOfUpdate += backupResponse.getUpdateNum();
				} else {
					errorMsg = backupResponse.getError();
					success =  false;
				}
			}
		} finally {
			requestBody.removeDate();
		}
		return success;
	}
	
	/**
	 * Returns null when the request carries no data, so callers must handle a null response.
	 */
	protected SmsRestoreResponse singleRestore(SmsRestoreRequest requestBody) throws IOException, STAuthorizationException, UserCancelException{
		 
		SmsRestoreResponse response = null;
		if (requestBody.getDataArray().length() == 0) {
			Log.d(TAG, "requestBody里面没有data数据，直接返回true");
		} else {
			response = doSmsRestore(requestBody);
		}
		return response;
	}
	/**
	 * Posts to the paging revert endpoint over SSL and parses the gzip body.
	 */
	private SmsRestoreResponse doSmsRestore(SmsRestoreRequest requestBody) throws IOException, STAuthorizationException, UserCancelException{
		String contactBckupUrl = "pcs/v3/paging/revert?gzip=true";
		HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, contactBckupUrl);
		uriMaker.setSSL(true);
		InputStream is = postRequest(uriMaker, requestBody);
		return new SmsRestoreResponse(readTextFromGzipStream(is));
	}
	
	private SmsBackupResponse doSmsBackup(SmsBackupRequest requestBody)
			throws IOException, STAuthorizationException, Exception  {
		String contactBckupUrl = "pcs/v3/backup?gzip=true";
		HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, contactBckupUrl);
		uriMaker.setSSL(true);
		InputStream is = postRequest(uriMaker, requestBody);
		return new SmsBackupResponse(readTextFromGzipStream(is));
	}
	
	/**
	 * Sends only when at least 1000 messages are queued: 999 sends nothing, 1000 posts through
	 * singleBackup. A smaller remainder waits for the final singleBackup in the visitor overload.
	 * cur is not read.
	 */
	protected boolean batchUploadSms(int cur,SmsBackupRequest requestBody)
			throws IOException, STAuthorizationException, Exception  {
		// 每1000条上传一次
		boolean success = true;
		if (requestBody.getDataArray().length() < MAX_UPLOAD_SMS_SIZE) {
			//do nothing
		} else {
			success = singleBackup(requestBody);
		}
		return success;
	}

	/**
	 * A cancel noticed after the action becomes UserCancelException, which start() maps to result
	 * 1.
	 */
	protected void startSyncActionTask() throws IOException,
			STAuthorizationException, Exception  {
		startActionTask();
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	protected abstract void startActionTask() throws UserCancelException, IOException, STAuthorizationException, Exception;

	/**
	 * Steps through the encrypt and gzip phases, 800 ms each, then enters the upload band starting
	 * at 44 percent.
	 */
	protected void mockProgress() throws UserCancelException {
		mockEncrpyt();// mock加密
		mockGzip(); // mock gzip
		setProgressStatus(ONGOING_BACKUP_NET); // 正式进入上传
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	/**
	 * One request body is filled across both the added and the differing checksum entries.
	 * Whatever is left below 1000 after traversal is sent by the final singleBackup, and a failure
	 * there sets result -2.
	 */
	private void batchUploadSms(SmsBackupContactVisitor backupContactVisitor) throws IOException,
			STAuthorizationException, Exception  {
		SmsBackupRequest requestBody = getDefSmsBackupRequest();
		backupContactVisitor.setRequestBody(requestBody);
		smsChecksumResp.traverseContactCAdd(backupContactVisitor);
		if (isCancelled()) {
			throw new UserCancelException();
		}
		smsChecksumResp.traverseContactDiff(backupContactVisitor);
		if (isCancelled()) {
			throw new UserCancelException();
		}
		if (!singleBackup(requestBody)) {
			result = -2; // server error happen
		}
		notifySubProgress(1);
	}
	/**
	 * @throws IOException
	 * @throws STAuthorizationException
	 * @throws Exception
	 */
	protected void bactchUploadSmsByChecksum(SmsBackupContactVisitor backupContactVisitor) throws IOException,
			STAuthorizationException, Exception {
		// When the checksum response lists nothing added or changed, the task succeeds without
		// uploading.
		if (!smsChecksumResp.hasCAdd() && !smsChecksumResp.hasDiff()) {
			result = 0; // 不用上传
		} else {
			this.batchUploadSms(backupContactVisitor);
		}
	}


	/**
	 * Runs only while result is 0. Types other than 1 or 2 are logged and skipped, and messages in
	 * filterList are skipped. An uncached key is inserted; a cached key whose locked value differs
	 * is updated; otherwise nothing happens. mockProgress runs at most once per call, before the
	 * first write.
	 */
	protected void saveSms2Db(List<Sms> smsAllCloud, List<Sms> filterList, int total, int offset) 
			throws UserCancelException{
		if (this.result == 0) {
			boolean isMockProgress = false;
			Log.d("butnet","smsAllCloud.size() " + smsAllCloud.size());
			for (int i = 0; i < smsAllCloud.size(); i++) {
				if (isCancelled()) {
					throw new UserCancelException();
				}
				Sms sms = smsAllCloud.get(i);
				 
				if (sms.type != 1 && sms.type != 2) {
					Log.d("butnet","sms type error: " + sms.toString());
				} else {
					if (filterList != null && filterList.contains(sms)) {
						continue;
					} 
				    String smsKey = ChecksumUtil.buildSmsKey(sms.uid());
					Integer cacheLocked = cacheSmsKey2Locks.get(smsKey);
					if (cacheLocked == null) {
						if (!isMockProgress) { 
							mockProgress();
							isMockProgress = true;
						}
						// Needs both offset and total non-zero. For example, offset 100, i 9 and
						// total 400 give 110/400 = 0.275, which in the upload band reports 44 + 15
						// = 59.
						if (offset != 0 && total != 0) { 
							notifySubProgress((offset + i +1 ) / (float) total);
						}
						countOfAdd += insertSms(sms); 
						// Caching the key right after inserting means a duplicate later in the
						// same list is seen as cached and not inserted again.
						cacheSmsKey2Locks.put(smsKey, sms.locked);
					} else {
						if (cacheLocked.intValue() != sms.locked) { 
							if (!isMockProgress) {  
								mockProgress();
								isMockProgress = true;
							}
							updateSms(sms);
							countOfUpdate ++;
							cacheSmsKey2Locks.put(smsKey, sms.locked);
						}
					}
				}
			}
			// The commit's return value also counts toward countOfAdd.
			countOfAdd += serviceV2.commit();
			Log.d("butnet","smsAllCloud.size() " + smsAllCloud.size() + " finish");
		}
	}

	private void updateSms(Sms sms) {
		serviceV2.updateSmsOpertion(sms);
	}

	private int insertSms(Sms sms) {
		return serviceV2.insertSmsOpertion(sms);
	}

	
	/**
	 * Each phase has its own band: checksum build 1–41, checksum post 41–42, encrypt 42–43, gzip
	 * 43–44, upload 44–99, after-upload 95–99. Status 1 gives 0, 1000 gives 1, 10000 gives 100.
	 * The (int) cast truncates, so the 1-wide bands reach their top only at 1.0.
	 */
	protected void notifySubProgress(float subProgress) {
		switch (progressStatus) {
		case 1:
			notifyProgress(0);
			break;
		case 1000:
			notifyProgress(1);
			break;
		case ONGOING_CHECKSUM_PRE:
			notifyProgress(virtualTaskProgressNumber + 1 + (int) (40* subProgress));
			// FAKE CHACHEKSUM PROGRESS
			break;
		case ONGOING_CHECKSUM_NET:
			notifyProgress(virtualTaskProgressNumber  + 41 + (int) (1* subProgress));
			// FAKE CHACHEKSUM POST
			break;
		case ONGOING_MOCK_ENCRPYT:
			notifyProgress(virtualTaskProgressNumber + 42 + (int) (1* subProgress)); // mock加密
			break;
		case ONGOING_MOCK_GZIP:
			notifyProgress(virtualTaskProgressNumber + 43 + (int) (1* subProgress)); // mock gzip
			break;
		case ONGOING_BACKUP_NET: // 正式进入上传
			// For example, subProgress 0.5 gives 55 × 0.5 = 27.5, truncated to 27, which reports
			// 71.
			notifyProgress(virtualTaskProgressNumber + 44 + (int) (55 * subProgress));
			break;
		case ONGOING_BACKUP_AFT: 
			notifyProgress(virtualTaskProgressNumber + 95 + (int) (4 * subProgress));
			break;
		case 10000:
			notifyProgress(100);
			break;
		default:
			break;
		}
	}

	
	@Override
	public String getStatusDiscription(int progressStatus) {
		Resources res = context.getResources();
		String msg = "";
		switch (progressStatus) {
		case 1:
		case 1000:
		case ONGOING_CHECKSUM_PRE:
		case ONGOING_CHECKSUM_NET:
			msg = res.getString(R.string.progress_sms_backup_check);
			break;
		case ONGOING_MOCK_ENCRPYT:
			msg = res.getString(R.string.progress_sms_backup_encrpty); // 加密
			break;
		case ONGOING_MOCK_GZIP:
			msg = res.getString(R.string.progress_sms_backup_gzip); // GZIP
			break;
		case ONGOING_BACKUP_NET:
		case ONGOING_BACKUP_AFT:
			msg = res.getString(R.string.progress_sms_backup_doing); // 上传中
			break;
		default:
			break;
		}
		return msg;
	}

	@Override
	protected void addOtherFinishParam(Bundle params) {
		params.putInt("countOfAdd", countOfAdd);
		params.putInt("countOfUpdate", countOfUpdate);
	}
	
	/**
	 * backup sms adapter
	 *
	 */
	protected class SmsBackupContactVisitor implements ChecksumResponse.Visitor{
		private SmsBackupRequest requestBody;
		private SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
		/**
		 * Denominator for upload progress, set through setAllTotal before traversal.
		 */
		private int allTotal= 0;
		/**
		 * Running count of messages seen in earlier visits, so progress keeps growing across
		 * months.
		 */
		private int lastQueryTotal = 0;
		
		@Override
		public void onVisit(float progress, String month, String... phoneList) {
			if (!isCancelled()) {
			// Sorting is required for the binarySearch below, and it reorders the caller's varargs
			// array in place.
			Arrays.sort(phoneList);
		    try {
				String monthDateWhere = buildMonthDateWhere(month);
				String cWhere = buildSmsConversWhere(smsConversation,phoneList);
				
				String where = cWhere + monthDateWhere;
				int ontimeTotal = serviceV2.getSmsSize(where);
				
				SmsVisitor visitor = new SmsVisitor() {
					@Override
					public boolean onVisit(Sms sms,int cur, int total,int offset) 
							throws IOException,STAuthorizationException, Exception {
						// For example, 300 messages from earlier months, cur 4 and offset 0 give
						// realCur 304, which reports 305/allTotal.
						int realCur = cur+offset+lastQueryTotal;
						notifySubProgress((realCur+1)/(float)allTotal);
						// A null address is treated as an empty string before formatting and
						// matching.
						String addr = (sms.address == null ? "" : sms.address);
						String phoneNum = SmsUtil.formatPhone(addr);
						if (Arrays.binarySearch(phoneList, phoneNum)>=0){
							requestBody.addSms(sms);
						}
						// Called after every message; returning false stops the query with result
						// -2.
						if (!batchUploadSms(cur, requestBody)) {
							result = -2; // server error happen
							return false;
						}
						return !isCancelled();
					}
				};
				serviceV2.batchQuerySmsForWhere(visitor,where,ontimeTotal);
				lastQueryTotal+=ontimeTotal;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		}

		/**
		 * Builds " thread_id in ('a','b') ". For each phone, every conversation whose formatted
		 * address matches adds its thread id; if none matches, the id comes from
		 * queryThreadIdByPhoneNum. A null or empty conversation list yields " 1=1 ", so only the
		 * month range filters.
		 */
		private String buildSmsConversWhere(
				List<SmsConversation> smsConversation,
				String[] phoneList) {
			String s = " 1=1 ";
			if (smsConversation != null && smsConversation.size() != 0){
				StringBuilder sb = new StringBuilder();
					sb.append (" thread_id in ( ");
				int first = 0;
				for (String phone:phoneList){
					boolean isFindThreadId = false;
					for (int i = 0 ;i < smsConversation.size() ; i++){
						SmsConversation convers = smsConversation.get(i);
						String conversPhone = SmsUtil.formatPhone(convers.address);
						if (phone.equals(conversPhone)){
							if(first > 0){
								sb.append(",");
							}
							sb.append("'");
							sb.append(convers.getThread_id());
							sb.append("'");
							first++;
							isFindThreadId = true;
						}
					}
					if(!isFindThreadId){
						int threadId = serviceV2.queryThreadIdByPhoneNum(phone);
						if(first > 0){
							sb.append(",");
						}
						sb.append("'");
						sb.append(threadId);
						sb.append("'");
						first++;
					}
					
				}
				sb.append (" ) ");
				s =  sb.toString();
			}
			return s;
		}

		/**
		 * Returns a half-open range from the start of the month to the start of the next, in
		 * milliseconds, using the default Calendar time zone.
		 */
		private String buildMonthDateWhere(String month) throws ParseException {
			Calendar cal = Calendar.getInstance();
			cal.setTime(df.parse(month));
			String beginTime = String.valueOf(cal.getTimeInMillis());
			cal.add(Calendar.MONTH, 1);
			String endTime = String.valueOf(cal.getTimeInMillis());
			return " and date>="+beginTime+" and date<" +endTime;
		}

		public void setRequestBody(SmsBackupRequest requestBody) {
			this.requestBody = requestBody;
		}

		public void setAllTotal(int allTotal) {
			this.allTotal = allTotal;
		}
	}

}
