/*
 * Checks whether contacts need backing up by computing counts, without uploading anything. start()
 * first confirms the server is reachable and runs the group backup sub-task. Only when that
 * sub-task leaves result at 0 does it ask the server to compare checksums. From the comparison it
 * fills the inherited opAddCount, opUpdateCount and opDeleteCount fields. Every exception is
 * turned into a result code, and the listener is notified once before the code is returned.
 */
package com.lenovo.leos.cloud.sync.row.contact.task;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.CommonSyncResponse;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

public class ContactCheckBackupTask extends ContactTaskAdapter {

	public ContactCheckBackupTask(Context context) {
		super(context);
	}
	
	/**
	 * An authorization failure gives 4, a user cancel gives 1 and an unknown host gives 6; other
	 * exceptions are mapped further down.
	 */
	@Override
	public synchronized int start() {
		try {
			// An unreachable server is thrown as an IOException on purpose, so it takes the
			// IOException branch: -3, or 1 if the task was cancelled.
			if(!Utility.isServerReachable(context, netCancelLister)) {
				throw new IOException();
			}
			setProgressStatus(1);
			startGroupTask();
			// The group task's code is kept as the final result when it is not 0, and the checksum
			// step is skipped.
			if(result == 0) {
				startCheckSum();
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
			e.printStackTrace();
			if(isCancelled())
				result = 1;
			else {
				// A generic failure is split by connectivity: 3 when no network is connected,
				// otherwise 2. Error feedback is only sent when the task was not cancelled.
				if(!Utility.isNetworkConnected(context))
					result = 3;
				else 
					result = 2;
				Utility.errorFeedBack(context, e, getTaskTypeString());
			}
		} 
		// Every exception is caught above, so the finish notification runs on each path before the
		// code is returned.
		notifyFinish();
		return result;
	}

	private void startGroupTask() {
		result = groupTask.start();
	}

	private void startCheckSum() throws Exception {
		ChecksumResponse checksumResponse = doContactCompare();
		// On a nonzero server result the error message is kept; a server result of 2 becomes -3
		// and any other nonzero value becomes -2.
		if(checksumResponse.getResult() != 0) {
			errorMsg = checksumResponse.getError();
			if(checksumResponse.getResult() == 2)
				result = -3;
			else
				result = -2;
		} else {
			buildContactBackupRequest(context, checksumResponse);
		}
	}
	
	private void buildContactBackupRequest(Context context, ChecksumResponse checksumBody) {
		// Adds are the client-side additions plus the contacts deleted on the server, for example
		// 3 + 2 = 5; updates are the differing contacts.
		opAddCount = checksumBody.contact_c_add_size() + checksumBody.contact_s_delete_size();
		opUpdateCount = checksumBody.contact_diff_size();
		buildDelContacts(context);
		// The result is set back to 0 only after all three counts are built.
		result = 0;
	}

	private void buildDelContacts(Context context) {
		// Only invisible raw contacts that have a non-null sourceid count as deletions; returning
		// true keeps the traversal going over every one.
		contactDao.traverseAllInvisibleContact(new RawContactDao.ContactVisitor() {
			@Override
			public boolean onVisit(RawContact rc, List<Data> dataList, int cur, int size) {
				String sid = rc.sourceid;
				if (sid != null) {
					opDeleteCount++;
				}
				return true;
			}
		});
	}

	@Override
	public String getStatusDiscription(int status) {
		return null;
	}

	@Override
	public void initExtraTask(Context context) {
		// The group sub-task reports its progress through this task, and start() runs it before
		// the checksum.
		groupTask = new GroupBackupTask(context);
		groupTask.setProgressListener(this);
	}

	@Override
	protected void startNoChecksumVirtualTask() {
	}

	@Override
	protected int queryBackupType() {
		return 0;
	}

	@Override
	protected String getTaskTypeString() {
		return null;
	}

	@Override
	protected void onSuccess() {
	}

	@Override
	protected CommonSyncResponse onStartContactTask(ChecksumResponse checkResponse)
			throws Exception {
		return null;
	}

	@Override
	protected void onPostContactTask(CommonSyncResponse backupResponse)
			throws Exception {
	}

	@Override
	protected void onStartGroupTask() {
	}

	@Override
	protected void onStartPhotoTask() {
	}

	@Override
	protected void notifySubProgress(float subProgress) {
	}

	@Override
	protected String getActionDescription() {
		return null;
	}

	@Override
	protected int getCompareNetActionValue() {
		return 0;
	}

	@Override
	protected int getCompareDiffDBActionValue() {
		return 0;
	}

	@Override
	protected void getUserActionCancel() {
	}

	@Override
	protected void getUserActionFinish() {
	}

	@Override
	protected String getTrackActionName() {
		return "";
	}

}
