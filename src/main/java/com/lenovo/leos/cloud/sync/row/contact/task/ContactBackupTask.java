/*
 * Backs up the device's contacts to a cloud service and writes the server-assigned ids back onto
 * the local raw contacts. The base adapter drives the run: it decides the backup type, runs group,
 * contact and photo subtasks, and calls onStartContactTask and then onPostContactTask. Without a
 * checksum the request carries every visible contact. With one it carries only the adds, diffs and
 * deletions the server's checksum comparison reports. Requests are uploaded in pages of 1100
 * contacts, and each response's add, update and delete results are applied to the local store. The
 * sid2cidMap shared with the base class links server ids to local contact ids between building and
 * saving. Progress is reported through stage codes that notifySubProgress maps onto slices of a
 * 0–100 scale.
 */
package com.lenovo.leos.cloud.sync.row.contact.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.sync.row.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.CommonSyncResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ContactBackupRequest;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ContactBackupResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.Visitor;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.row.lesafe.blacklist.task.BlackListBackupTask;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ContactBackupTask extends ContactTaskAdapter {
    private static final String TAG = "ContactBackup";
    /**
     * Set by doContactBackup before any request is built, because checkOrDoPageBackupContact
     * reuses it for mid-traversal page uploads.
     */
    private HttpURIMaker uriMaker;
    /**
     * Server ids the checksum reported as duplicates; buildDupContacts fills it and
     * buildDelContacts reads it.
     */
    private final List<String> dupSids = new ArrayList<String>();
    /**
     * Server ids reported as duplicate or different; buildDelContactsByPrivateData checks it so
     * these contacts are not also sent as deletions.
     */
    private final List<String> dupandDiffSids = new ArrayList<String>();
    protected long cloudVersion = -1;
    /**
     * Stage codes stored in progressStatus; notifySubProgress turns each into a progress range:
     * type gives 1, group 0–5, diff DB 5–20, diff net 20–30, backup DB 30–55, backup net 55–75 and
     * photo 75–95, each range added to virtualTaskProgressNumber.
     */
    public  static final int STATUS_ONGOING_TYPE = 2;
    public  static final int STATUS_ONGOING_G_BACKUP = 1001;
    public  static final int STATUS_ONGOING_C_DIFF_DB  = 1002;
    public  static final int STATUS_ONGOING_C_DIFF_NET = 1003;
    public  static final int STATUS_ONGOING_C_BACKUP_DB = 1004;
    public  static final int STATUS_ONGOING_C_BACKUP_NET = 1005;
    public  static final int STATUS_ONGOING_P_BACKUP = 1006;
    private ContactMetadataManager metaDataManager = new ContactMetadataManagerImpl();
    
    public ContactBackupTask(final Context context) {
        super(context);
    }
    
    /**
     * Creates the group and photo subtasks and registers this task as their progress listener, so
     * their progress reaches this task's listener methods.
     */
    @Override
    public void initExtraTask(final Context context) {
        groupTask = new GroupBackupTask(context);
        photoTask = new ContactPhotoBackupTask(context);
        groupTask.setProgressListener(this);
        photoTask.setProgressListener(this);
    }
    
    @Override
    protected void onStartGroupTask() {
        setProgressStatus(STATUS_ONGOING_G_BACKUP);
    }
    
    /**
     * Switches to the photo stage and hands the photo subtask the backup type this task has
     * already chosen.
     */
    @Override
    protected void onStartPhotoTask() {
        setProgressStatus(STATUS_ONGOING_P_BACKUP);
        ((ContactPhotoBackupTask)photoTask).setBackupType(backupType);
    }
    
    @Override
    protected CommonSyncResponse onStartContactTask(final ChecksumResponse checksumResponse) throws Exception {
        return doContactBackup(checksumResponse);
    }
    
    @Override
    protected void onPostContactTask(final CommonSyncResponse commonSyncResponse) throws Exception {
        saveResult((ContactBackupResponse)commonSyncResponse);
    }
    
    /**
     * Applies a backup response to the local store. For a delete, the server id is mapped back to
     * a local id through sid2cidMap, a delete operation is queued and the stored server id is
     * cleared. Unmapped ids are skipped. Add and update results write the returned server id onto
     * the local raw contact. Queued deletes are flushed whenever the batch grows past
     * DB_COMMIT_SIZE. Returning false from the visitor stops the traversal on cancel.
     */
    private void saveResult(final ContactBackupResponse backupResponse) throws UserCancelException {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        backupResponse.traverseContact(new Visitor() {
            @Override
            public boolean onVisit(final Bundle bundle) {
                if ("delete".equals(bundle.getString("op"))) {
                    opDeleteCount++;
                    Integer cid = sid2cidMap.get(String.valueOf(bundle.getLong("sid")));
                    if (cid != null) {
                        ops.add(contactDao.newDeleteOpertion(cid.intValue()));
                        contactDao.deleteContactGSid(cid);
                    }
                } else if ("add".equalsIgnoreCase(bundle.getString("op"))) {
                    opAddCount++;
                    updateRawContactSID(bundle);
                } else if ("update".equalsIgnoreCase(bundle.getString("op"))) {
                    opUpdateCount++;
                    updateRawContactSID(bundle);
                }
                if (ops.size() > DB_COMMIT_SIZE) {
                    digestDBBatchOperation(ops);
                }
                return !isCancelled();
            }
            private void updateRawContactSID(final Bundle bundle) {
                RawContact g = new RawContact(currentUser, bundle.getInt("cid"), Long.valueOf(bundle.getLong("sid")));
                contactDao.updateContactGSid(g);
            }
        });
        // The failure count and data are recorded before the cancel check, so they are kept even
        // when the user cancels.
        opFailedCount = backupResponse.getFailedNumber();
        opFailedJsonData = backupResponse.getFailedData();
        if (isCancelled()) {
            throw new UserCancelException();
        }
        // Commits whatever deletes remain below the batch threshold; this point is reached only
        // when the run was not cancelled.
        digestDBBatchOperation(ops);
    }
    
    /**
     * Builds and sends the contact request. A null checksum means a full backup, and a checksum
     * gives an incremental one. Some contacts may already have been uploaded in pages while the
     * request was built. If nothing is left in the request, result is set to 0 and null is
     * returned with no network call.
     */
    private ContactBackupResponse doContactBackup(final ChecksumResponse checksumBody) throws Exception {
        setProgressStatus(STATUS_ONGOING_C_BACKUP_DB);
        String requestUrl="v4/contactbackup.action?gzip=true";
        uriMaker = Utility.getContactURIMaker(context, requestUrl);
        uriMaker.setSSL(true);
        long start = System.currentTimeMillis();
        ContactBackupRequest requestBody;
        if (checksumBody == null) {
            requestBody = buildContactBackupRequest(context);
        } else {
            requestBody = buildContactBackupRequest(context, checksumBody);
        }
        ContactBackupResponse response = null;
        if (!requestBody.hasBackupData()) {
            result = 0;
        } else {
            long buildReqTime = System.currentTimeMillis();
            Log.d("#######", "build request:"+((float)(buildReqTime-start)/1000f));
            response = doNetRequest(uriMaker, requestBody);
            long responseTime = System.currentTimeMillis();
            Log.d("#######", "responseTime:"+((float)(responseTime-buildReqTime)/1000f));
        }
        return response;
    }
    
    /**
     * Sizes the virtual progress task to the number of contacts in the request before sending. The
     * stage changes to backup-net only while progressStatus is below it, so repeated page uploads
     * do not restart the network progress task. The reply is read as gzip text, matching the
     * gzip=true query in the request URL.
     */
    private ContactBackupResponse doNetRequest(final HttpURIMaker uriMaker, final ContactBackupRequest requestBody) throws Exception, JSONException, IOException {
        this.startVirtualTask(1, requestBody.queryBackupSize());
        if (isCancelled()) {
            throw new UserCancelException();
        }
        if (progressStatus < STATUS_ONGOING_C_BACKUP_NET) {
            setProgressStatus(STATUS_ONGOING_C_BACKUP_NET);
            startVirtualNetWorkTask();
        }
        InputStream is = postRequest(uriMaker, requestBody);
        ContactBackupResponse response = new ContactBackupResponse(readTextFromGzipStream(is));
        stopVirtualNetWorkTask();
        return response;
    }
    
    /**
     * Builds an incremental request in a fixed order: adds first, then duplicates and diffs, then
     * deletions. The deletion step must run last because it reads dupandDiffSids and sid2cidMap,
     * which the earlier steps fill. Sub-progress reaches 0.80 after duplicates and 0.90 after
     * diffs.
     */
    private ContactBackupRequest buildContactBackupRequest(final Context context, final ChecksumResponse checksumBody) throws UserCancelException {
        String deviceId = LenovoIDApi.getDeviceId(context);
        String pid = Utility.getPID(context);
        ContactBackupRequest requestBody = new ContactBackupRequest(deviceId, pid);
        buildAddContacts(requestBody, checksumBody);
        buildDupContacts(requestBody, checksumBody);
        notifySubProgress(0.80f);
        buildDiffContacts(requestBody, checksumBody);
        notifySubProgress(0.90f);
        buildDelContactsByPrivateData(context, requestBody);
        return requestBody;
    }
    
    /**
     * For a full backup the stored server ids for the current user are cleared first, and then
     * every visible contact is added.
     */
    private ContactBackupRequest buildContactBackupRequest(final Context context) throws UserCancelException {
        PrivateContactData.clearContactSid(context, currentUser);
        String deviceId = LenovoIDApi.getDeviceId(context);
        String pid = Utility.getPID(context);
        ContactBackupRequest requestBody = new ContactBackupRequest(deviceId, pid);
        buildAllContacts(requestBody);
        return requestBody;
    }
    
    /**
     * Raw contacts flagged deleted, or with no data rows, are skipped while the walk continues. It
     * stops only on cancel or when buildBackupContact returns false.
     */
    private void buildAllContacts(final ContactBackupRequest requestBody) {
        this.contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
            @Override
            public boolean onVisit(final RawContact rawContact, final List<Data> dataList, final int current, final int total) {
                return (rawContact.deleted == 1 || dataList == null || dataList.size() == 0) ? !isCancelled() : buildBackupContact(requestBody, rawContact, dataList, current, total);
            }
        });
    }
    
    /**
     * Gathers the local ids to upload as new contacts. These are the client-side adds, plus local
     * contacts whose server copy was deleted, found through sid2cidMap. The list starts with -1,
     * so each id can be appended as ',' + id, for example "-1,5,9".
     */
    private void buildAddContacts(final ContactBackupRequest requestBody, final ChecksumResponse checksumBody) throws UserCancelException {
        final StringBuilder sb = new StringBuilder();
        sb.append("-1");
        checksumBody.traverseContact_c_add(new Visitor() {
            @Override
            public boolean onVisit(Bundle bundle) {
                int cid = bundle.getInt("cid");
                sb.append(',').append(cid);
                return true;
            }
        });
        checksumBody.traverseContact_s_delete(new Visitor() {
            @Override
            public boolean onVisit(Bundle bundle) {
                String sid = bundle.getString("sid");
                // Server deletions with no local mapping contribute nothing.
                Integer cid = sid2cidMap.get(sid); 
                if (cid != null) {
                    sb.append(',').append(sid2cidMap.get(sid));
                }
                return true;
            }
        });
        if (sb.length() > 0) {
            buildAddContacts_x(requestBody, sb.toString());
        }
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }
    
    /**
     * Walks only the visible contacts whose ids are in the comma-separated queryIds string and
     * adds each one to the request.
     */
    private void buildAddContacts_x(final ContactBackupRequest request, final String queryIds) throws UserCancelException {
        this.contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
            @Override
            public boolean onVisit(final RawContact rawContact, final List<Data> dataList, final int current, final int total) {
                return buildBackupContact(request, rawContact, dataList, current, total);
            }
        }, queryIds);
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }
    
    /**
     * Converts a contact's data rows into request fields. Unknown rows are logged and dropped,
     * group rows become server group ids, and image rows are left out. Any exception is printed
     * and swallowed, so one bad contact does not end the walk. Returning false stops the traversal
     * when the user cancels or when a page upload fails.
     */
    private boolean buildBackupContact(final ContactBackupRequest request, final RawContact rawContact, final List<Data> dataList, final int current, final int total) {
        try {
            List<Field> fields = new ArrayList<Field>();
            List<Long> groupIds = new ArrayList<Long>();
            for (Data data : dataList) {
                Field field = Field.newInstance(data);
                if (field == null) {
                    Log.d("ContactBackupTask", "Unknown client field:" + data);
                } else if ("GROUP".equals(field.mimetype)) {
                    buildBackupContact_Group(groupIds, field);
                } else if (!"IMAGE".equals(field.mimetype)) {
                    fields.add(field);
                }
            }
            // Maps position onto 0–0.75 of the stage. For example, current 49 of total 100 gives
            // 50/100*0.75 = 0.375. In the backup-DB stage that becomes 30 + (int)(25*0.375) = 39
            // on top of virtualTaskProgressNumber.
            this.notifySubProgress((current + 1.0f) / total * 0.75f);
            request.addContact(rawContact._id, rawContact.starred != 0, fields, groupIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return !isCancelled() && checkOrDoPageBackupContact(request);
    }
    
    /**
     * The group field holds a local group id. Only all-digit values are looked up. A group with no
     * server id yet is left out of groupIds. For example, value "7" maps to whatever server id
     * groupDao stores for group 7, parsed to a Long.
     */
    private void buildBackupContact_Group(final List<Long> groupIds, final Field field) {
        String groupId = field.value.toString();
        if (TextUtils.isDigitsOnly(groupId)) {
            int gcid = Integer.valueOf(groupId);
            String gsid = groupDao.queryGroupSid(gcid);
            if (gsid != null) {
                groupIds.add(Long.valueOf(gsid));
            }
        }
    }
    
    // Uploads and commits the request each time a full page of contacts has been collected
    private boolean checkOrDoPageBackupContact(final ContactBackupRequest requestBody) {
        boolean result = true;
        try {
            int len = requestBody.queryBackupSize();
            // Fires at each multiple of 1100, for example at 1100 and 2200. Clearing the contact
            // array after saving starts the count again, and any remainder below a full page is
            // sent later by doContactBackup.
            if (len > 0 && len % 1100 == 0) {
                ContactBackupResponse response = doNetRequest(uriMaker, requestBody);
                saveResult(response);
                requestBody.clearContactArray();
            }
        } catch (UserCancelException e) {
            e.printStackTrace();
            result = false;
            ContactBackupTask.this.result = 1;
        } catch (IOException e) {
            result = false;
            ContactBackupTask.this.result = (isCancelled() ? 1 : -3);
            Utility.errorFeedBack(context,e, getTaskTypeString());
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
            if (isCancelled()) {
                ContactBackupTask.this.result = 1;
            } else {
                // Other failures pick 2 or 3 depending on whether the network is connected.
                ContactBackupTask.this.result = Utility.isNetworkConnected(context) ? 2 : 3;
                Utility.errorFeedBack(context,e, getTaskTypeString());
            }
        }
        return result;
    }
    
    /**
     * Duplicates already match on the server, so nothing is added to the request. The server id is
     * written onto the local contact and the sid is recorded for the later deletion step.
     */
    private void buildDupContacts(final ContactBackupRequest requestBody, final ChecksumResponse checksumBody) throws UserCancelException {
        checksumBody.traverseContact_dup(new Visitor() {
            @Override
            public boolean onVisit(final Bundle bundle) {
                RawContact c = new RawContact(currentUser, bundle.getInt("cid"), bundle.getString("sid"));
                contactDao.updateContactGSid(c);
                dupSids.add(bundle.getString("sid"));
                dupandDiffSids.add(bundle.getString("sid"));
                return !isCancelled();
            }
        });
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }
    
    /**
     * Works like buildAddContacts, but for contacts the server reports as different. Every
     * reported sid goes into dupandDiffSids, including one with no local mapping, while only
     * mapped contacts are re-read and sent as updates.
     */
    private void buildDiffContacts(final ContactBackupRequest requestBody, final ChecksumResponse checksumBody) throws UserCancelException {
        final StringBuilder sb = new StringBuilder();
        sb.append("-1");
        checksumBody.traverseContact_diff(new Visitor() {
            @Override
            public boolean onVisit(Bundle bundle) {
                String sid = bundle.getString("sid");
                Integer cid = sid2cidMap.get(sid); 
                if (cid != null) {
                    sb.append(',').append(sid2cidMap.get(sid));
                }
                dupandDiffSids.add(bundle.getString("sid"));
                return !isCancelled();
            }
        });
        if (sb.length() > 0) {
            buildDiffContacts_x(requestBody, sb.toString());
        }
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }
    
    /**
     * Sends each selected contact as an update that carries its current sourceid. Unknown, image
     * and group rows are handled the same way as in buildBackupContact.
     */
    private void buildDiffContacts_x(final ContactBackupRequest requestBody, final String queryIds) throws UserCancelException {
        contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
            @Override
            public boolean onVisit(final RawContact rawContact, final List<Data> dataList, final int current, final int total) {
                List<Field> fields = new ArrayList<Field>();
                List<Long> groupIds = new ArrayList<Long>();
                for (Data data : dataList) {
                    Field field = Field.newInstance(data);
                    if (field == null) {
                        Log.d("ContactBackupTask", "Unknown client field:" + data);
                    } else if ("GROUP".equals(field.mimetype)) {
                        buildDiffContact_x_group(groupIds, data, field);
                    } else if (!"IMAGE".equals(field.mimetype)) {
                        fields.add(field);
                    }
                }
                requestBody.updateContact(rawContact._id, rawContact.starred != 0, fields, groupIds, rawContact.sourceid);
                return !isCancelled();
            }
            
            private void buildDiffContact_x_group(final List<Long> groupIds, final Data data, final Field field) {
                String fieldVal = field.value.toString();
                if (TextUtils.isDigitsOnly(fieldVal)) {
                    int gcid = Integer.valueOf(fieldVal);
                    String gsid = groupDao.queryGroupSid(gcid);
                    if (gsid != null) {
                        groupIds.add(Long.valueOf(gsid));
                    }
                }
            }
        }, queryIds);
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }
    
    @SuppressWarnings("unused")
    private void buildDelContacts(final Context context, final ContactBackupRequest requestBody) throws UserCancelException {
        final ArrayList<ContentProviderOperation> deletedOps = new ArrayList<ContentProviderOperation>();
        contactDao.traverseAllInvisibleContact(new RawContactDao.ContactVisitor() {
            @Override
            public boolean onVisit(RawContact rawContact, final List<Data> dataList, final int current, final int total) {
                String sid = rawContact.sourceid;
                if (sid != null) {
                    if (!dupSids.contains(sid)) {
                        sid2cidMap.put(sid, rawContact._id);
                        requestBody.delContact(Long.valueOf(sid));
                    } else {
                        contactDao.deleteContactGSid(rawContact._id);
                        deletedOps.add(contactDao.newDeleteOpertion(rawContact._id));
                    }
                } else {
                    deletedOps.add(contactDao.newDeleteOpertion(rawContact._id));
                }
                checksumMergedCids.remove(Integer.valueOf(rawContact._id));
                return !isCancelled();
            }
        });
        batchCommit(deletedOps);
        for (Integer cid : this.checksumMergedCids) {
            if (cid != null ) {
                String sid = this.contactDao.queryContactSId(cid);
                if (sid != null) {
                    this.sid2cidMap.put(sid, cid);
                    requestBody.delContact(Long.valueOf(sid));
                }
            }
        }
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }
    
    /**
     * Finds contacts that were backed up earlier but are gone locally. It starts from a copy of
     * the stored cid-to-sid map and removes every id still present among the raw contacts that are
     * not deleted. The entries left over are the vanished contacts. The working map is copied
     * again, so removals do not touch the map PrivateContactData returned.
     */
    private void buildDelContactsByPrivateData(final Context context, final ContactBackupRequest requestBody) throws UserCancelException {
        Map<Integer, String> cid2sidMap = PrivateContactData.getClonedContactData(context, currentUser);
        if (cid2sidMap != null && cid2sidMap.size()>0) {
            final Map<Integer, String> tmpcid2sidMap = new HashMap<Integer, String>(cid2sidMap);
            this.contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
                @Override
                public boolean onVisit(RawContact rawContact, int current, int total) {
                    String sid = tmpcid2sidMap.get(rawContact._id);
                    if (!TextUtils.isEmpty(sid)) {
                        tmpcid2sidMap.remove(rawContact._id);
                    }
                    return !isCancelled();
                }
            }, RawContacts.DELETED + "=0", null);
            if (isCancelled()) {
                throw new UserCancelException();
            }
            // deletedSids and deletedCids line up index for index, because keySet and values of
            // the same HashMap iterate in the same order; location walks both together.
            if (tmpcid2sidMap.size() > 0) {
                List<String> deletedSids = new ArrayList<String>(tmpcid2sidMap.values());
                List<Integer> deletedCids = new ArrayList<Integer>(tmpcid2sidMap.keySet());
                List<String> existSids = new ArrayList<String>(this.sid2cidMap.keySet());
                int location = 0;
                for(String sid : deletedSids) {
                    // A sid already handled as a duplicate, a diff or an existing mapping is not
                    // sent as a delete; only the local stored id is cleared.
                    if (dupandDiffSids.contains(sid) || existSids.contains(sid)) {
                        this.contactDao.deleteContactGSid(deletedCids.get(location).intValue());
                    } else {
                        // The mapping is recorded so that saveResult can turn the server's delete
                        // result back into a local contact id.
                        this.sid2cidMap.put(sid, deletedCids.get(location));
                        requestBody.delContact(Long.valueOf(sid));
                    }
                    location++;
                }  
            }
        }
    }
    
    @Override
    protected int queryBackupType() {
        setProgressStatus(STATUS_ONGOING_TYPE);
        int value = 2;
        long start = System.currentTimeMillis();
        if (!containsContactsOnDevice()) {
            value = 0;
        } else {
            long localQueryTime = System.currentTimeMillis();
            Log.d("#######", "localQueryTime:"+((float)(localQueryTime-start)/1000f));
            if (!containsContactsOnCloud()) {
                long cloudQueryTime = System.currentTimeMillis();
                Log.d("#######", "cloudQueryTime:"+((float)(cloudQueryTime-localQueryTime)/1000f));
                value = 1;
            } else {
                long cloudQueryTime = System.currentTimeMillis();
                Log.d("#######", "cloudQueryTime:"+((float)(cloudQueryTime-localQueryTime)/1000f));
            }
        }
        return value;
    }
    
    @SuppressWarnings("unused")
    private boolean needBackupOperation(Long cloudVersion) {
        boolean backupFlag = SettingTools.readBoolean(context, "contact_backup_flag", false);
        Long savedversion = SettingTools.readLong(context, "contact_server_version", -1L);
        String lastSyncUser = SettingTools.readString(context, "CONTACT_LAST_SYNC_USER", "-1");
        boolean result = true;
        if (lastSyncUser.equalsIgnoreCase(currentUser) && backupFlag && savedversion.longValue() == cloudVersion.longValue()) {
            result =  false;
            this.result = 100;
        }
        return result;
    }
    
    /**
     * Treats an empty or non-numeric count as "has contacts", so only a parsed count of zero
     * returns false. For example, "0" gives false, while "" and "12" give true.
     */
    private boolean containsContactsOnCloud() {
        String cloudContactNumber = doFetchServerContactCount();
        return TextUtils.isEmpty(cloudContactNumber) || !TextUtils.isDigitsOnly(cloudContactNumber) || Integer.parseInt(cloudContactNumber) > 0;
    }
    
    /**
     * Stops at the first raw contact that is either not deleted or deleted but still holding a
     * server id, and sets the hasContact flag. With no such contact and no stored server ids for
     * the user, result is set to 110 and false is returned.
     */
    private boolean containsContactsOnDevice() {
        boolean result = true;
        this.contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
            @Override
            public boolean onVisit(RawContact rawContact, int current, int total) {
                boolean result = true;
                // A deleted contact that has a server id still counts, because its removal must be
                // backed up.
                if (rawContact.deleted != 1 || (rawContact.deleted == 1 && !TextUtils.isEmpty(rawContact.sourceid))) {
                    hasContact = true;
                    result = false;
                }
                return result;
            }
        }, null, null);
        if (!hasContact && !PrivateContactData.containsContactSid(context, currentUser)) {
            result = false;
            this.result = 110;
        }
        return result;
    }

    /**
     * Maps a 0–1 sub-progress onto the active stage's range. For example, 0.80 in the backup-DB
     * stage gives virtualTaskProgressNumber + 30 + (int)(25*0.80) = virtualTaskProgressNumber +
     * 50. Codes 1 and 10000 report fixed values of 0 and 100, and unknown codes report nothing.
     */
    @Override
    protected void notifySubProgress(float subProgress) {
        switch (progressStatus) {
        case 1:
            notifyProgress(0);
            break;
        case STATUS_ONGOING_TYPE:
            notifyProgress(1);
            break;
        case STATUS_ONGOING_G_BACKUP:
            notifyProgress(virtualTaskProgressNumber + (int) (5 * subProgress));
            break;
        case STATUS_ONGOING_C_DIFF_DB:
            notifyProgress(virtualTaskProgressNumber + 5 + (int) (15 * subProgress));
            break;
        case STATUS_ONGOING_C_DIFF_NET:
            notifyProgress(virtualTaskProgressNumber + 20 + (int) (10 * subProgress));
            break;
        case STATUS_ONGOING_C_BACKUP_DB:
            notifyProgress(virtualTaskProgressNumber + 30 + (int) (25 * subProgress));
            break;
        case STATUS_ONGOING_C_BACKUP_NET:
            notifyProgress(virtualTaskProgressNumber + 55 + (int) (20 * subProgress));
            break;
        case STATUS_ONGOING_P_BACKUP:
            notifyProgress(virtualTaskProgressNumber + 75 + (int) (20 * subProgress));
            break;
        case 10000:
            notifyProgress(100);
            break;
        default:  
            break;
        }
    }

    @Override
    public String getStatusDiscription(int status) {
        Resources res = context.getResources();
        if(isVitualRunning || backupType == 1){
        	return res.getString(R.string.progress_contact_backup_doing);
        }else{
        	return res.getString(R.string.progress_contact_backup_check);
        }
    }
    
    @Override
    protected String getActionDescription() {
        return context.getString(R.string.progress_contact_backup_doing);
    }

    @Override
    protected int getCompareNetActionValue() {
        return STATUS_ONGOING_C_DIFF_NET;
    }

    @Override
    protected int getCompareDiffDBActionValue() {
        return STATUS_ONGOING_C_DIFF_DB;
    }
    /**
     * With no checksum, the virtual task is sized by the local contact count, which is read as a
     * string and parsed.
     */
    @Override
    protected void startNoChecksumVirtualTask() {
    	startVirtualTask(1, Integer.parseInt(ContactUtil.doQueryLocalContactNumber(context)));
    }

    @Override
    protected String getTaskTypeString() {
        return TAG;
    }

    /**
     * After a successful run, the backup flag, the server version and the summed local contact
     * versions are stored. The blacklist backup task is then started. The server version is
     * fetched again and saved as the restore version only when it is positive.
     */
    @Override
    protected void onSuccess() {
        SettingTools.saveBoolean(context, "contact_backup_flag",true);
        SettingTools.saveLong(context, "contact_server_version",doFetchServerVersion());
        
        int totalVersion = ContactUtil.computeContactVersions(context);
        SettingTools.saveInt(context, "contact_local_total_version", totalVersion);
        
        BlackListBackupTask blackListBackupTask = new BlackListBackupTask(ContactBackupTask.this.context);
        blackListBackupTask.start();
        
        Long version = doFetchServerVersion();
        cloudVersion = version;
        if(cloudVersion > 0){
        	  SettingTools.saveLong(context, "contact_restore_server_version", cloudVersion);
        }
    }

    @Override
    protected String getTrackActionName() {
        return "CTB";
    }

    @Override
    protected void getUserActionCancel() {
    }

    @Override
    protected void getUserActionFinish() {
    }

	@Override
	protected String getGroupSyncTicket() {
		 return context.getString(R.string.progress_contact_backup_2);
	}
}
