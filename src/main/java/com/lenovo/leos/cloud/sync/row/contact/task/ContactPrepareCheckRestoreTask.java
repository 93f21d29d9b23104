/*
 * Builds a preview of a contact restore without changing local contacts. It walks a checksum
 * response's diff, server-delete and server-add lists, records the server ids for diffs and adds,
 * reports each local contact tied to a server-deleted id to progress listeners as a "ptdelete"
 * bundle, and returns a response built locally with result 0. In the post stage, revertUpdate
 * sends the recorded add and update ids to the revert endpoint and reports each returned contact
 * as "ptmodif" or "ptadd". The two JSONArray fields carry state from the start stage, which fills
 * them, to the post stage, which reads them; if the post stage runs with both empty, nothing is
 * sent. Cancellation is checked after each traversal and raised as UserCancelException.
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
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.PrepareOperationContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Phone;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.StructuredName;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.CommonSyncResponse;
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

public class ContactPrepareCheckRestoreTask extends ContactTaskAdapter {

    /**
     * Progress status codes passed to setProgressStatus; their numeric order matters because
     * doNetTask compares the current status against STATUS_ONGOING_C_RESTORE_NET (1005).
     */
    public static final int STATUS_ONGOING_TYPE              = 2;
    public static final int STATUS_ONGOING_C_DIFF_DB         = 1002;
    public static final int STATUS_ONGOING_C_DIFF_NET        = 1003;
    public static final int STATUS_ONGOING_C_RESTORE_DB      = 1004;
    public static final int STATUS_ONGOING_C_RESTORE_NET     = 1005;
    public static final int STATUS_ONGOING_C_RESTORE_DB2     = 1006;
    public static final int STATUS_ONGOING_P_DIFF_DB = 1007;
    public static final int STATUS_ONGOING_P_DIFF_NET = 1008;
    public static final int STATUS_ONGOING_P_RESTORE_DB = 1009;
    public static final int STATUS_ONGOING_P_RESTORE_NET = 1010;
    public static final int STATUS_ONGOING_P_RESTORE_DB2 = 1011;

    public static final int STATUS_ONGOING_G_RESTORE = 1001;

    private static final String      TAG                     = "ContactPrepareCheckRestoreTask";
    /**
     * Maps a server group id to a local group id for filterGroupFields; a key with no entry yields
     * null, which makes that group field be dropped.
     */
    private final Map<String,Integer> sid2cidGroupMap        = new HashMap<String, Integer >();
    protected long                  cloudVersion;
    private List<Integer[]>         operationIndex2SidList   = new ArrayList<Integer[]>();
    /**
     * Server ids from the checksum diff list, appended by buildRestoreDiff and later sent to the
     * revert endpoint and matched by isUpdateSid.
     */
    private JSONArray revertUpdateSid = new JSONArray();
    /**
     * Server ids from the checksum server-add list, appended by buildRestoreServerAdd and matched
     * by isAddSid.
     */
    private JSONArray revertAddSid = new JSONArray();

    public ContactPrepareCheckRestoreTask(Context context) {
        super(context);
        cloudVersion = -1;
    }

    @Override
    public void initExtraTask(Context context) {
    }

    @Override
    protected CommonSyncResponse onStartContactTask(ChecksumResponse c_checksumBody)
            throws Exception {
        // The response from here is built locally; the real network request happens only in
        // onPostContactTask through revertUpdate.
        return doContactRestore(c_checksumBody);
    }

    @Override
    protected void onPostContactTask( CommonSyncResponse commonSyncResponse) throws Exception {
        revertUpdate();
    }

    private void revertUpdate() throws Exception {
        // Skips the network round trip when neither the diff nor the server-add traversal produced
        // any id.
        if (0 != revertAddSid.length() || 0 != revertUpdateSid.length()) {
            ContactRestoreResponse contactRestoreResponse = buildContactRestoreResponse();
            buildRestoreContact(contactRestoreResponse);
        }
    }

    private void buildRestoreContact(ContactRestoreResponse contactRestoreResponse) {
        if (null != contactRestoreResponse) {
            // Each visited bundle carries the parsed Contact under the key "ct".
            contactRestoreResponse.traverseContacts(new Visitor() {
                @Override
                public boolean onVisit(Bundle bundle) {
                    Contact c = (Contact) bundle.get("ct");
                    String sid = c.sourceid;
                    PrepareOperationContact prepareOperationContact = getPrepareOperationContact(c);
                    // The update list is checked first, so a sid present in both arrays is
                    // reported only as "ptmodif"; a sid in neither array produces no event.
                    if (isUpdateSid(sid)) {
                        progressListenerByType("ptmodif", prepareOperationContact);
                    } else if (isAddSid(sid)) {
                        progressListenerByType("ptadd", prepareOperationContact);
                    }
                    // Returning false stops the traversal as soon as the task is cancelled.
                    return !isCancelled();
                }

                private PrepareOperationContact getPrepareOperationContact(Contact c) {
                    PrepareOperationContact prepareOperationContact = new PrepareOperationContact();
                    List<Field> fieldList = c.fields;
                    for (Field field : fieldList) {
                        // Set inside the loop, so a contact with no fields returns a summary whose
                        // _id is never assigned.
                        prepareOperationContact._id = c._id;
                        if (field instanceof Phone) {
                            // Keeps only the first phone number; later Phone fields are ignored.
                            if (TextUtils.isEmpty(prepareOperationContact.phoneNum)) {
                                Phone phone = (Phone) field;
                                prepareOperationContact.phoneNum = phone.value.toString();
                            }
                        } else if (field instanceof StructuredName) {
                            StructuredName name = (StructuredName) field;
                            try {
                                // The name value holds JSON text; a later StructuredName
                                // overwrites an earlier one, and a parse failure leaves
                                // display_name as it was.
                                JSONObject jsonName = new JSONObject(name.value.toString());
                                String displayName = ContactUtil.parseContactDisplayName(jsonName);
                                prepareOperationContact.display_name = displayName;

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return prepareOperationContact;
                }

                private boolean isUpdateSid(String sid) {
                    // Linear scan for each visited contact; entries are compared as strings, so a
                    // numeric id stored in the array still matches its text form.
                    for (int i = 0; i < revertUpdateSid.length(); i++) {
                        String updateSid = revertUpdateSid.opt(i).toString();
                        if (sid.equals(updateSid)) {
                            return true;
                        }
                    }
                    return false;
                }

                private boolean isAddSid(String sid) {
                    for (int i = 0; i < revertAddSid.length(); i++) {
                        String addSid = revertAddSid.opt(i).toString();
                        if (sid.equals(addSid)) {
                            return true;
                        }
                    }
                    return false;
                }

            });
        }
    }

    private void progressListenerByType(String prepareType,PrepareOperationContact operationContact) {
        // Each listener gets onProgress(0, null, bundle) with the summary serialized under the
        // prepareType key; an exception from one listener is printed and the remaining listeners
        // are still called.
        Set<ProgressListener> listenerSet = getProgressListeners();
        Bundle bundle = new Bundle();
        bundle.putSerializable(prepareType,operationContact);
        for (ProgressListener listener : listenerSet) {
            try {
                listener.onProgress(0, null, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private ContactRestoreResponse buildContactRestoreResponse() throws Exception,JSONException, IOException {
        String deviceId = LenovoIDApi.getDeviceId(context);
        String pid = Utility.getPID(context);
        ContactRestoreRequest requestBody = new ContactRestoreRequest(deviceId, pid);
        // Adds and updates go into one request, the add ids first.
        requestBody.addContactArray(revertAddSid);
        requestBody.addContactArray(revertUpdateSid);
        // The gzip flag matches readTextFromGzipStream, which doNetTask uses to read the reply.
        String requestUrl = "v4/revert.action?gzip=true";
        HttpURIMaker revertUriMaker = Utility.getContactURIMaker(context, requestUrl);
        revertUriMaker.setSSL(true);
        ContactRestoreResponse response = doNetTask(revertUriMaker, requestBody);
        return response;
    }
    @Override
    protected void onStartGroupTask() {
        setProgressStatus(STATUS_ONGOING_G_RESTORE);
    }

    @Override
    protected void onStartPhotoTask() {
        setProgressStatus(STATUS_ONGOING_P_DIFF_DB);
    }

    @Override
    protected int queryBackupType() {
        // Returns 2, the same value as STATUS_ONGOING_TYPE.
        return 2;
    }

    /**
     * Replaces each GROUP field's value (matched case-insensitively) with the local group id; for
     * example, a value "17" mapped to 5 becomes 5, while an unmapped "18" becomes null and the
     * field is dropped. Removal runs in a second loop because removing from the list during the
     * for-each would throw ConcurrentModificationException.
     */
    protected void filterGroupFields(final Contact c) {
        final List<Field> fields = c.fields;
        final List<Field> removedFileds = new ArrayList<Field>();
        for (Field f : fields) {
            if ("GROUP".equalsIgnoreCase(f.mimetype)) {
                f.value = sid2cidGroupMap.get(f.value);
                if (f.value == null || TextUtils.isEmpty(f.value.toString())) {
                    removedFileds.add(f);
                }
            }
        }
        for (Field rf : removedFileds) {
            fields.remove(rf);
        }
    }

    private ContactRestoreResponse doContactRestore(ChecksumResponse c_checksumBody)
            throws Exception {

        // Run for its side effects: it fills revertUpdateSid and revertAddSid and fires "ptdelete"
        // events; the response returned below is built locally with result 0.
        buildContactRestoreRequest(context, c_checksumBody);
        JSONObject mockJson = new JSONObject();
        mockJson.put("result", 0);
        ContactRestoreResponse responseBody = new ContactRestoreResponse(mockJson.toString());
        return responseBody;
    }

    private ContactRestoreResponse doNetTask(HttpURIMaker uriMaker,
            ContactRestoreRequest requestBody) throws Exception, JSONException, IOException {

        // Sizes the virtual progress task by the request's restore size.
        startVirtualTask(1, requestBody.queryRestoreSize());
        ContactRestoreResponse responseBody = null;

        // do network task.
        if (isCancelled()) {
            throw new UserCancelException();
        }
        // Only moves status forward; if the task is already at 1005 or later, such as a photo
        // stage from 1007 up, the status is kept and the virtual network progress is not started
        // again.
        if (progressStatus < STATUS_ONGOING_C_RESTORE_NET) {
            setProgressStatus(STATUS_ONGOING_C_RESTORE_NET);
            startVirtualNetWorkTask(); // start virtual progress.
        }

        final InputStream inputStream = postRequest(uriMaker,requestBody);

        // parse response content.
        responseBody = new ContactRestoreResponse(readTextFromGzipStream(inputStream));
        stopVirtualNetWorkTask(); // stop virtual progress.
        return responseBody;
    }

    private ContactRestoreRequest buildContactRestoreRequest(Context context,
            ChecksumResponse c_checksumBody) throws UserCancelException {
        // initialize restore request parameters...
        String deviceId = LenovoIDApi.getDeviceId(context);
        String pid = Utility.getPID(context);
        ContactRestoreRequest requestBody = new ContactRestoreRequest(deviceId, pid);

        // The order is diff, then server-deleted, then server-add; each step throws
        // UserCancelException after a cancel, so the later steps are skipped.
        buildRestoreDiff(requestBody, c_checksumBody);
        buildRestoreServerDeleted(requestBody, c_checksumBody);
        buildRestoreServerAdd(requestBody, c_checksumBody);
        return requestBody;
    }

    private void buildRestoreDiff(final ContactRestoreRequest requestBody,
            ChecksumResponse c_checksumBody) throws UserCancelException {
        c_checksumBody.traverseContact_diff(new Visitor() {
            @Override
            public boolean onVisit(Bundle b) {
                // Each diff sid goes both into the request and into revertUpdateSid for the post
                // stage.
                String sid = b.getString("sid");
                requestBody.addRawContact(sid);
                revertUpdateSid.put(sid);
                return !isCancelled();
            }
        });
        // A visitor returning false only ends the traversal, so cancellation is turned into an
        // exception here.
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

    private void buildRestoreServerDeleted(final ContactRestoreRequest requestBody,
            ChecksumResponse c_checksumBody) throws UserCancelException {
        // Seeding with "-1" lets every id be appended with a leading comma; sids mapped to 12 and
        // 40 give "-1,12,40". Server-deleted sids with no entry in sid2cidMap are skipped.
        final StringBuilder builder = new StringBuilder();
        builder.append("-1");

        c_checksumBody.traverseContact_s_delete(new Visitor() {
            @Override
            public boolean onVisit(Bundle b) {
                String sid = b.getString("sid");
                Integer cid = sid2cidMap.get(sid);
                if (cid != null) {
                    builder.append(',').append(cid);
                }
                return !isCancelled();
            }
        });
        // "-1" alone has length 2, so the local lookup runs only when at least one local id was
        // appended.
        if (builder.length() > 2) {
            buildAddContacts_x(requestBody, builder.toString());
        }
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

    private void buildAddContacts_x(final ContactRestoreRequest request, final String ids)
            throws UserCancelException {
        // Visits the visible local contacts whose ids are in the list; buildBackupContact's result
        // decides whether the traversal goes on.
        contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
            @Override
            public boolean onVisit(RawContact contact, List<Data> datas, int cur, int total) {
                return buildBackupContact(request, contact, datas, cur, total);
            }
        }, ids);
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

    /**
     * Builds a name and phone summary from one local contact's data rows and reports it as
     * "ptdelete". Any exception is printed and swallowed, so one bad contact does not end the
     * traversal; only cancellation does.
     */
    private boolean buildBackupContact(ContactRestoreRequest request, RawContact contact,
            List<Data> datas, int cur, int total) {
        try {
            PrepareOperationContact operationContact = new PrepareOperationContact();
            for (Data data : datas) {
                Field field = Field.newInstance(data);
                if (null != field) {
                    // Matches on mimetype strings, whereas the revert path matches on the Field
                    // subclass; as there, a later name overwrites an earlier one and only the
                    // first phone is kept.
                    if ("NAME".equals(field.mimetype)) {
                        try {
                            JSONObject jsonName = new JSONObject(field.value.toString());
                            String displayName = ContactUtil.parseContactDisplayName(jsonName);
                            operationContact.display_name = displayName;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if ("PHONE".equals(field.mimetype)) {
                        if (TextUtils.isEmpty(operationContact.phoneNum)) {
                            operationContact.phoneNum = field.value.toString();
                        }
                    }
                } else {
                    // Rows that Field.newInstance cannot map come back null and are only logged.
                    Log.d("ContactBackupTask", "Unknown client field:" + data);
                }
            }
            progressListenerByType("ptdelete",operationContact);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return !isCancelled();
    }

    private void buildRestoreServerAdd(final ContactRestoreRequest requestBody, ChecksumResponse c_checksumBody)
            throws UserCancelException {
        c_checksumBody.traverseContact_s_add(new Visitor() {
            @Override
            public boolean onVisit(Bundle b) {
                String sid = b.getString("sid");
                // Each server-add sid goes both into the request and into revertAddSid for the
                // post stage.
                requestBody.addRawContact(sid);
                revertAddSid.put(sid);
                return !isCancelled();
            }
        });
        if (isCancelled()) {
            throw new UserCancelException();
        }
    }

    @Override
    protected void notifySubProgress(float progress) {
    }

    @Override
    protected void getUserActionCancel() {

    }

    @Override
    protected void getUserActionFinish() {

    }

    @Override
    protected String getGroupSyncTicket() {
       return context.getString(R.string.progress_contact_restore_2);
    }

    @Override
    public String getStatusDiscription(int progressStatus) {
        return "";
    }

    @Override
    protected String getActionDescription() {
       return context.getString(R.string.progress_contact_restore_doing);
    }

    @Override
    protected int getCompareNetActionValue() {
        // Supplies the status code used for the compare-over-network stage.
        return STATUS_ONGOING_C_DIFF_NET;
    }

    @Override
    protected int getCompareDiffDBActionValue() {
        // Supplies the status code used for the compare-with-database stage.
        return STATUS_ONGOING_C_DIFF_DB;
    }

    @Override
    protected void startNoChecksumVirtualTask() {
        // With no checksum data there is nothing to restore, so the virtual task is started with
        // size zero.
        startVirtualTask(1, 0);
    }

    @Override
    protected String getTaskTypeString() {
        return TAG;
    }

    @Override
    protected void onSuccess() {

    }

    @Override
    protected String getTrackActionName() {
        // Action name reported for tracking this task.
        return "CTR";
    }

}
