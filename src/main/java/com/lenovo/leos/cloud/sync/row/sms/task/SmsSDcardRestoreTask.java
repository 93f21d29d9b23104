/*
 * Restores text messages from a package file on storage into the phone's message store. start
 * first indexes every existing message by uid into smsUid2Id, then has the reader hand each JSON
 * entry to importSMSFromJson, which parses it and passes it to save. save inserts messages whose
 * uid is not yet indexed and updates those whose locked flag differs. Each failure becomes a
 * result code. The finally block always records the event, clears the index, turns the result into
 * 1 when cancelled, and notifies finish.
 */
package com.lenovo.leos.cloud.sync.row.sms.task;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.exception.SmsWritePermissionException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsRestoreResponse;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class SmsSDcardRestoreTask extends SmsTaskAdapter {

	public static final String TAG = "SmsSDcardRestoreTask";

	public static final int STATUS_ONGOING_RESTORE_DOING = 1005;
	public static final int STATUS_ONGOING_RESTORE_UPDATECONVERSATION = 1006;

	/**
	 * Counts of inserted and updated messages; they are reported in the finish bundle and summed
	 * for the event record.
	 */
	private int smsRestoreCount = 0;
	private int localNumberTotal = 0;
	private int progresscount = 0;
	private long startTime;
	private int smsRestoreUpdateCount = 0;
	/**
	 * Only the constructor taking a file path sets this, and start needs it to read entries.
	 */
	private PackageFileReader reader;

	public SmsSDcardRestoreTask(Context context) {
		super(context);
	}

	public SmsSDcardRestoreTask(Context context, String filePath) {
		super(context);
		reader = new PackageFileReader(filePath);
	}

	@Override
	public int start() {
		startTime = System.currentTimeMillis();
		// Switching status 1 and then DOING makes notifySubProgress report 0 and then 5.
		this.setProgressStatus(1);
		try {
			Log.d("butnet", "SmsSDcardRestoreTask start " + startTime);
			setProgressStatus(STATUS_ONGOING_RESTORE_DOING);
			// Must run before the restore, because save looks up every message in the index built
			// here.
			traverseExistSms();
			startSDcardRestoreSms();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = 100;
		} catch (JSONException e) {
			e.printStackTrace();
			result = 2;
		} catch (UserCancelException e) {
			e.printStackTrace();
			result = 1;
		} catch (IOException e) {
			e.printStackTrace();
			result = 2;
		} catch (SmsWritePermissionException e) {
			e.printStackTrace();
			Log.d(TAG, "SmsWritePermissionException:" + e.getMessage());
			result = 10;
		} catch (Exception e) {
			e.printStackTrace();
			result = 2;
		} finally {
			String account = Utility.getUserName(context);
			reaperRecord("PCMSDcardSMS", "SSMR", account,
					result, System.currentTimeMillis() - startTime, "2",smsRestoreUpdateCount+smsRestoreCount);
			if (smsUid2Id != null) {
				smsUid2Id.clear();
			}
			// Cancellation wins over any other outcome, including one already caught as an
			// exception.
			result = isCancelled()?1:result;
			Log.d("butnet", "SmsSDcardRestoreTask finish " + result);
			notifyFinish();
		}
		return result;
	}

	/**
	 * Deletes the conversations whose thread_id is below 1.
	 */
	protected void updateConversations() {
		try {
			Uri conversationUri = Uri.parse("content://mms-sms/conversations");
			// Failures are only logged, so a delete error never ends a restore.
			context.getContentResolver().delete(conversationUri, "thread_id<1", null);
		} catch (Exception e) {
			Log.d("butnet", "SmsRestoreTask updateConversations", e);
		}
	}
	
	private void startSDcardRestoreSms() throws Exception {
		reader.read(new PackageFileReader.ReaderCallback() {
			
			@Override
			public void onReadEntry(String json) throws Exception {
				importSMSFromJson(json);
			}
		});
	}
	
	private void importSMSFromJson(String jsonStr) throws JSONException,
	UserCancelException, FileNotFoundException, SmsWritePermissionException {
		SmsRestoreResponse smsResponse = new SmsRestoreResponse(jsonStr);
		this.localNumberTotal = smsResponse.getLocalNumber();
		// An entry reporting zero messages is treated like a missing file (result 100); this also
		// keeps the progress division below from dividing by zero.
		if (localNumberTotal == 0) {
			throw new FileNotFoundException();
		}
		this.save(smsResponse);
	}

	private void save(SmsRestoreResponse smsResponse) throws UserCancelException, SmsWritePermissionException {
		List<Sms> smsAllCloud = smsResponse.getAllSms();
		if(!SmsUtil.checkWriteSmsPermission(false)) {
			throw new SmsWritePermissionException();
		}
		for (final Sms sms : smsAllCloud) {
			if (isCancelled()) {
				throw new UserCancelException();
			}
			// Index values are {id, locked}, built by traverseExistSms or added as messages are
			// inserted.
			Integer[] smsId = smsUid2Id.get(sms.uid());
			progresscount++;
			// Maps progress into 5..95; for example, with 200 messages, the 100th gives
			// 100*90/200+5 = 50.
			notifyProgress(progresscount * 90 / localNumberTotal + 5);
			// Type 3 messages still advance progress but are never written.
			if (sms.type == 3)
				continue;
			if (smsId == null || null == smsId[0]) {
				String recordId = smsDao.createSms(context, sms);
				smsRestoreCount++;
				// Indexing the new row means a later entry with the same uid is not inserted
				// again.
				smsUid2Id.put(sms.uid(), new Integer[] {Integer.valueOf(recordId), sms.locked});
			} else {
				// Only a change in the locked flag triggers an update; other differing fields are
				// left as stored.
				if(smsId[1].intValue() != sms.locked) {
					sms.id = smsId[0];
					smsDao.updateSms(context, sms);
					smsRestoreUpdateCount++;
				}
			}
		}
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		String discription = "";
		Resources res = context.getResources();
		switch (progressStatus) {
			case 1:
			case STATUS_ONGOING_RESTORE_DOING:
			case STATUS_ONGOING_RESTORE_UPDATECONVERSATION:
			// Any other status yields an empty string.
			discription = res.getString(R.string.progress_sms_restore_doing);
			break;
		}
		return discription;
	}

	@Override
	protected void notifySubProgress(float newProgress) {
		switch (this.progressStatus) {
		case 1:
			this.notifyProgress(0);
			break;
		case STATUS_ONGOING_RESTORE_DOING:
			this.notifyProgress(5);
			break;
		case STATUS_ONGOING_RESTORE_UPDATECONVERSATION:
			this.notifyProgress(95);
			break;
		case 10000:
			this.notifyProgress(100);
			break;
		}
	}

	@Override
	protected void addOtherFinishParam(Bundle data) {
		data.putInt("countOfAdd", smsRestoreCount);
		data.putInt("countOfUpdate", smsRestoreUpdateCount);
		data.putLong("costTime", System.currentTimeMillis() - startTime);
	}
	private void traverseExistSms() {
		smsUid2Id = new HashMap<String, Integer[]>();
		smsDao.traverseAllSms(context, new SmsDao.Visitor() {
			@Override
			public boolean onVisit(final Sms sms, int cur, int total) {
				// Stops the traversal as soon as the task is cancelled.
				Integer[] smsIds = {sms.id, sms.locked};
				smsUid2Id.put(sms.uid(), smsIds);
				return !isCancelled();
			}
		}, "date");
	}
}
