/*
 * Shows a "failure details" list of contacts. The intent's "result" extra holds a JSON array of
 * objects with a cid, and getCids joins those into a comma-separated id string. The raw-contact
 * DAO then visits the matching visible contacts, buildIccContacts turns each contact's data rows
 * into an IccContact with a name and number, and the resulting list is bound to the ListView
 * through IccContactListAdapter. All of this runs synchronously inside onCreate.
 */
package com.lenovo.leos.cloud.sync.row.contact.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.ConatctDaoFactory;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.icc.activity.IccContactListAdapter;
import com.lenovo.leos.cloud.sync.row.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactBackupFailedActivity extends SyncReaperActivity {
    public static final String TAG = "BackupFailedActivity";
    private MainTopBar mainTopBar;
    private ListView mListView;
    /**
     * Filled by the DAO visitor callback and then handed to the list adapter.
     */
    private List<IccContact> contacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_backup_failed);
        initWeight();
    }

    private void initWeight() {
        mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);// 自定义头部
        mainTopBar.initInflater();
        mainTopBar.setTitle("失败详情");
        mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        }, R.string.top_bar_left_button);
        mListView = (ListView) findViewById(R.id.previewlist);
        // The list is created before the traversal because buildIccContacts appends to it during
        // the visit.
        contacts = new ArrayList<IccContact>();
        String failedData = getIntent().getStringExtra("result");// 失败contact
                                                                 // cids
        if (!TextUtils.isEmpty(failedData)) {
            Log.d(TAG, "failedData---->" + failedData);
            String cids = getCids(failedData);
            if (!TextUtils.isEmpty(cids)) {
                RawContactDao contactDao = ConatctDaoFactory
                        .newRawConatactDao(this);
                // Returns true for every visited contact; each visit adds at most one entry to
                // contacts.
                RawContactDao.ContactVisitor contactVisitor = new RawContactDao.ContactVisitor() {
                    @Override
                    public boolean onVisit(RawContact rawContact,
                            List<Data> datas, int currentIndex, int total) {
                        buildIccContacts(datas);
                        return true;
                    }
                };
                contactDao.fastTraverseVisibleContact(contactVisitor, cids);
            }
        }
        bindListData(contacts);
    }

    private void buildIccContacts(List<Data> datas) {
        List<Field> fields = new ArrayList<Field>();
        // An exception stops the loop, but the fields collected so far still form a contact below.
        try {
            for (Data data : datas) {
                Log.d(TAG, "data:" + data);
                Field field = Field.newInstance(data);
                Log.d(TAG, "field:" + field);
                if (field != null) {
                    // Photo fields are dropped; rows that Field.newInstance cannot map are only
                    // logged.
                    if (!"IMAGE".equals(field.mimetype))
                        fields.add(field);
                } else
                    Log.d("ContactBackupTask", "Unknown client field:"
                                + data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // A contact with no usable fields adds nothing to the list.
        if (fields.size() > 0) {
            IccContact contact = new IccContact();
            // Fields are applied in row order, so the name and number setters are called once for
            // each matching field.
            for (Field field : fields) {
                if (field.mimetype == "NAME") {
                    contact.setName(ContactUtil.parseContactDisplayName((JSONObject) field.value));
                } else if (field.mimetype == "PHONE") {
                    contact.setNumber(field.toString());
                }
            }
            contacts.add(contact);
        }
    }

    private void bindListData(List<IccContact> contacts) {
        IccContactListAdapter contactListAdapter = new IccContactListAdapter(
                ContactBackupFailedActivity.this, contacts);
        mListView.setAdapter(contactListAdapter);
    }

    /**
     * Builds the cid list, for example [{"cid":"12"},{"cid":"40"}] gives "12,40". Only the
     * JSONArray constructor can throw here, so malformed text returns an empty string and the
     * traversal is skipped.
     */
    private String getCids(String result) {
        StringBuffer buffer = new StringBuffer();
        try {
            JSONArray jsonArray = new JSONArray(result);
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                buffer.append(json.optString("cid"));
                // A comma is added between ids only, so the string has no trailing comma.
                if (i != size-1) {
                    buffer.append(",");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "parse json:" + e.getMessage());
        }
        String cids = buffer.toString();
        Log.d(TAG, "parse result:" + cids);
        return cids;
    }

}
