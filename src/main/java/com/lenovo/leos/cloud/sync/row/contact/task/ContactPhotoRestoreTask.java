/*
 * Restores contact photos from the cloud into the device contacts provider. start first lists the
 * local photo rows in a checksum request and posts it. While listing, it records each source id's
 * raw contact id and photo data row id in two maps. It then walks the server's diff and server-add
 * lists, sending source ids in pages of 30 to a streaming downloader. Each downloaded photo whose
 * contact resolves becomes provider operations that are applied in small batches. The maps, the
 * counters and the shared result field carry state between these phases.
 */
package com.lenovo.leos.cloud.sync.row.contact.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ContactPhotoRestoreResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.Visitor;
import com.lenovo.leos.cloud.sync.row.contact.task.net.PhotoStreamDownloader;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactPhotoProxy;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ContactPhotoRestoreTask extends BaseTaskAdapter {

	/**
	 * Number of source ids gathered into one photo request before it is sent; finalPortraitRestore
	 * sends any partial page left over.
	 */
	private static final int PHOTO_PAGE_NUMBER = 30;
	/**
	 * Pending operations are applied once their count exceeds this value, so with 5 a batch holds
	 * at least 6 operations; the stored setting overrides the default.
	 */
	private int dbCommitSize = 5;
	
	public static final int STATUS_ONGOING_P_DIFF_DB = 1007;
	public static final int STATUS_ONGOING_P_DIFF_NET = 1008;
	public static final int STATUS_ONGOING_P_RESTORE_DB = 1009;
	public static final int STATUS_ONGOING_P_RESTORE_DB2 = 1011;
	public static final int STATUS_ONGOING_P_RESTORE_NET = 1010;
	
	/**
	 * Filled only during the checksum phase: source id to raw contact id, and source id to the _id
	 * of the existing local photo data row. A known field id makes the restore delete that row
	 * before inserting the new one.
	 */
	private Map<String, Integer> sid2cidMap = new HashMap<String, Integer>();
	private Map<String, Integer> sid2fieldIdMap = new HashMap<String, Integer>();
	/**
	 * Counts every photo handled, including those whose contact could not be resolved. Progress is
	 * 20 + syncedNumber/totalNumber*50, so 15 of 30 reports 45.
	 */
	private int syncedNumber = 0;
	private int totalNumber = 0;
	private PhotoStreamDownloader netTask = null;
	
	public ContactPhotoRestoreTask(Context context) {
		super(context);
		dbCommitSize = SettingTools.readInt(context, "CONTACT_PHOTO_DB_COMMIT_SIZE", dbCommitSize);
	}
	
	private void initNetTask(){
		netTask = new PhotoStreamDownloader(context, "v4/stream/photorevert.action");
	}
	
	@Override
	public int start() {
		try {
			// From here on cancel() finds a non-null netTask, so cancelling during the checksum
			// phase also reaches the downloader.
			initNetTask();
			if(Utility.isServerReachable(context,netCancelLister)){
				ChecksumResponse checksumBody = doContactCompare();
				// A non-zero checksum result aborts before any restore: server code 2 maps to -3,
				// any other code to -2, and errorMsg keeps the server text.
				if(checksumBody.getResult() != 0){
					errorMsg = checksumBody.getError();
					if(checksumBody.getResult() == 2){
						result = -3;
					}else{
						result = -2;
					}
					return result;
				}

				doPortraitRestore(context, checksumBody);
				notifyProgress(100);
			}else{
				// An unreachable server goes through the IOException handler, giving -3, or 1 if
				// cancelled.
				throw new IOException();
			}
		} catch (STAuthorizationException ste) {
			ste.printStackTrace();
			result = 4;
		} catch (UserCancelException e1) {
			result = 1;
		} catch (UnknownHostException e1) {
			result = 6;
		} catch (IOException e1) {
			result = isCancelled() ? 1 : -3;
		} catch (Exception e) {
			result = isCancelled() ? 1 : 2;
			ReaperUtil.traceThrowableLog(e);
		} finally {
			// Runs on every path, including the early return after a failed checksum.
			notifyFinish();
		}
		return result;
	}

	/**
	 * Commits pending operations whenever their count passes dbCommitSize, then commits the
	 * remainder once traversal ends.
	 */
	private void saveResult(ContactPhotoRestoreResponse restoreResponse) {
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		restoreResponse.traversePortraits(currentUser, new Visitor() {
			@Override
			public boolean onVisit(Bundle bundle) {
				Contact c = (Contact) bundle.get("ct");
				buildPhotoUpdateOperation(ops, c);

				if(ops.size() > dbCommitSize)
				{
					batchUpdateContacts(ops);
					ops.clear();
				}
				syncedNumber++;
				notifyProgress((int)(1.0f * syncedNumber / totalNumber * 50) + 20);
				return true;
			}
		});
		batchUpdateContacts(ops);
	}

	/**
	 * The raw contact id comes from the checksum map, or else from a query by source id where 0
	 * means not found. Contacts that stay unresolved are skipped and counted as neither add nor
	 * update.
	 */
	private void buildPhotoUpdateOperation(ArrayList<ContentProviderOperation> ops, Contact c) {
		String sid = c.sourceid;
		Integer fieldId = sid2fieldIdMap.get(sid);
		Integer cid = sid2cidMap.get(sid);
		if(cid==null){
			int qcid = contactDao.queryContactCId(c.sourceid);
			if(qcid!=0) cid = qcid;
		}
		if(cid == null) return;
		c._id = cid;
		if(fieldId == null){
			opAddCount++;
			contactDao.buildCreateFieldsOpertions(ops, c);
		}else{
			opUpdateCount++;
			ops.add(contactDao.newDeleteFieldDataOpertion(fieldId));
			contactDao.buildCreateFieldsOpertions(ops, c);
		}
	}

	/**
	 * An empty list skips the provider call. Any failure is caught here, so restoring continues
	 * with later batches while result becomes 2; callers clear the list either way.
	 */
	private void batchUpdateContacts(ArrayList<ContentProviderOperation> ops) {
		
		try {
			if (ops.size() > 0) {
				Log.d("ContactPhotoRestoreTask", ops.toString());
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("contact", "update contacts:" + e.getMessage());
			result = 2;
			// a failed batch shrinks the stored commit size for later runs
			int commitSize = SettingTools.readInt(context, "CONTACT_PHOTO_DB_COMMIT_SIZE", 5);
			// Repeated failures shrink the stored size 5 to 3, then 2, where it stays because
			// 2/2+1 is 2.
			commitSize = commitSize / 2 + 1;
			SettingTools.saveInt(context, "CONTACT_PHOTO_DB_COMMIT_SIZE", commitSize);
		}
	}
	
	/**
	 * No request is sent for a page without source ids.
	 */
	private void pagePortraitRestore(ContactPhotoRestoreRequest request) throws Exception {
		if(request.hasRestoreData()){
			streamPortraitRestore(request);
		}
	}

	/**
	 * The downloader calls back once per photo. Operations accumulate across callbacks, and
	 * whatever is still below the threshold after execute returns is committed here.
	 */
	private void streamPortraitRestore(ContactPhotoRestoreRequest request)
			throws Exception, JSONException, IOException {
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		netTask.setRequestBody(request.toString());
		netTask.setListener(new PhotoStreamDownloader.PhotoReader() {
			@Override
			public void onGetPhoto(String sid, byte[] photoBytes) {
				saveSinglePhoto(ops, sid, photoBytes);
			}
		});
		netTask.execute();
		if(ops.size() > 0){
			batchUpdateContacts(ops);
			ops.clear();
		}
	}
	
	/**
	 * Uses the same lookup as buildPhotoUpdateOperation; the photo counts toward progress even
	 * when no contact is found.
	 */
	private void saveSinglePhoto(final ArrayList<ContentProviderOperation> ops, String sid, byte[] photoBytes) {
		Integer fieldId = sid2fieldIdMap.get(sid);
		Integer cid = sid2cidMap.get(sid);
		if(cid==null){
			int qcid = contactDao.queryContactCId(sid);
			if(qcid!=0) cid = qcid;
		}
		if(cid!=null){
			buildSinglePhotoOperation(ops, photoBytes, fieldId, cid);
		}

		if(ops.size() > dbCommitSize)
		{
			batchUpdateContacts(ops);
			ops.clear();
		}
		syncedNumber++;
		notifyProgress((int)(1.0f * syncedNumber / totalNumber * 50) + 20);
	}

	/**
	 * The photo bytes go into data15 of a Photo data row for the raw contact. fieldId decides
	 * whether the photo counts as an add or as a replace of the old row.
	 */
	private void buildSinglePhotoOperation(
			final ArrayList<ContentProviderOperation> ops, byte[] photoBytes,
			Integer fieldId, Integer cid) {
		Data photo = new Data();
		photo.mimetype = Photo.CONTENT_ITEM_TYPE;
		photo.raw_contact_id = cid;
		photo.data15 = photoBytes;
		
		if(fieldId==null){
			opAddCount++;
			contactDao.newCreateDataOperation(ops, photo, cid);
		}else{
			opUpdateCount++;
			ops.add(contactDao.newDeleteFieldDataOpertion(fieldId));
			contactDao.newCreateDataOperation(ops, photo, cid);
		}
	}
	
	

	/**
	 * totalNumber is the server's portrait count. Zero returns before any progress change, and it
	 * also guards the progress division. Diff entries are queued before server-add entries in one
	 * shared request, and finalPortraitRestore sends the remainder.
	 */
	private void doPortraitRestore(Context context, ChecksumResponse checksumBody) {
		totalNumber = checksumBody.getPortraitNumber();
		if(totalNumber == 0) return;
		progressStatus = STATUS_ONGOING_P_RESTORE_DB;
		notifyProgress(50);
		String deviceId = LenovoIDApi.getDeviceId(context);
		final String pid = Utility.getPID(context);
		final ContactPhotoRestoreRequest request = new ContactPhotoRestoreRequest(deviceId, pid);
		progressStatus = STATUS_ONGOING_P_RESTORE_DB2;
		notifyProgress(20);
		buildRestoreDiff(request, checksumBody);
		buildRestoreServerAdd(request, checksumBody);
		finalPortraitRestore(request);
	}

	/**
	 * Failures here set result to 2 but do not reach start.
	 */
	private void finalPortraitRestore(final ContactPhotoRestoreRequest request) {
		if(request.getPortraitSize() > 0){
			try {
				pagePortraitRestore(request);
			} catch (Exception e) {
				e.printStackTrace();
				result = 2;
			}
			request.clearPortraits();
		}
	}

	/**
	 * Returning false stops the traversal on a failed page or on cancellation. Leftover ids carry
	 * into the server-add pass: 40 diff ids send one page of 30, and the other 10 start the next
	 * list's first page.
	 */
	private void buildRestoreDiff(final ContactPhotoRestoreRequest request,
			ChecksumResponse checksumBody) {
		checksumBody.traversePortrait_diff(new Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				request.addPortrait(b.getString("sid"));
				if (request.getPortraitSize() >= PHOTO_PAGE_NUMBER) {
					try {
						pagePortraitRestore(request);
					} catch (Exception e) {
						e.printStackTrace();
						result = 2;
						return false;
					}
					request.clearPortraits();
				}
				return !isCancelled();
			}
		});
	}
	
	/**
	 * Shares the request, and therefore any partial page, with buildRestoreDiff.
	 */
	private void buildRestoreServerAdd(final ContactPhotoRestoreRequest request,
			ChecksumResponse checksumBody) {
		checksumBody.traversePortrait_s_add(new Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				request.addPortrait(b.getString("sid"));
				if (request.getPortraitSize() >= PHOTO_PAGE_NUMBER) {
					try {
						pagePortraitRestore(request);
					} catch (Exception e) {
						e.printStackTrace();
						result = 2;
						return false;
					}
					request.clearPortraits();
				}
				return !isCancelled();
			}
		});
	}

	
	/**
	 * Posts the local photo list to the checksum endpoint over SSL and parses the gzip-decoded
	 * reply.
	 */
	private ChecksumResponse doContactCompare() throws Exception{
		progressStatus = STATUS_ONGOING_P_DIFF_DB;
		notifyProgress(0);

		ChecksumRequest requestBody = buildPortraitCheckSumRequest();

		String requestUrl = "v4/checksum.action?gzip=true";
		HttpURIMaker uriMaker = Utility.getContactURIMaker(context, requestUrl);
		uriMaker.setSSL(true);
		progressStatus = STATUS_ONGOING_P_DIFF_NET;
		notifyProgress(20);

		InputStream is = postRequest(uriMaker, requestBody);

		return new ChecksumResponse(readTextFromGzipStream(is));
	}
	
	private ChecksumRequest buildPortraitCheckSumRequest() {
		final ChecksumRequest checksumRequest = ChecksumRequest.newPortraitChecksumRequest(LenovoIDApi.getDeviceId(context));
		// Visits only photo data rows whose PHOTO column is non-null.
		String where = Photo.MIMETYPE + " = ? and " + Photo.PHOTO + " is not null ";
		String[] whereArg = new String[] {Photo.CONTENT_ITEM_TYPE};

		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data, int cur, int total) {
				buildPortraitCheckSum(checksumRequest, data);
				return true;
			}
		}, where, whereArg, null);
		
		return checksumRequest;
	}

	/**
	 * A photo is listed only when its raw contact has a source id, the bytes are non-empty and the
	 * proxy reports a positive length for the contact. Only listed photos populate the two maps.
	 */
	private void buildPortraitCheckSum(ChecksumRequest checksumRequest, Data data) {
		RawContact rawcontact = contactDao.queryRawContact(data.raw_contact_id);
		String sid = rawcontact.sourceid;
		if(sid==null) return;
		byte[] b = data.data15;
		if(b==null||b.length<=0) return;
		int photoSize = ContactPhotoProxy.getContactPhotoLength(context, rawcontact.contact_id);
		if(photoSize>0){
			checksumRequest.addPortrait(sid, photoSize);
			sid2fieldIdMap.put(sid, data._id);
			sid2cidMap.put(sid, rawcontact._id);
		}
	}
	
	@Override
	protected void addOtherFinishParam(Bundle params) {
		params.putInt("photoBackuped", syncedNumber);
		params.putString("module", "photo");
	}
	
	@Override
	public void cancel() {
		// Also stops an in-flight download.
		super.cancel();
		if(netTask!=null) netTask.cancel();
	}
	
	@Override
	public String getStatusDiscription(int progressStatus) {
		Resources res = context.getResources();
		String msg = "";
		switch (progressStatus) {
		case 1:
			msg = res.getString(R.string.progress_photo_restore_1);
			break;
		case 10000:
			msg = res.getString(R.string.progress_photo_restore_2);
			break;
		}
		return msg;
	}
}
