/*
 * Previews a contact backup and reports, instead of uploading, each contact that would change.
 * With a server checksum reply, it reports locally added and server-deleted contacts as "ptadd",
 * server-changed ones as "ptmodif", and contacts that exist only in stored sync data as pending
 * deletions. Without a checksum reply, it reports every visible, non-deleted contact as an add.
 * Each report is a bundle holding a display name and the first phone number, sent to every
 * progress listener. The deletion step queues server ids in revertDeleteSid, and after the task
 * revertUpdate posts them to the revert action and reports each contact returned as "ptdelete".
 */
package com.lenovo.leos.cloud.sync.row.contact.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.PrepareOperationContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Phone;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.StructuredName;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.CommonSyncResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ContactBackupRequest;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ContactBackupResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ContactRestoreRequest;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ContactRestoreResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.Visitor;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactUtil;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPrepareCheckBackupTask extends ContactTaskAdapter {
	private final static String TAG = "ContactPrepareCheckBackupTask";
	/**
	 * Progress status codes; doNetTask raises progressStatus to STATUS_ONGOING_C_BACKUP_NET only
	 * when the current value is lower, so their numeric order matters.
	 */
	public static final int STATUS_ONGOING_C_BACKUP_DB = 1004;
	public static final int STATUS_ONGOING_C_BACKUP_NET = 1005;
	public static final int STATUS_ONGOING_G_BACKUP = 1001;
	public static final int STATUS_ONGOING_C_DIFF_DB = 1002;
	public static final int STATUS_ONGOING_C_DIFF_NET = 1003;
	public static final int STATUS_ONGOING_P_BACKUP = 1006;
	public static final int STATUS_ONGOING_TYPE = 2;

	/**
	 * Server ids seen in the checksum diff list; buildDiffContacts fills it and
	 * buildDelContactsByPrivateData reads it, so a contact reported as modified is not also queued
	 * for deletion.
	 */
	private final List<String> dupandDiffSids = new ArrayList<String>();

	/**
	 * Server ids queued for deletion by buildDelContactsByPrivateData; when it is not empty,
	 * onPostContactTask sends them to the revert call and reports the contacts that come back.
	 */
	private JSONArray revertDeleteSid = new JSONArray();

	public ContactPrepareCheckBackupTask(Context context) {
		super(context);
	}

	@Override
	protected CommonSyncResponse onStartContactTask(ChecksumResponse body)
			throws Exception {
		CommonSyncResponse result = null;
		result = doContactBackup(body);
		return result;
	}

	@Override
	protected void onPostContactTask(CommonSyncResponse result)
			throws Exception {
		// Runs after the contact step, so revertDeleteSid already holds every sid gathered while
		// building the request.
		revertUpdate();
	}

	private void revertUpdate() throws Exception {
		if (revertDeleteSid.length() == 0) {
			return;
		}
		ContactRestoreResponse restoreReponse = buildContactRestoreResponse();
		buildDelRestoreContact(restoreReponse);
	}

	private void buildDelRestoreContact(ContactRestoreResponse response) {
		if (response == null) {
			return;
		}
		// Each visited bundle holds a Contact under "ct"; returning false once the task is
		// cancelled stops the traversal.
		response.traverseContacts(new Visitor() {
			@Override
			public boolean onVisit(Bundle data) {
				Contact ct = (Contact) data.get("ct");
				String sourceid = ct.sourceid;
				PrepareOperationContact contact = getPrepareOperationContact(ct);
				progressListenerByType("ptdelete", contact);
				return (!isCancelled());
			}

			// Copies the contact id, the first phone value found and a display name parsed from
			// the name field's JSON; a name whose JSON fails to parse is logged and left unset.
			private PrepareOperationContact getPrepareOperationContact(Contact ct) {
				PrepareOperationContact contact = new PrepareOperationContact();
				final List<Field> fieldList = ct.fields;
				for (Field field : fieldList) {
					contact._id = ct._id;
					if (field instanceof Phone) {
						if (TextUtils.isEmpty(contact.phoneNum)) {
							Phone pf = (Phone) field;
							contact.phoneNum = pf.value.toString();
						}
					} else if (field instanceof StructuredName) {
						StructuredName name = (StructuredName) field;
						try {
							JSONObject JSONname = new JSONObject(
									name.value.toString());
							String displayName = ContactUtil
									.parseContactDisplayName(JSONname);
							contact.display_name = displayName;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				return contact;
			}
		});
	}

	/**
	 * Sends all queued sids in one request over SSL with gzip requested and returns the parsed
	 * reply; network and JSON errors propagate to revertUpdate's caller.
	 */
	private ContactRestoreResponse buildContactRestoreResponse()
			throws Exception, JSONException, IOException {
		String devId = LenovoIDApi.getDeviceId(context);
		String pid = Utility.getPID(context);
		ContactRestoreRequest requestBody = new ContactRestoreRequest(devId,
				pid);
		requestBody.addContactArray(revertDeleteSid);
		String contactUri = "v4/revert.action?gzip=true";
		HttpURIMaker uriMaker = Utility.getContactURIMaker(context, contactUri);
		uriMaker.setSSL(true);
		ContactRestoreResponse response = doNetTask(uriMaker, requestBody);
		return response;
	}

	private ContactRestoreResponse doNetTask(HttpURIMaker uriMaker,
			ContactRestoreRequest requestBody) throws Exception, JSONException,
			IOException {
		// Registers one virtual sub task sized by the request, then checks for cancellation before
		// any network work starts.
		startVirtualTask(1, requestBody.queryRestoreSize());
		if (isCancelled()) {
			throw new UserCancelException();
		}
		// Only moves the status forward, so a later phase that already set a higher value is not
		// reset.
		if (progressStatus < STATUS_ONGOING_C_BACKUP_NET) {
			setProgressStatus(STATUS_ONGOING_C_BACKUP_NET);
			startVirtualNetWorkTask();
		}
		// The reply body is gzip-compressed and is inflated to text before parsing; virtual
		// network progress is stopped after parsing.
		InputStream input = postRequest(uriMaker, requestBody);
		ContactRestoreResponse response = new ContactRestoreResponse(
				readTextFromGzipStream(input));
		stopVirtualNetWorkTask();
		return response;
	}

	protected void notifySubProgress(float progress) {
	};

	private void progressListenerByType(String type,
			PrepareOperationContact prepareContact) {
		// Each call builds one bundle with the contact under the given type key and passes it to
		// every listener with progress 0; a listener that throws is logged and the remaining
		// listeners still receive the bundle.
		Set<ProgressListener> listeners = getProgressListeners();
		Bundle bundle = new Bundle();
		bundle.putSerializable(type, prepareContact);
		for (ProgressListener listener : listeners) {
			try {
				listener.onProgress(0, null, bundle);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private ContactBackupResponse doContactBackup(ChecksumResponse body)
			throws Exception {
		ContactBackupRequest requestBody = null;
		// A null checksum body gives nothing to compare against, so every visible contact is
		// reported; otherwise only added, changed and locally removed contacts are.
		if (body == null) {
			requestBody = buildContactBackupRequest(context);
		} else {
			requestBody = buildContactBackupRequest(context, body);
		}
		// The request is only prepared; a successful result is reported locally
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("result", 0);
		ContactBackupResponse response = new ContactBackupResponse(
				jsonObject.toString());
		return response;
	}

	private ContactBackupRequest buildContactBackupRequest(Context context,
			ChecksumResponse body) throws UserCancelException {
		String devId = LenovoIDApi.getDeviceId(context);
		String pid = Utility.getPID(context);
		ContactBackupRequest requestBody = new ContactBackupRequest(devId, pid);
		// Order matters: buildDiffContacts fills dupandDiffSids before
		// buildDelContactsByPrivateData reads it.
		buildAddContacts(requestBody, body);
		buildDiffContacts(requestBody, body);
		buildDelContactsByPrivateData(context, requestBody);
		return requestBody;
	}

	private ContactBackupRequest buildContactBackupRequest(Context context)
			throws UserCancelException {
		String devId = LenovoIDApi.getDeviceId(context);
		String pid = Utility.getPID(context);
		ContactBackupRequest requestBody = new ContactBackupRequest(devId, pid);
		buildAllContacts(requestBody);
		return requestBody;
	}

	private void buildAllContacts(final ContactBackupRequest requestBody) {
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
			@Override
			public boolean onVisit(RawContact rawContact, List<Data> data,
					int position, int TotalCount) {
				// Rows marked deleted or with no data are skipped, and for them the loop stops
				// only on cancellation; reported contacts return the cancellation state from
				// buildBackupContact.
				if (rawContact.deleted != 1 && data != null
						&& data.size() != 0) {
					return buildBackupContact(requestBody, rawContact, data,
							position, TotalCount);
				} else if (isCancelled()) {
					return false;
				}
				return true;
			}
		});
	}

	private void buildAddContacts(final ContactBackupRequest requestBody,
			ChecksumResponse body) throws UserCancelException {
		// Builds a comma-separated local id filter that starts with "-1", for example "-1,12,40",
		// from locally added contacts and from server deletions that still map to a local id
		// through sid2cidMap.
		final StringBuilder builder = new StringBuilder();
		builder.append("-1");
		body.traverseContact_c_add(new Visitor() {
			@Override
			public boolean onVisit(Bundle data) {
				int cid = data.getInt("cid");
				builder.append(',').append(cid);
				return true;
			}
		});

		body.traverseContact_s_delete(new Visitor() {
			@Override
			public boolean onVisit(Bundle data) {
				String sid = data.getString("sid");
				Integer cid = sid2cidMap.get(sid);
				if (cid != null) {
					builder.append(',').append(sid2cidMap.get(sid));
				}
				return true;
			}

		});

		// Length 2 is just "-1", so the filtered traversal runs only when at least one id was
		// appended.
		if (builder.length() > 2) {
			buildAddContacts_x(requestBody, builder.toString());
		}
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	private void buildAddContacts_x(final ContactBackupRequest requestBody,
			String cidsx) throws UserCancelException {

		// The id string limits the traversal to those contacts, each reported as an add.
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {

			@Override
			public boolean onVisit(RawContact rawContact, List<Data> data,
					int position, int TotalCount) {
				return buildBackupContact(requestBody, rawContact, data,
						position, TotalCount);
			}
		}, cidsx);
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	private boolean buildBackupContact(ContactBackupRequest requestBody,
			RawContact rawContact, List<Data> data, int position, int totalCount) {
		// Errors are caught per contact so one bad row does not end the traversal; the return
		// value keeps it going until the task is cancelled.
		try {
			PrepareOperationContact contact = new PrepareOperationContact();
			for (Data dt : data) {
				Field field = Field.newInstance(dt);
				if (field != null) {
					// The name field holds JSON from which the display name is parsed; among phone
					// fields only the first non-empty value is kept.
					if ("NAME".equals(field.mimetype)) {
						try {
							JSONObject JSONname = new JSONObject(
									field.value.toString());
							String displayName = ContactUtil
									.parseContactDisplayName(JSONname);
							contact.display_name = displayName;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if ("PHONE".equals(field.mimetype)) {
						if (TextUtils.isEmpty(contact.phoneNum)) {
							contact.phoneNum = field.value.toString();
						}
					}
				} else {
					Log.d("ContactBackupTask", "Unknown client field:" + dt);
				}
			}
			progressListenerByType("ptadd", contact);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return !isCancelled();
	}

	private void buildBackupContact_Group(List<Long> groupIds, Field field) {
		String glocalId = field.value.toString();
		if (TextUtils.isDigitsOnly(glocalId)) {
			int gcid = Integer.valueOf(glocalId);
			String gsid = groupDao.queryGroupSid(gcid);
			if (gsid != null) {
				groupIds.add(Long.valueOf(gsid));
			}
		}
	}

	private void buildDiffContacts(final ContactBackupRequest requestBody,
			ChecksumResponse body) throws UserCancelException {
		final StringBuilder builder = new StringBuilder();
		builder.append("-1");
		// Collects local ids of server-changed contacts and records every diff sid, mapped or not,
		// in dupandDiffSids; the traversal stops early once cancelled.
		body.traverseContact_diff(new Visitor() {
			@Override
			public boolean onVisit(Bundle data) {
				String sid = data.getString("sid");
				Integer cid = sid2cidMap.get(sid);
				if (cid != null) {
					builder.append(',').append(sid2cidMap.get(sid));
				}
				dupandDiffSids.add(data.getString("sid"));
				return (!isCancelled());
			}
		});

		if (builder.length() > 0) {
			buildDiffContacts_x(requestBody, builder.toString());
		}
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	private void buildDiffContacts_x(final ContactBackupRequest requestBody,
			String cidsx) throws UserCancelException {

		// Uses the same name and first-phone extraction as buildBackupContact, but reports each
		// contact under "ptmodif".
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {

			@Override
			public boolean onVisit(RawContact rawContact, List<Data> data,
					int position, int TotalCount) {
				PrepareOperationContact contact = new PrepareOperationContact();
				for (Data dt : data) {
					Field field = Field.newInstance(dt);
					if (field != null) {
						if ("NAME".equals(field.mimetype)) {
							try {
								JSONObject JSONname = new JSONObject(
										field.value.toString());
								String displayName = ContactUtil
										.parseContactDisplayName(JSONname);
								contact.display_name = displayName;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if ("PHONE".equals(field.mimetype)) {
							if (TextUtils.isEmpty(contact.phoneNum)) {
								contact.phoneNum = field.value.toString();
							}
						}
					} else {
						Log.d("ContactBackupTask", "Unknown client field:" + dt);
					}
				}
				progressListenerByType("ptmodif", contact);
				return (!isCancelled());
			}
		}, cidsx);
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	private void buildDelContactsByPrivateData(Context context,
			ContactBackupRequest requestBody) throws UserCancelException {
		// The stored map pairs local contact ids with server ids from earlier syncs for the
		// current user; if it is null or empty there is nothing to delete.
		Map<Integer, String> cid2sidMap = PrivateContactData
				.getClonedContactData(context, currentUser);
		if (cid2sidMap == null || cid2sidMap.size() <= 0) {
			return;
		}
		// A copy is edited so the stored map stays unchanged; after the traversal it holds only
		// ids with no live raw contact.
		final Map<Integer, String> tmpcid2sidMap = new HashMap<Integer, String>(
				cid2sidMap);
		// Only rows with deleted=0 count as live, so a contact flagged deleted but not yet removed
		// stays in the delete candidates.
		contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
			@Override
			public boolean onVisit(RawContact rc, int position, int total) {
				int cid = rc._id;
				String cSid = (String) tmpcid2sidMap.get(cid);
				if (!TextUtils.isEmpty(cSid)) {
					tmpcid2sidMap.remove(cid);
				}
				return (!isCancelled());
			}
		}, "deleted=0", null);
		if (isCancelled()) {
			throw new UserCancelException();
		}
		if (tmpcid2sidMap.size() > 0) {
			// values() and keySet() of the same unchanged HashMap iterate in matching order, so
			// location pairs each sid with its cid. Example: stored {5:"100", 7:"200"} with only
			// raw contact 5 alive leaves {7:"200"}; if "200" is neither a diff sid nor already in
			// sid2cidMap, it is mapped to 7, added as a delete and queued for revert.
			List<String> needDeletedSids = new ArrayList<String>(
					tmpcid2sidMap.values());
			List<Integer> needDeletedCids = new ArrayList<Integer>(
					tmpcid2sidMap.keySet());
			// Snapshot of the server ids mapped before this loop; sids in it are not queued for
			// deletion.
			List<String> existSids = new ArrayList<String>(sid2cidMap.keySet());
			int location = 0;
			for (String sSid : needDeletedSids) {
				if (!dupandDiffSids.contains(sSid) && !existSids.contains(sSid)) {
					sid2cidMap.put(sSid, needDeletedCids.get(location));
					// Long.valueOf throws NumberFormatException on a non-numeric sid, which ends
					// the method with that exception.
					requestBody.delContact(Long.valueOf(sSid));
					revertDeleteSid.put(sSid);
				}
				location++;
			}
		}
	}

	protected void startNoChecksumVirtualTask() {
	}

	@Override
	protected int queryBackupType() {
		// Same value as STATUS_ONGOING_TYPE.
		return 2;
	}

	@Override
	protected int getCompareNetActionValue() {
		// The base class uses these two values as the status codes for the network and database
		// compare phases.
		return STATUS_ONGOING_C_DIFF_NET;
	}

	@Override
	protected int getCompareDiffDBActionValue() {
		return STATUS_ONGOING_C_DIFF_DB;
	}

	@Override
	protected void getUserActionCancel() {

	}

	@Override
	protected void getUserActionFinish() {

	}

	@Override
	protected void onSuccess() {

	}

	@Override
	protected String getActionDescription() {
		// Localized text shown while the backup progress is displayed.
		String str = context.getString(R.string.progress_contact_backup_doing);
		return str;
	}

	@Override
	protected String getTaskTypeString() {
		return TAG;
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		return "";
	}

	@Override
	protected void onStartGroupTask() {

	}

	@Override
	public void initExtraTask(Context context2) {

	}

	@Override
	protected void onStartPhotoTask() {

	}

	@Override
	protected void addOtherFinishParam(Bundle summary) {

	}

	@Override
	protected String getTrackActionName() {
		return "CTB";
	}

	@Override
	protected String getGroupSyncTicket() {
		return context.getString(R.string.progress_contact_backup_2);
	}
}
