/*
 * Uploads contact photos to the server as a batched stream. When backupType is 2, start() first
 * builds a checksum of the local photos, posts it, and uploads only the portraits the server
 * reports as differing or deleted on its side; otherwise it uploads every stored photo. Building
 * the checksum fills sid2cidMap, and streamBackupPortrait later reads it, so the compare must run
 * before the upload. Photos are queued on a PhotoStreamUploader and sent every 30 items, with one
 * more send for the rest. Progress runs 0–35 while scanning the local database, 35–40 during the
 * request, 40–90 during the upload, and 100 on success.
 */
package com.lenovo.leos.cloud.sync.row.contact.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ContactPhotoBackupRequest;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.Visitor;
import com.lenovo.leos.cloud.sync.row.contact.task.net.PhotoStreamUploader;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactPhotoProxy;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactPhotoBackupTask extends BaseTaskAdapter{
	private static final String TAG = "ContactPhotoBackupTask";
	
	/**
	 * Maps a sourceid to the raw contact's _id (not its contact_id); the upload path looks raw
	 * contacts up by this value.
	 */
	private Map<String, Integer> sid2cidMap = new HashMap<String, Integer>();
	private Map<String, Integer> sid2fieldIdMap = new HashMap<String, Integer>();
	
	/**
	 * Recreated at the start of each start() call; cancel() forwards to it.
	 */
	private PhotoStreamUploader netTask = null;
	
	public static final int STATUS_ONGOING_DIFF_DB = 1001;
	public static final int STATUS_ONGOING_DIFF_NET = 1002;
	public static final int STATUS_ONGOING_BACKUP = 1003;
	/**
	 * The number of queued photos after which the uploader sends a batch.
	 */
	private static final int PHOTO_PAGE_NUMBER = 30;
	
	/**
	 * Reported to listeners as "photoBackuped" in the finish params.
	 */
	public int syncedNumber = 0;

	
	public void initNetTask() {
		netTask = new PhotoStreamUploader(context, "v4/stream/photobackup.action");
	}
	
	public ContactPhotoBackupTask(Context context) {
		super(context);
	}
	
	@Override
	public int start() {
		try {
			initNetTask();
			if(!Utility.isServerReachable(context, netCancelLister)) {
				throw new IOException();
			}

			ChecksumResponse checksumBody = null;
			// The server compare only happens when backupType is 2; for any other value
			// checksumBody stays null and the full upload path is taken.
			if(backupType == 2) {
				checksumBody = doPhotoCompare(context);
				if(checksumBody.getResult() != 0) {
					errorMsg = checksumBody.getError();
					if(checksumBody.getResult() == 2)
						result = -3;
					else
						result = -2;
					// This return still passes through the finally block, so notifyFinish runs.
					return result;
				}
			}

			doPortraitBackup(checksumBody);
			
			if(result == 0) {
				setProgressStatus(10000);
			}
			
		} catch (STAuthorizationException e) {
			e.printStackTrace();
			result = 4;
		} catch (UserCancelException e) {
			result = 1;
		} catch (UnknownHostException e) {
			result = 6;
		} catch (IOException e) {
			if(!isCancelled())
				result = -3;
			else
				result = 1;
		} catch (Exception e) {
			// A generic failure gives 1 if cancelled, otherwise 2; it is always traced, and the
			// stack is printed only when not cancelled.
			if(isCancelled())
				result = 1;
			else
				result = 2;
			ReaperUtil.traceThrowableLog(e);
			if(!isCancelled()) {
				e.printStackTrace();
			}
		} finally {
			notifyFinish();
		}
		return result;
	}
	
	private void doPortraitBackup(ChecksumResponse checksumBody) throws Exception {
		String deviceId = LenovoIDApi.getDeviceId(context);
		String pid = Utility.getPID(context);
		ContactPhotoBackupRequest request = new ContactPhotoBackupRequest(deviceId, pid);
		if(backupType == 2) {
			// When the server reports no portraits, nothing is uploaded and the result is left as
			// it is.
			if(checksumBody.getPortraitNumber() == 0)
				return;
			setProgressStatus(STATUS_ONGOING_BACKUP);
			doAddPortraitOperations(request, checksumBody);
		} else {
			setProgressStatus(STATUS_ONGOING_BACKUP);
			doAddPortraitOperations(request);
		}
	}
	
	private void doAddPortraitOperations(final ContactPhotoBackupRequest request) throws Exception {

			// Selects photo-mimetype data rows whose DATA15 blob is non-null.
			final String where = ContactsContract.Data.MIMETYPE + " = ? and " + ContactsContract.Data.DATA15 + " is not null ";
			final String[] whereArg = {ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
			// The visitor cannot throw out of onVisit, so an upload error is stored here, the
			// visitor returns false, and the error is rethrown after the traversal.
			final Exception[] uploadError = new Exception[1];
			contactDao.traverseContactData(new RawContactDao.DataVisitor() {
				int photoCount = 0;
				@Override
				public boolean onVisit(Data data, int cursor, int size) {
					boolean result = false;
					RawContact rawcontact = contactDao.queryRawContact(data.raw_contact_id);
					String sid = rawcontact.sourceid;
					if (sid != null) {
						byte[] photoBytes = data.data15;
						if(photoBytes != null && photoBytes.length > 0) {				//头像不能为空
							addPhotoMimeItem2Task(sid, rawcontact.contact_id);
							photoCount ++;
							syncedNumber++;
							// This sends a batch on every 30th photo: with 65 photos, sends happen
							// at 30 and 60, and the final execute below sends the last 5.
							if( photoCount != 0 && (photoCount % PHOTO_PAGE_NUMBER == 0)) {
								try {
									netTask.execute();
								} catch (Exception e) {
									e.printStackTrace();
									uploadError[0] = e;
									return result;
								}
							}
						}
					}
					// This maps the cursor position onto 40–90; for example, cursor 15 of 30 gives
					// 40 + 25 = 65.
					notifyProgress(40 + (int)(50 * (1.0f * cursor/size)));
					result = !isCancelled();				
					return result;
				}
			}, where, whereArg, null);
			if (uploadError[0] != null) {
				throw uploadError[0];
			}
			// The final send covers the items left after the last full batch.
			netTask.execute();

			
	}
	
	private void doAddPortraitOperations(final ContactPhotoBackupRequest request, ChecksumResponse checksumBody) throws Exception {
		int photoCount = 0;
		// Server-side differing portraits come first in the list, followed by portraits deleted on
		// the server.
		List<String> contactSidList = getAddPhotoContactSidList(request, checksumBody);
		int len = contactSidList.size();
		// The index is 1-based so that progress reaches 90 on the last item; streamBackupPortrait
		// subtracts one for the list lookup.
		for (int i = 1; i <= len; i++) {
			streamBackupPortrait(request, contactSidList, i, len);
			photoCount ++;
			if( photoCount != 0 && (photoCount % PHOTO_PAGE_NUMBER == 0)) {
				netTask.execute();
				}
			}
		netTask.execute();
		// The count includes sids whose raw contact was not found or whose photo stream was null.
		syncedNumber = photoCount;
		}

	private void streamBackupPortrait(ContactPhotoBackupRequest request,
			List<String> contactSidList, int i, int len)
			throws UserCancelException, Exception {
		// Cancelling between items ends the upload loop with result 1.
		if (isCancelled())
			throw new UserCancelException();
		String contactSid = contactSidList.get(i - 1);
		Integer dataCid = sid2cidMap.get(contactSid);
		RawContact rc = contactDao.queryRawContact(dataCid);
			if(rc != null) {
				addPhotoMimeItem2Task(contactSid, rc.contact_id);
			}
		notifyProgress(40 + (int)(50 * (1.0f * i/len)));
		}

	
	private void addPhotoMimeItem2Task(String contactSid, Integer dataCid) {
		// A null stream is skipped, so nothing is queued for that sid.
		InputStream is = ContactPhotoProxy.openContactPhotoInputStream(context, dataCid.longValue());
		if(is != null) {
			netTask.addMimeItem(contactSid, is);
		}
	}
	
	private List<String> getAddPhotoContactSidList(ContactPhotoBackupRequest request, ChecksumResponse checksumBody) throws UserCancelException {
		final List<String> contactSidList = new ArrayList<String>(); 
		checksumBody.traversePortrait_diff(new Visitor() {
			@Override
			public boolean onVisit(Bundle data) {
				// Differing portraits count as updates; portraits deleted on the server count as
				// adds because they are uploaded again.
				opUpdateCount++;
				contactSidList.add(data.getString("sid"));
				return !isCancelled();
			}} );

		checksumBody.traversePortrait_s_delete(new Visitor() {
			@Override
			public boolean onVisit(Bundle data) {
				opAddCount++;
				contactSidList.add(data.getString("sid"));
				return !isCancelled();
			}
		});
		// Cancelling during either traversal is turned into a UserCancelException, which start()
		// maps to 1.
		if (isCancelled()) {
			throw new UserCancelException();
		}
		return contactSidList;
	}
	
	private ChecksumResponse doPhotoCompare(Context context) throws Exception {
		setProgressStatus(STATUS_ONGOING_DIFF_DB);
		ChecksumRequest requestBody = buildPortraitCheckSumRequest();
		// The response is gzip-compressed and is decoded by readTextFromGzipStream.
		String requestUrl = "v4/checksum.action?gzip=true";
		HttpURIMaker uriMaker = Utility.getContactURIMaker(context, requestUrl);
		uriMaker.setSSL(true);
		setProgressStatus(STATUS_ONGOING_DIFF_NET);
		InputStream is = postRequest(uriMaker, requestBody);
		return new ChecksumResponse(readTextFromGzipStream(is));
	}
	
	private ChecksumRequest buildPortraitCheckSumRequest() {
		final ChecksumRequest checksumRequest = ChecksumRequest.newPortraitChecksumRequest(LenovoIDApi.getDeviceId(context));
		final String where = ContactsContract.Data.MIMETYPE + " = ? and " + ContactsContract.Data.DATA15 + " is not null ";
		final String[] whereArg = {ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data, int cursor, int size) {
				buildPortraitCheckSum(checksumRequest, data);
				// Uses cursor + 1 so that the last row reaches 35; for example, cursor 9 of size
				// 10 gives 35.
				notifyProgress((int)(35 * (cursor + 1.0f) / size));
				return true;
			}
		}, where, whereArg, null);
		return checksumRequest;
	}
	
	/**
	 * Adds a portrait only when the raw contact has a sourceid, the blob is non-empty and the
	 * stored photo length is positive; only those sids go into the maps.
	 */
	private void buildPortraitCheckSum(ChecksumRequest checksumRequest, Data data) {
		RawContact rawcontact = contactDao.queryRawContact(data.raw_contact_id);
		String sid = rawcontact.sourceid;
		if(sid != null) {
			byte[] photoBytes = data.data15;
			if(photoBytes != null && photoBytes.length > 0) {				//头像不能为空
				int photoSize = ContactPhotoProxy.getContactPhotoLength(context, rawcontact.contact_id);
				if(photoSize > 0) {
				checksumRequest.addPortrait(sid, photoSize);
				sid2fieldIdMap.put(sid, data._id);
				sid2cidMap.put(sid, rawcontact._id);
			}
		}			
		}
		
	}
	

	
	@Override
	protected void addOtherFinishParam(Bundle params) {
		params.putInt("photoBackuped", syncedNumber);
		params.putString("module", "photo");
		return;
	}
	
	@Override
	public void cancel() {
		super.cancel();
		// This stops an upload that is already running, not just the outer task.
		if(netTask != null)
			netTask.cancel();
	}
	
	/**
	 * Statuses not listed here change progressStatus without sending any progress.
	 */
	private void setProgressStatus(int status) {
		this.progressStatus = status;
		switch(progressStatus) {
		case STATUS_ONGOING_DIFF_DB:
			notifyProgress(0);
			break;
		case STATUS_ONGOING_DIFF_NET:
			notifyProgress(35);
			break;
		case STATUS_ONGOING_BACKUP:
			notifyProgress(40);
			break;
		case 10000:
			notifyProgress(100);
			break;
		}
	}
	
	@Override
	public String getStatusDiscription(int currentStatus) {
		Resources res = context.getResources();
		String msg;
		switch(currentStatus) {
		case 1:
			msg = res.getString(R.string.progress_photo_backup_1);
			break;
		case STATUS_ONGOING_DIFF_DB:
		case STATUS_ONGOING_DIFF_NET:
			msg = res.getString(R.string.progress_photo_diff);
			break;
		case STATUS_ONGOING_BACKUP:
			msg = res.getString(R.string.progress_photo_backup);
			break;
		case 10000:
			msg = res.getString(R.string.progress_photo_backup_2);
			break;
		default:
			msg = "";
		}
		return msg;
	}
}
