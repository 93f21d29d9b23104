/*
 * Restores contacts from a server-side recycle bin into the device's contacts provider and tells
 * the server which ones were restored. A query first collects the server ids of contacts that this
 * app recorded as synced but that are no longer present locally. It posts them to
 * queryrecycle.action with paging, and the reply replaces latestRecycleMap, keyed by server id. A
 * restore turns each entry into a Contact and queues provider operations that delete any local
 * copy with the same sourceid and insert the contact. It applies them in batches, records the new
 * local id against the server id, then posts the restored ids to revertrecycle.action. The public
 * methods each run on a new thread and report integer result codes through a ProgressListener or
 * RecycleCallback: 0 success, 1 cancelled, 2 other error, 4 authorization, 6 unknown host, -3 I/O.
 */
package com.lenovo.leos.cloud.sync.row.contact.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.row.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.Task;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.ConatctDaoFactory;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.CheckSumVO;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Phone;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.StructuredName;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ContactPhotoRestoreRequest;
import com.lenovo.leos.cloud.sync.row.contact.task.builder.ContactChecksumBuilder;
import com.lenovo.leos.cloud.sync.row.contact.task.net.PhotoStreamDownloader;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactUtil;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactRecycleBinTask implements Task {
	public static final String TAG = "ContactRecycleBinTask";
	/**
	 * Progress is split into 5% preparation, 85% contact insertion and 10% portrait download.
	 * RECYCLE_CONTACT_PROGRESS works out to 100 - 5 - 10 = 85.
	 */
	private static final int RECYCLE_PREPARE_PROGRESS = 5;
	private static final int RECYCLE_PHOTO_PROGRESS = 10;
	private static final int RECYCLE_CONTACT_PROGRESS = 100 - RECYCLE_PREPARE_PROGRESS - RECYCLE_PHOTO_PROGRESS;

	public static final String RECYCLEBIN_DATA_LIST = "dataList";
	public static final String RECYCLEBIN_REVERT_DESCRPTION = "revertDescription";
	public static final String RECYCLEBIN_TOTAL_COUNT = "totalCount";
	/**
	 * Sent as the "limit" of each recycle-bin query; restoring everything steps the offset by this
	 * amount.
	 */
	public static final int RECYCLEBIN_PAGE_SIZE = 5000;
	/**
	 * A batch is applied once the queued operations exceed this count, so one batch holds at least
	 * 101 operations plus whatever the last contact added.
	 */
	public static final int DB_COMMIT_SIZE = 100;
	
	private Context context;
	private String currentUser;
	private RawContactDao contactDao;
	// pairs of {index of the contact's insert operation in the batch, server id}
	private List<Long[]> operationIndex2SidList = new ArrayList<Long[]>();
	/**
	 * Volatile because cancel() is called from another thread than the worker that reads it.
	 * initParams resets it to false.
	 */
	volatile boolean isCancelled = false;
	/**
	 * One recycle-bin entry as parsed from the server reply. fields and cg keep the raw JSON
	 * arrays. displayName and phone hold the first structured name and first phone found in
	 * fields.
	 */
	public static class RecyclableContact {
		public Long sid;
		public String displayName;
		public String phone;
		public int state;
		public boolean starred;
		public boolean photoed;
		public JSONArray fields;
		public JSONArray cg;
		public boolean isSelected;
	}

	/**
	 * Replaced on every successful query. restoreLatestContacts restores whatever page was fetched
	 * last.
	 */
	private Map<Long, RecyclableContact> latestRecycleMap = new HashMap<Long, ContactRecycleBinTask.RecyclableContact>();

	public ContactRecycleBinTask(Context context) {
		this.context = context;
	}

	/**
	 * Restores every recycle-bin entry, page by page, on a new thread. The finally block always
	 * reports 100% and calls onFinish, even on failure. The bundle's "result" then holds the error
	 * code chosen by the matching catch.
	 */
	public void recycleAllContacts(final ProgressListener progressListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle resultBundle = new Bundle();
				try {
					progressListener.onProgress(0, new int[] { 5 }, null);
					initParams();
					backgroundRecycleAllContacts(resultBundle, progressListener);
				} catch (STAuthorizationException ste) {
					ste.printStackTrace();
					Log.d(TAG, "STAuthorizationException:" + ste.getMessage());
					resultBundle.putInt("result", 4);
				} catch (UserCancelException uce) {
					uce.printStackTrace();
					Log.d(TAG, "UserCancelException:" + uce.getMessage());
					resultBundle.putInt("result", 1);
				} catch (UnknownHostException unhe) {
					unhe.printStackTrace();
					Log.d(TAG, "UnknownHostException:" + unhe.getMessage());
					resultBundle.putInt("result", 6);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					Log.d(TAG, "IOException:" + ioe.getMessage());
					resultBundle.putInt("result", -3);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, "Exception:" + e.getMessage());
					ReaperUtil.traceThrowableLog(e);
					resultBundle.putInt("result", 2);
				} finally {
					progressListener.onProgress(0, new int[] { 100 }, null);
					progressListener.onFinish(resultBundle);
				}
			}
		}).start();
	}

	/**
	 * Fetches the first page and stops if the server result is non-zero. Otherwise it restores
	 * that page, then fetches and restores further pages. For example, a totalCount of 12000 gives
	 * loop = 12000 / 5000 + 1 = 3, so pages at offsets 0, 5000 and 10000. The loop also stops when
	 * a revertrecycle reply is non-zero, and a cancel is noticed only between pages.
	 */
	private void backgroundRecycleAllContacts(Bundle resultBundle, final ProgressListener progressListener) throws JSONException,
			STAuthorizationException, IOException, ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException {
		initParams();
		int offset = 0;
		Map<String, Object> resultMap = new HashMap<String, Object>();
		ArrayList<String> revertNameList = new ArrayList<String>();
		backgroundQueryRecyclableContacts(offset, null, resultMap);
		// backgroundQueryRecyclableContacts always puts "result" into the map before returning
		// normally, so the unboxing cast has a value.
		int result = (Integer)resultMap.get("result");
		resultBundle.putInt("result", result);
		if (result != 0) {
			return;
		}
		int total = (Integer)resultMap.get("totalCount");
		restoreLatestContacts(resultBundle, progressListener, currentUser, contactDao, total, offset, revertNameList);
		int restored = resultBundle.getInt("countOfAdd");
		int loop = (total / RECYCLEBIN_PAGE_SIZE) + 1;
		for (int i = 1; i < loop && resultBundle.getInt("result") == 0; i++) {
			if(isCancelled()) {
				throw new UserCancelException();
			}
			offset = i * RECYCLEBIN_PAGE_SIZE;
			backgroundQueryRecyclableContacts(offset, null, resultMap);
			result = (Integer)resultMap.get("result");
			if (result != 0) {
				resultBundle.putInt("result", result);
				break;
			}
			restoreLatestContacts(resultBundle, progressListener, currentUser, contactDao, total, offset, revertNameList);
			restored += resultBundle.getInt("countOfAdd");
		}
		// Replaces the per-page count written by restoreLatestContacts with the count restored over all pages.
		resultBundle.putInt("countOfAdd", restored);
		resultBundle.putStringArrayList(RECYCLEBIN_REVERT_DESCRPTION, revertNameList);
	}

	/**
	 * Queues delete and insert operations for every entry in latestRecycleMap and commits whenever
	 * the queue passes DB_COMMIT_SIZE. It then posts all server ids of the page to
	 * revertrecycle.action. Unlike the selected-contacts path, it downloads no portraits and takes
	 * no version snapshot. The cancel flag is not checked inside this loop.
	 */
	private void restoreLatestContacts(Bundle resultBundle,
			final ProgressListener progressListener, String currentUser,
			RawContactDao contactDao, int total, int offset,
			List<String> revertNameList) throws JSONException,
			STAuthorizationException, IOException, ServiceException,
			ResourceNotFoundException, BadHttpCodeException,
			UserCancelException {
		RecyclableContact rc;
		JSONObject recycleRequest = new JSONObject();
		JSONArray contactJsonArray = new JSONArray();
		recycleRequest.put("ct", contactJsonArray);

		Contact c = null;
		int cur = 0;
		int tmpProgress;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Collection<RecyclableContact> recycleValues = latestRecycleMap.values();
		for (RecyclableContact rc2 : recycleValues) {
			rc = rc2;
			c = convert2Contact(rc);
			restoreAddContact(contactDao,ops, c, rc.sid.toString());
			contactJsonArray.put(rc.sid);
			// Keeps at most three non-empty names for the result description.
			if (revertNameList.size() < 3 && !TextUtils.isEmpty(rc.displayName)) {
				revertNameList.add(rc.displayName);
			}
			
			cur++;
			// Overall progress across pages. For example, offset 0, cur 50 and total 200 give 25,
			// which is reported as 25 - 5 = 20. Any value at or below 10 is reported as the floor
			// of 5.
			tmpProgress = (offset + cur) * 100 / total;
			progressListener.onProgress(0, new int[] { tmpProgress - RECYCLE_PREPARE_PROGRESS > RECYCLE_PREPARE_PROGRESS ? (tmpProgress - RECYCLE_PREPARE_PROGRESS) : RECYCLE_PREPARE_PROGRESS }, null);

			if(ops.size() > DB_COMMIT_SIZE) {
				commit(contactDao, currentUser, ops);
			} else {
				continue;
			}
		}
		// Flushes the remainder below the threshold. When nothing is queued, commit applies
		// nothing and does not throw.
		commit(contactDao, currentUser, ops);
		HttpURIMaker maker = Utility.getContactURIMaker(context, "v4/revertrecycle.action?gzip=true");
		String respContent = BaseNetWorker.doPost(context, maker, recycleRequest.toString(), true);
		JSONObject respJson = new JSONObject(respContent);
		resultBundle.putInt("result", respJson.optInt("result"));
		// Counts the ids sent to the server, not a count confirmed by the reply.
		resultBundle.putInt("countOfAdd", contactJsonArray.length());
	}

	public interface RecycleCallback {
		/**
		 * The map holds "result" and, when it is 0, also RECYCLEBIN_TOTAL_COUNT and
		 * RECYCLEBIN_DATA_LIST.
		 */
		public void onCallback(Map<String, Object> resultBundle);
	}

	/**
	 * Runs one page query on a new thread and maps each exception type to the same result codes as
	 * the restore paths. The callback is always invoked on that worker thread, never on the
	 * caller's thread.
	 */
	public void queryRecyclableContacts(final int offset, final String keyword, final RecycleCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Map<String, Object> resultMap = new HashMap<String, Object>();
				try {
					initParams();
					backgroundQueryRecyclableContacts(offset, keyword, resultMap);
				} catch (STAuthorizationException e) {
					ReaperUtil.traceThrowableLog(e);
					resultMap.put("result", 4);
				} catch (UserCancelException e) {
					ReaperUtil.traceThrowableLog(e);
					resultMap.put("result", 1);
				} catch (UnknownHostException e) {
					ReaperUtil.traceThrowableLog(e);
					resultMap.put("result", 6);
				} catch (IOException e) {
					ReaperUtil.traceThrowableLog(e);
					resultMap.put("result", -3);
				} catch (Exception e) {
					ReaperUtil.traceThrowableLog(e);
					resultMap.put("result", 2);
				}
				callback.onCallback(resultMap);
			}
		}).start();
	}

	/**
	 * Builds a request with limit, offset, an optional keyword and the locally deleted server ids
	 * under "ct". On result 0 it stores the reply's "count" and replaces latestRecycleMap.
	 * RECYCLEBIN_DATA_LIST gets a new list of the map values, in HashMap order. On any other
	 * result the raw reply is traced and latestRecycleMap keeps its earlier content.
	 */
	private void backgroundQueryRecyclableContacts(final int offset, final String keyword, Map<String, Object> resultBundle)
			throws JSONException, STAuthorizationException, IOException,
			ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException {
		JSONObject request = new JSONObject();
		request.put("limit", RECYCLEBIN_PAGE_SIZE);
		request.put("offset", offset);
		// TextUtils.isEmpty covers null, and the trim check skips a keyword made only of
		// whitespace.
		if (!TextUtils.isEmpty(keyword) && !keyword.trim().equals("")) {
			request.put("keyword", keyword);
		}
		request.put("ct", this.queryDeletedContact());
		
		HttpURIMaker maker = Utility.getContactURIMaker(context, "v4/queryrecycle.action?gzip=true");
		
		String respContent = BaseNetWorker.doPost(context, maker, request.toString(), true);
		
		JSONObject respJson = new JSONObject(respContent);
		resultBundle.put("result", respJson.optInt("result"));
		if (respJson.optInt("result") == 0) {
			resultBundle.put(RECYCLEBIN_TOTAL_COUNT, respJson.optInt("count"));
			latestRecycleMap = convertRespJson2Map(respJson);
			resultBundle.put(RECYCLEBIN_DATA_LIST, new ArrayList<RecyclableContact>(latestRecycleMap.values()));
		} else {
			ReaperUtil.traceLog(respContent);
		}
	}

	private JSONArray queryDeletedContact() {
		JSONArray jsona = new JSONArray();
        List<Long> sids = getDeletedSIds(context);
		for (Long sid : sids) {
			jsona.put(sid);
		}
		return jsona;
	}

	/**
	 * Returns the server ids whose local raw contact has gone. For example, a stored map {1:"100",
	 * 2:"200"} where only raw contact 1 is still undeleted yields [200]. If nothing is stored, the
	 * list is empty.
	 */
	private List<Long> getDeletedSIds(Context context) {
		// Makes sure contactDao and currentUser are set; as a side effect, this also clears the
		// cancel flag.
		initParams();
        List<Long> result = new ArrayList<Long>();
        Map<Integer, String> cid2sidMap = PrivateContactData.getClonedContactData(context, currentUser);
        if (cid2sidMap != null && cid2sidMap.size() > 0) {
            // Removals go to this separate HashMap, so cid2sidMap itself is left unchanged.
            final Map<Integer, String> tmpcid2sidMap = new HashMap<Integer, String>(cid2sidMap);
            contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
                @Override
                public boolean onVisit(RawContact contact, int cur, int total) {
                    String sid = tmpcid2sidMap.get(contact._id);
                    if(!TextUtils.isEmpty(sid)) {
                        tmpcid2sidMap.remove(contact._id);
                    }
                    return true;
                }
            }, "deleted=0", null);
            if(tmpcid2sidMap.size() > 0) {
                List<String> deletedSids = new ArrayList<String>(tmpcid2sidMap.values());
                for (String sid : deletedSids) {
                	result.add(Long.valueOf(sid));
                }
            }
        }
        return result;
    }

	/**
	 * Turns each object of the reply's "ct" array into a RecyclableContact keyed by its "sid". A
	 * missing "sid" reads as 0, and a repeated sid keeps the last entry. A missing or empty array
	 * gives an empty map.
	 */
	private Map<Long, RecyclableContact> convertRespJson2Map(JSONObject respJson) {
		Map<Long, RecyclableContact> recycleMap = new HashMap<Long, RecyclableContact>();
		JSONArray cts = respJson.optJSONArray("ct");
		if (cts != null && cts.length() > 0) {
			for (int i = 0; i < cts.length(); i++) {
				JSONObject ct = cts.optJSONObject(i);
				RecyclableContact rc = new RecyclableContact();
				rc.state = ct.optInt("state");
				rc.starred = ct.optBoolean("st");
				rc.photoed = ct.optBoolean("p");
				rc.sid = ct.optLong("sid");
				rc.fields = ct.optJSONArray("fs");
				rc.cg = ct.optJSONArray("cg");
				parseMainInfo(rc, rc.fields);
				recycleMap.put(rc.sid, rc);
			}
		}
		return recycleMap;
	}

	/**
	 * Takes only the first StructuredName and the first Phone field and ignores later ones. With
	 * null or empty fields, displayName and phone stay null.
	 */
	private void parseMainInfo(RecyclableContact rc, JSONArray fields) {
		if (fields != null && fields.length() > 0) {
			boolean bFindName = false, bFindPhone = false;
			for (int i = 0; i < fields.length(); i++) {
				JSONObject jsonfield = fields.optJSONObject(i);
				Field f = Field.newInstance(jsonfield);
				if (!bFindName && f instanceof StructuredName) {
					bFindName = true;
					rc.displayName = ContactUtil.parseContactDisplayName((JSONObject) f.value);
				}
				if (!bFindPhone && f instanceof Phone) {
					bFindPhone = true;
					rc.phone = (String) f.value;
				}
			}
		}
	}

	/**
	 * Restores only the given entries on a new thread. The finally block always reports 100%,
	 * reloads the stored statistics and calls onFinish with the result code.
	 */
	public void recycleContacts(final List<RecyclableContact> selectedContacts,
			final ProgressListener progressListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle resultBundle = new Bundle();
				try {
					progressListener.onProgress(0, new int[] { RECYCLE_PREPARE_PROGRESS }, null);
					initParams();
					backgroundRecycleContacts(selectedContacts, resultBundle, progressListener);
				} catch (STAuthorizationException ste) {
					ste.printStackTrace();
					Log.d(TAG, "STAuthorizationException:" + ste.getMessage());
					resultBundle.putInt("result", 4);
				} catch (UserCancelException uce) {					
					uce.printStackTrace();
					Log.d(TAG, "UserCancelException:" + uce.getMessage());
					resultBundle.putInt("result", 1);					
				} catch (UnknownHostException unhe) {
					unhe.printStackTrace();
					Log.d(TAG, "UnknownHostException:" + unhe.getMessage());
					resultBundle.putInt("result", 6);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					Log.d(TAG, "IOException:" + ioe.getMessage());
					resultBundle.putInt("result", -3);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, "Exception:" + e.getMessage());
					ReaperUtil.traceThrowableLog(e);
					resultBundle.putInt("result", 2);
				} finally {
					progressListener.onProgress(0, new int[] { 100 }, null);
					reloadStatisticData(context);
					progressListener.onFinish(resultBundle);

				}
			}

		}).start();
	}


	/**
	 * The order matters. Contacts are inserted and committed first, so their local ids are mapped
	 * by server id before portraits are looked up by that id. The version snapshot then starts on
	 * its own thread and runs alongside the revertrecycle post, which is not made to wait for it.
	 */
	private void backgroundRecycleContacts(List<RecyclableContact> selectedContacts, Bundle resultBundle, ProgressListener progressListener) throws Exception {
		ArrayList<String> revertNameList = new ArrayList<String>();
		JSONObject recycleRequest = new JSONObject();
		JSONArray contactJsonArray = new JSONArray();
		recycleRequest.put("ct", contactJsonArray);
		List<RecyclableContact> photoContacts = new ArrayList<ContactRecycleBinTask.RecyclableContact>();
		recycleContacts(selectedContacts, progressListener, revertNameList, contactJsonArray, photoContacts);
		recycleContactPortrait(photoContacts, progressListener);
		asyncRecycleSnapshotVersion();
		HttpURIMaker maker = Utility.getContactURIMaker(context, "v4/revertrecycle.action?gzip=true");
		String respContent = BaseNetWorker.doPost(context, maker, recycleRequest.toString(), true);
		JSONObject respJson = new JSONObject(respContent);
		resultBundle.putInt("result", respJson.optInt("result"));
		resultBundle.putInt("countOfAdd", contactJsonArray.length());
		resultBundle.putStringArrayList(RECYCLEBIN_REVERT_DESCRPTION, revertNameList);
	}

	/**
	 * Queues delete and insert operations per selected contact, commits above DB_COMMIT_SIZE and
	 * collects entries flagged with a photo. A cancel is checked after each contact. The exception
	 * then skips the final commit, so operations still queued are not applied, while earlier
	 * committed batches stay in the provider.
	 */
	private void recycleContacts(List<RecyclableContact> selectedContacts,
			final ProgressListener progressListener, List<String> revertNameList,
			JSONArray contactJsonArray, List<RecyclableContact> photoContacts)
			throws UserCancelException {
		int total = selectedContacts.size();
		Contact c = null;
		int cur = 0;
		int tmpProgress;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (RecyclableContact rc : selectedContacts) {
			c = convert2Contact(rc);
			restoreAddContact(contactDao,ops,c, rc.sid.toString());
			contactJsonArray.put(rc.sid);
			
			cur++;
			// Maps progress into 5..90. For example, with total 4: cur 1 gives 85 / 4 + 5 = 26,
			// and cur 4 gives 85 + 5 = 90. An empty list never enters the loop, so no division by
			// zero occurs.
			tmpProgress = (int) ((cur * RECYCLE_CONTACT_PROGRESS) / total) + RECYCLE_PREPARE_PROGRESS;
			progressListener.onProgress(0, new int[] { tmpProgress }, null);
			if (revertNameList.size() < 3 && !TextUtils.isEmpty(rc.displayName)) {
				revertNameList.add(rc.displayName);
			}
			
			if(ops.size()>DB_COMMIT_SIZE) {
				commit(contactDao, currentUser, ops);
			}
			if (rc.photoed) {
				photoContacts.add(rc);
			}
			if(isCancelled()) {
				throw new UserCancelException();
			}
		}
		commit(contactDao, currentUser, ops);
	}

	/**
	 * Copies sid into sourceid and the starred flag as 1 or 0, and builds a Field from each JSON
	 * field. Group memberships are added only when the contact has at least one field.
	 */
	private Contact convert2Contact(RecyclableContact rc) {
		Contact c = new Contact();
		c.sourceid = rc.sid.toString();
		c.starred = (rc.starred ? 1 : 0);
		if (rc.fields!=null && rc.fields.length() > 0) {
			for (int i = 0; i < rc.fields.length(); i++) {
				c.fields.add(Field.newInstance(rc.fields.optJSONObject(i)));
			}
			buildContactGroupFields(c, rc.cg);
		}
		return c;
	}

	/**
	 * Each entry of cg is read as a string and resolved to a local group id. Groups with no
	 * positive local id are dropped rather than failing the contact.
	 */
	private void buildContactGroupFields(Contact c, JSONArray jsonGroups) {
		if (jsonGroups != null){
			int length = jsonGroups.length();
			for (int i = 0; i < length; i++) {
				Field f = Field.newInstance("GROUP");
				int groupCid = PrivateContactData.getGroupCid(context, jsonGroups.optString(i), currentUser);
				if (groupCid > 0) {
					f.value = groupCid;
					c.fields.add(f);
				}
			}
		}
	}

	/**
	 * Any local raw contact already carrying this sourceid gets a delete operation and loses its
	 * stored server-id mapping. The restore therefore replaces local copies instead of adding a
	 * duplicate.
	 */
	private void restoreAddContact(RawContactDao contactDao,List<ContentProviderOperation> ops,Contact c,
			String sid) {
		List<Integer> cids = contactDao.queryAllContactCIds(c.sourceid);
		for(Integer clientId : cids) {
			ops.add(contactDao.newDeleteOpertion(clientId));
			contactDao.deleteContactGSid(clientId);
		}
		// Records the batch index the contact's first create operation will get, taken as its
		// raw-contact insert, paired with the server id. Delete operations for the same sourceid
		// are queued before it.
		Long[] idx2sid = new Long[]{(long) ops.size(), Long.parseLong(sid)};
		operationIndex2SidList .add(idx2sid);
		contactDao.buildCreateContactOpertions((ArrayList<ContentProviderOperation>) ops, c);
	}

	/**
	 * Applies the queued batch, then for each recorded pair reads the new raw contact id from the
	 * matching result URI. It stores the id with its server id, and caches a fresh checksum when
	 * the checksum map exists. A checksum failure skips only that contact. The index list is
	 * always cleared and private data persisted. If operations were queued but the batch did not
	 * apply, it throws, which the thread wrappers report as result 2.
	 */
	private void commit(RawContactDao contactDao, String currentUser , List<ContentProviderOperation> ops) {
		boolean hadOps = ops != null && !ops.isEmpty();
		ContentProviderResult[] results = digestDBBatchOperation(ops);
		try{
			if(results != null) {
				for(Long[] idx2sid : operationIndex2SidList) {
					Long opPosition = idx2sid[0];
					Long gsid = idx2sid[1];
					if(opPosition == null || gsid == null)
					continue;						
					// An insert result URI such as .../raw_contacts/42 has path segments
					// [raw_contacts, 42], so segment 1 gives id 42.
					Integer gcid = Integer.valueOf(results[opPosition.intValue()].uri.getPathSegments().get(1));
					RawContact rawcontact = new RawContact(currentUser, gcid, String.valueOf(gsid));
					contactDao.updateContactGSid(rawcontact);
					ContactChecksumBuilder checksum = new ContactChecksumBuilder(this.context, null);
					try{
						Map<Integer, CheckSumVO> checksumMap = checksum.buidChecksum(String.valueOf(gcid)).allContactChecksumObjectMap;
						CheckSumVO checksumVo = checksumMap.get(gcid);
						if(checksumVo!=null){
							if(PrivateContactData.getContactChecksumMap()!=null){
								PrivateContactData.getContactChecksumMap().put(gcid, checksumVo);
							}
						}
					} catch(Exception e){
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			operationIndex2SidList.clear();
			PrivateContactData.persist(context);
		}
		if (results == null && hadOps) {
			throw new IllegalStateException("Contact batch was not applied");
		}
	}
	/**
	 * Applies the operations to the contacts provider in one batch and always empties the list. On
	 * failure it returns null and halves the stored "CONTACT_DB_COMMIT_SIZE" setting plus one. For
	 * example, the default 150 becomes 76, then 39. An empty or null list returns null without a
	 * call.
	 */
	protected ContentProviderResult[] digestDBBatchOperation(List<ContentProviderOperation> ops) {
		ContentProviderResult[] results = null;
		if (ops != null && ops.size() > 0) {
			try {
				results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,(ArrayList<ContentProviderOperation>) ops);
				ops.clear();
			} catch (Exception e) {
				e.printStackTrace();
				ops.clear();
				int commitSize = SettingTools.readInt(context, "CONTACT_DB_COMMIT_SIZE", 150);
				commitSize = (commitSize / 2 + 1);
				SettingTools.saveInt(context, "CONTACT_DB_COMMIT_SIZE", commitSize);
			}
		}
		return results;
	}

	/**
	 * Does nothing for an empty or null list; otherwise it asks for one portrait per server id in
	 * a single streamed request.
	 */
	private void recycleContactPortrait(List<RecyclableContact> photoContacts, ProgressListener progressListener) throws Exception {
		if (photoContacts == null || photoContacts.size() == 0) {
			return;
		}
		String deviceId = LenovoIDApi.getDeviceId(context);
		String pid = Utility.getPID(context);

		ContactPhotoRestoreRequest request = new ContactPhotoRestoreRequest(deviceId, pid);
		for (RecyclableContact rc : photoContacts) {
			request.addPortrait(String.valueOf(rc.sid));
		}
		streamPortraitRestore(request, progressListener);
	}

	/**
	 * Each received photo is written at once and moves progress through 90..100. For example, with
	 * total 4 and cur 2, 10 * 2 / 4 + 90 = 95. A cancel stops the download without throwing, so
	 * the contact restore still completes and the revertrecycle post still runs.
	 */
	private void streamPortraitRestore(ContactPhotoRestoreRequest request, final ProgressListener progressListener) throws Exception {
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		final PhotoStreamDownloader netTask = new PhotoStreamDownloader(context, "v4/stream/photorevert.action");
		final int total = request.getPortraitSize();
		netTask.setRequestBody(request.toString());
		netTask.setListener(new PhotoStreamDownloader.PhotoReader() {
			int cur = 0;

			@Override
			public void onGetPhoto(String sid, byte[] photoBytes) {
				saveSinglePhoto(ops, sid, photoBytes);
				cur++;
				int tmpProgress = (int) ((cur * RECYCLE_PHOTO_PROGRESS) / total) + RECYCLE_PREPARE_PROGRESS + RECYCLE_CONTACT_PROGRESS;
				progressListener.onProgress(0, new int[] { tmpProgress }, null);
				if(isCancelled()) {
					netTask.cancel();
				}
			}
		});
		netTask.execute();
		// saveSinglePhoto already applies each photo, so this only flushes anything left in ops.
		digestDBBatchOperation(ops);
	}

	/**
	 * The local raw contact is found through the server-id mapping written in commit. A photo
	 * whose contact has no local id is skipped.
	 */
	private void saveSinglePhoto(List<ContentProviderOperation> ops, String sid, byte[] photoBytes) {
		Integer cid = contactDao.queryContactCId(sid);
		if (cid != null && cid > 0) {
			buildSinglePhotoOperation(ops, photoBytes, null, cid);
			digestDBBatchOperation(ops);
		}
	}

	/**
	 * The photo bytes go into data15 of a new photo data row. When fieldId is given, that existing
	 * data row is deleted first in the same batch.
	 */
	private void buildSinglePhotoOperation(List<ContentProviderOperation> ops, byte[] photoBytes, Integer fieldId, Integer cid) {
		Data photo = new Data();
		photo.mimetype = "vnd.android.cursor.item/photo";
		photo.raw_contact_id = cid;
		photo.data15 = photoBytes;
		if (fieldId == null) {
			contactDao.newCreateDataOperation((ArrayList<ContentProviderOperation>) ops, photo, cid);
		} else {
			ops.add(contactDao.newDeleteFieldDataOpertion(fieldId));
			contactDao.newCreateDataOperation((ArrayList<ContentProviderOperation>) ops, photo, cid);
		}
	}

	/**
	 * Runs the snapshot on its own thread and returns at once. The background-task counter is
	 * decremented in finally, so it stays balanced even when the snapshot fails.
	 */
	private void asyncRecycleSnapshotVersion() {
		ApplicationUtil.increaseBackgroundTask();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					doSnapshotRawContact();
				} catch (Exception e) {
					ReaperUtil.traceThrowableLog(e);
				} finally {
					ApplicationUtil.decreaseBackgroundTask(context);
				}
			}
		}).start();
	}

	/**
	 * Clears the stored raw contact versions for the user, then records the current version of
	 * every raw contact that has a sourceid. It then commits the private data through the DAO.
	 */
	private void doSnapshotRawContact() {
		PrivateContactData.clearRawContactVersion(context, currentUser);
		Map<Integer, String> contactMap = PrivateContactData.getClonedContactData(context, currentUser);
		final Set<Integer> tempCIds = new HashSet<Integer>(contactMap.keySet());
		contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
			@Override
			public boolean onVisit(RawContact contact, int cur, int total) {
				if(!TextUtils.isEmpty(contact.sourceid)) {
					PrivateContactData.setRawContactVersion(context, contact._id, contact.version, currentUser);
					tempCIds.remove(contact._id);
				}
				return true;
			}
		}, null, null);
		contactDao.commitPrivateData();
	}

	/**
	 * Called at the start of each public operation and by getDeletedSIds. It always clears the
	 * cancel flag, and it creates the DAO and reads the user name only when either is still null.
	 */
	private RawContactDao initParams() {
		isCancelled = false;
		if (contactDao == null || currentUser == null) {
			currentUser = Utility.getUserName(context);
			contactDao = ConatctDaoFactory.newRawConatactDao(context);
		}
		return contactDao;
	}

	/**
	 * Resets the stored restore server version to -1 and reloads cloud and contact counts, so
	 * statistics reflect the restored contacts.
	 */
	private void reloadStatisticData(Context context) {
		SettingTools.saveLong(context, "contact_restore_server_version", -1L);
		StatisticsInfoDataSource stateInfo = StatisticsInfoDataSource.getInstance(context);
		stateInfo.doLoadPrepareOperateCloudNumber();
		stateInfo.reloadContactData();
	}

	@Override
	public int getResult() {
		return 0;
	}

	@Override
	public int start() {
		return 0;
	}
	
	@Override
	public void cancel() {
		this.isCancelled = true;		
	}
	
	@Override
	public boolean isCancelled() {
		return isCancelled;
	}
}
