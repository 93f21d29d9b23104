/*
 * Bridges the Android contacts provider and the sync layer. It reads raw contacts and their data
 * rows and hands them to visitor callbacks, builds ContentProviderOperation lists that create,
 * update and delete them, and looks up raw contacts by phone number. The raw-contact queries and
 * the paged data queries go through wrapAccountTypeWhere, which drops rows whose account type has
 * sync adapters but none for contacts. That exclusion set and the local account are both fixed at
 * construction. Server ids are not read from the provider's SOURCE_ID column but from
 * PrivateContactData, keyed by the current user.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.impl;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.dao.traverser.PackageDataTraverser;
import com.lenovo.leos.cloud.sync.row.contact.dao.traverser.SingleDataTraverser;
import com.lenovo.leos.cloud.sync.row.contact.dao.traverser.Traverser;
import com.lenovo.leos.cloud.sync.row.contact.dao.traverser.TraverserAdapter;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.util.AccountSets;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Uses the context and currentUser passed to the superclass constructor. Operation builders only
 * append to caller-owned lists, so applying a batch is left to the caller.
 */
public class RawConatactDaoImpl extends TraverserAdapter implements RawContactDao {
	/**
	 * Written into SYNC1 of every raw contact that buildCreateContactOpertions inserts.
	 */
	private static final String LESYNC_MARK = "ES";
	
	/**
	 * Account types that the wrapped where clauses filter out. It is computed once in the
	 * constructor, so sync adapters registered later are not reflected until a new instance is
	 * made.
	 */
	private Set<String> mExcludeAccountType;

    public static final String TAG = "RawContactDao";

    public static final Uri CONTENT_URI_RAWCONTACT = ContactsContract.RawContacts.CONTENT_URI;

    public static final Uri CONTENT_URI_RAWCONTACT_DATA = ContactsContract.Data.CONTENT_URI;

    public static final Uri CONTENT_URI_CATEGORY = ContactsContract.Groups.CONTENT_URI;

    /**
     * Projection for data-table queries. _id is the first column, and the isNull(0) skips in the
     * traversals rely on that. RawContacts.STARRED follows the fifteen data columns.
     */
    public static final String[] CONTACT_DATA_FIELDS = { RawContacts.Data._ID, RawContacts.Data.MIMETYPE,
            RawContacts.Data.RAW_CONTACT_ID, RawContacts.Data.DATA1, RawContacts.Data.DATA2, RawContacts.Data.DATA3,
            RawContacts.Data.DATA4, RawContacts.Data.DATA5, RawContacts.Data.DATA6, RawContacts.Data.DATA7,
            RawContacts.Data.DATA8, RawContacts.Data.DATA9, RawContacts.Data.DATA10, RawContacts.Data.DATA11,
            RawContacts.Data.DATA12, RawContacts.Data.DATA13, RawContacts.Data.DATA14, RawContacts.Data.DATA15,
             RawContacts.STARRED

    };

    /**
     * cursorToContact reads these columns by position 0 to 11, so reordering or inserting an entry
     * shifts every field it fills. SOURCE_ID at index 3 is selected, but cursorToContact does not
     * read it.
     */
    public static final String[] CONTACT_FIELDS = { RawContacts._ID, RawContacts.STARRED, RawContacts.DELETED,
            RawContacts.SOURCE_ID, RawContacts.SYNC2, RawContacts.SYNC3, RawContacts.SYNC4, RawContacts.DIRTY,
            RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME, RawContacts.VERSION, RawContacts.CONTACT_ID };

    
    /**
     * Account that newly created raw contacts are inserted under. It may be null, in which case
     * they get no account name or type.
     */
    private Account account;
    
    /**
     * Resolves the current user through Utility.getUserName, then delegates to the two-argument
     * constructor.
     */
    RawConatactDaoImpl(Context context) {
        this(context, Utility.getUserName(context));
    }

    /**
     * Both the exclusion set and the local account are read here once and reused by every later
     * query and insert.
     */
    RawConatactDaoImpl(Context context, String currentUser) {
        super(context, currentUser);
        mExcludeAccountType = getNoSyncAccountId(context);
        this.account = matchLocalAccount(context);
    }

    private Account matchLocalAccount(Context context) {  	
        return AccountSets.load(context);
    }

    public Account getLocalAccount() {
        return account;
    }
    
    @Override
    public void traverseContact(ContactVisitor visitor, String where, String[] whereParams) {
        traverseContact(context, visitor, where, whereParams, null);
    }

    @Override
    public void traverseContact(ContactVisitor visitor, String contactCids) {
        traverseContact(context, visitor, RawContacts._ID + " in ( " + contactCids + " )", null, null);
    }

    /**
     * Opens the account-filtered raw-contact cursor, walks it, and closes it in finally even if
     * the visitor throws. A null cursor means the visitor is never called.
     */
    private void traverseContact(Context context, ContactVisitor visitor, String where, String[] whereParams,
            String orderBy) {
        Cursor contactCursor = getContactCursor(context, where, whereParams, orderBy);
        if (contactCursor != null) {
            try {
                doTraverseContact(context, contactCursor, visitor);
            } finally {
                contactCursor.close();
            }
        }
    }

    @Override
    public void traverseAllContact(ContactVisitor visitor) {
        // A null where leaves only the account filter, so raw contacts flagged as deleted are
        // visited too; they get an empty field list.
        traverseContact(visitor, null, (String[]) null);
    }

    @Override
    public void traverseAllVisibleContact(ContactVisitor visitor, String orderBy) {
        // Keeps only rows whose DELETED flag is 0; orderBy is passed straight to the provider.
        traverseContact(context, visitor, RawContacts.DELETED + "=0", (String[]) null, orderBy);
    }

    @Override
    public void traverseContactData(DataVisitor visitor, String dataCids) {
        // dataCids is pasted verbatim and holds data-row ids, not raw contact ids.
        traverseContactData(visitor, RawContacts.Data._ID + " in ( " + dataCids + " )", null,null);
    }

    /**
     * Progress indexes count only visited rows, while total is the full cursor count. For example,
     * with 5 rows and one null _id, the visitor sees indexes 0 to 3 with total 5. Data rows are
     * queried once per raw contact, and only for rows with deleted == 0. The others get an
     * immutable empty list. The visitor returns false to stop early.
     */
    private void doTraverseContact(Context context, Cursor contactCursor, ContactVisitor visitor) {
        int total = contactCursor.getCount();
        int cur = 0;
        while (contactCursor.moveToNext()) {
            if (contactCursor.isNull(0)) {
                continue;
            }
            RawContact contact = cursorToContact(contactCursor);
            List<Data> contactFields = Collections.<Data> emptyList();
            if (contact.deleted == 0) {
                contactFields = queryContactFields(context, contact._id);
            }
            boolean goon = visitor.onVisit(contact, contactFields, cur++, total);
            if (!goon) {
                break;
            }
        }
    }
    
    @Override
    public void traverseRawContacts(RawContactVisitor visitor, String where, String[] whereParams){
    	// Same filtered raw-contact cursor as traverseContact, but the visitor gets only the raw
    	// contact row and no data query is made.
    	Cursor contactCursor = getContactCursor(context, where, whereParams, null);
    	 if (contactCursor != null) {
    		 try{
    			 doTraverseRawContact(context, contactCursor, visitor);
    		 } finally {
    			 contactCursor.close();
    		 }
    	 }
    }

    private void doTraverseRawContact(Context context, Cursor contactCursor, RawContactVisitor visitor){
	   int total = contactCursor.getCount();
	   int cur = 0;
	   while (contactCursor.moveToNext()) {
		   if (contactCursor.isNull(0)) {
               continue;
           }
		   RawContact contact = cursorToContact(contactCursor);
		   boolean goon = visitor.onVisit(contact, cur++, total);
		   if (!goon) {
               break;
           }
	   }
    }

    /**
     * A null cursor yields Collections.emptyList, which cannot be modified. Otherwise a fresh
     * ArrayList is built, skipping rows whose _id is null.
     */
    private List<Data> queryContactFields(Context context, int rawContactId) {
        Cursor dataCursor = getContactDataCursor(context, rawContactId);
        List<Data> fields;
        if (dataCursor == null) {
            fields = Collections.emptyList();
        } else {
            fields = new ArrayList<Data>();
            try {
                while (dataCursor.moveToNext()) {
                    if (dataCursor.isNull(0)) {
                        continue;
                    }
                    Data data = cursorToContactData(dataCursor);
                    fields.add(data);
                }
            } finally {
                dataCursor.close();
            }
        }
        return fields;

    }

    /**
     * sourceid comes from the PrivateContactData mapping for currentUser, not from the cursor, so
     * every row converted here costs a lookup there.
     */
    private RawContact cursorToContact(Cursor contactCursor) {
        RawContact contact = new RawContact();
        contact._id = contactCursor.getInt(0);
        contact.starred = contactCursor.getInt(1);
        contact.deleted = contactCursor.getInt(2);
        contact.sourceid = PrivateContactData.getContactSid(context, contact._id, currentUser);
        contact.sync2 = contactCursor.getString(4);
        contact.sync3 = contactCursor.getString(5);
        contact.sync4 = contactCursor.getString(6);
        contact.dirty = contactCursor.getInt(7);
        contact.accountType = contactCursor.getString(8);
        contact.accountName = contactCursor.getString(9);
        contact.version = contactCursor.getInt(10);
        contact.contact_id = contactCursor.getInt(11);
        return contact;
    }

    /**
     * The where clause is wrapped with the account filter first. A null where becomes just the
     * filter, or stays null when the exclusion set is empty.
     */
    protected Cursor getContactCursor(Context context, String where, String[] params, String orderBy) {
        ContentResolver contentResolver = context.getContentResolver();
        where = wrapAccountTypeWhere(context, where);
        return contentResolver.query(CONTENT_URI_RAWCONTACT, CONTACT_FIELDS, where, params, orderBy);
    }

    /**
     * Not account-filtered; this selects data rows by raw contact id alone.
     */
    private Cursor getContactDataCursor(Context context, int rawContactId) {
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, ContactsContract.Data.RAW_CONTACT_ID + "=?",
                new String[] { String.valueOf(rawContactId) }, null);
    }

    /**
     * Selects a single data row by its own _id, also without the account filter.
     */
    private Cursor getContactDataCursorById(Context context, int _id) {
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, ContactsContract.Data._ID + "=?",
                new String[] { String.valueOf(_id) }, null);
    }

    /**
     * Account-filtered like getContactCursor; used both for the row count and for each page in
     * pageTraverseContactData.
     */
    protected Cursor getAllContactDataCursor(Context context, String where, String[] whereParams,String orderBy) {
        ContentResolver contentResolver = context.getContentResolver();
        where = wrapAccountTypeWhere(context, where);
        return contentResolver.query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, where, whereParams,
                orderBy);
    }

    @Override
    public void traverseAllContactData(DataVisitor visitor, String orderBy) {
        // A null where visits every data row that passes the account filter.
        traverseContactData(visitor, null, null,orderBy);
    }

    @Override
    public void traverseContactData(DataVisitor visitor, String where,
            String[] whereParams,String orderBy) {
        // SingleDataTraverser wraps the visitor and consumes each page cursor; the paging itself
        // is shared with fastTraverseVisibleContact.
        Traverser traverser = new SingleDataTraverser(context, currentUser, visitor);
        pageTraverseContactData(traverser, where, whereParams, orderBy);
    }

    /**
     * Counts matching rows, then splits them into pages by RAW_CONTACT_ID modulo the page count,
     * so all rows of one raw contact land in the same page. The traverser returns the running
     * index, and it is threaded into the next page so progress stays continuous against totalRows.
     */
    private void pageTraverseContactData(Traverser traverser, String where,
            String[] whereParams, String orderBy) {
        int cur;
        // Only getCount is used here, so orderBy is not applied; the cursor is closed at once.
        Cursor c = getAllContactDataCursor(context, where, whereParams, null);
        if (c != null) {
            int totalRows = c.getCount();
            c.close();
            cur = 0;
            int page_size = 1000;
            // For example, 2500 rows give 2500 / 1000 + 1 = 3 pages, 999 rows give 1 page, and 0
            // rows still give 1 page. Page sizes follow the spread of raw contact ids, so they are
            // only about 1000 rows each.
            int loop = totalRows / page_size + 1;
            for (int i = 0; i < loop; i++) {
                String execWhere;
                if (TextUtils.isEmpty(where)) {
                    // The modulo clause has no placeholders, so whereParams still line up with the
                    // caller's where. With one page the clause is "% 1 = 0", which matches every
                    // row.
                    execWhere = ContactsContract.Data.RAW_CONTACT_ID + " % " + loop + " = " + i;
                } else {
                    execWhere = where + " and " + ContactsContract.Data.RAW_CONTACT_ID + " % " + loop + " = "
                            + i;
                }
                Cursor dataCursor = getAllContactDataCursor(context, execWhere, whereParams,orderBy);
                if (dataCursor == null) {
                    // A null page cursor ends the whole traversal, and the remaining pages are not
                    // visited.
                    return;
                }
                try {
                    cur = traverser.traverseData(totalRows, cur, dataCursor);
                } finally {
                    dataCursor.close();
                }
            }
        }
    }


	/**
	 * Collects the account types of every sync adapter whose authority is not the contacts
	 * provider, leaving out types that also register a contacts adapter. If enumeration throws,
	 * the exception is logged and whatever was collected so far
	 * is returned, possibly an empty set that disables the account filter.
	 */
	private Set<String> getNoSyncAccountId(Context context) {
		Set<String> allTypes = new HashSet<String>();
		Set<String> contactTypes = new HashSet<String>();
		try{
			SyncAdapterType[] syncTypes = ContentResolver.getSyncAdapterTypes();
			for (SyncAdapterType type : syncTypes) {
			    if (!"com.android.contacts".equals(type.authority)) {
			    	allTypes.add(type.accountType);
			    } else {
			    	contactTypes.add(type.accountType);
			    }
			}
			allTypes.removeAll(contactTypes);
		}catch(Exception e) {
			Log.d("RawConatactDaoImpl", "getNoSyncAccountId exception", e);
		}
		return allTypes;
	}
	
	@Override
	public String wrapAccountTypeWhereWithoutSim(Context context,String where) {
		int len =  mExcludeAccountType.size();
		if(len > 0) {
			String accountType = RawContacts.ACCOUNT_TYPE;
			StringBuilder clause = new StringBuilder(accountType + " not in (");
			boolean appended = false;
			for(String type : mExcludeAccountType) {
    			if(appended) {
    				clause.append(",");
    			}
    			appended = true;
    			clause.append("'" + type +"'");
			}
			clause.append(')');
			if(!TextUtils.isEmpty(where)) {
		    	where = "(" + where;
		    	where += ")";
		    	where += " and (" + accountType + " is null or " + clause + ")";
			} else {
		    	where = "(" + accountType + " is null or " + clause + ")";
			}
		}
		return where;
	}
	
	@Override
	public String wrapAccountTypeWhere(Context context, String where) {
		// Applies the same filter as wrapAccountTypeWhereWithoutSim.
		return wrapAccountTypeWhereWithoutSim(context, where);
	}
	
	@Override
	public void fastTraverseVisibleContact(ContactVisitor visitor,String rawContactIds){
		String where = null;
		if(!TextUtils.isEmpty(rawContactIds)){
			where = ContactsContract.Data.RAW_CONTACT_ID + " in ( " + rawContactIds + " )";
		}
		Traverser traverser = new PackageDataTraverser(context, currentUser, visitor);
        pageTraverseContactData(traverser, where, null, ContactsContract.Data.RAW_CONTACT_ID);
	}

	@Override
	public void fastTraverseVisibleContact(ContactVisitor visitor) {
		// Passes null ids, so all data rows that pass the account filter are visited.
		fastTraverseVisibleContact(visitor,null);
	}
	

    @Override
	public ContentProviderOperation newDeleteOpertion(int _id) {
    	Uri deleteUri = CONTENT_URI_RAWCONTACT.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        return ContentProviderOperation.newDelete(deleteUri)
                .withSelection(RawContacts._ID + " = ? ", new String[] { _id + "" }).build();
    }
    
    @Override
	public ContentProviderOperation newLogicalDeleteOpertion(int _id) {
        return ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT)
                .withSelection(RawContacts._ID + " = ? ", new String[] { _id + "" }).build();
    }

    @Override
	public ContentProviderOperation newUpdateOpertion(RawContact rawContact) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI_RAWCONTACT);
        builder.withSelection(RawContacts._ID + " = ? ", new String[] { rawContact._id + "" })
                .withValue(RawContacts.SOURCE_ID, rawContact.sourceid)
                .withValue(RawContacts.DIRTY, rawContact.dirty)
                .withValue(RawContacts.DELETED, rawContact.deleted);
        return builder.build();
    }
    
    @Override
    public ContentProviderOperation newUpdateOpertion(RawContact rawContact, String... attrs) {
        ContentProviderOperation operation = null;
        if(attrs == null || attrs.length == 0) {
            operation = newUpdateOpertion(rawContact);
        } else {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI_RAWCONTACT);
            builder.withSelection(RawContacts._ID + " = ? ", new String[] { rawContact._id + "" });
            for(String attr : attrs) {
                if(RawContacts.SOURCE_ID.equals(attr)) {
                    builder.withValue(RawContacts.SOURCE_ID, rawContact.sourceid);
                } else if(RawContacts.DIRTY.equals(attr)) {
                    builder.withValue(RawContacts.DIRTY, rawContact.dirty);
                } else if(RawContacts.DELETED.equals(attr)) {
                    builder.withValue(RawContacts.DELETED, rawContact.deleted);
                } else if(RawContacts.STARRED.equals(attr)) {
                	builder.withValue(RawContacts.STARRED,rawContact.starred);
                }else if(RawContacts.SYNC4.equals(attr)){
                	builder.withValue(RawContacts.SYNC4, rawContact.sync4);
                }else {
                    throw new IllegalStateException("attribute " + attr + " not allowed to update");
                }
            }
            operation = builder.build();
        }
        return operation;
    }

	@Override
	public void updateContactGSid(RawContact rawContact) {
		PrivateContactData.setContactSid(context, rawContact._id, rawContact.sourceid, currentUser);
	}

	@Override
	public void deleteContactGSid(int _id) {
		PrivateContactData.delContactSid(context, _id, currentUser);
	}


	@Override
	public RawContact queryRawContact(int _id) {
		RawContact contact = null;
        Cursor contactCursor = null;
        try {
            contactCursor = getContactCursor(context, RawContacts._ID + "=" + _id, null, null);
            if (contactCursor == null || !contactCursor.moveToNext()) {
                return null;
            }
            contact = cursorToContact(contactCursor);
        } finally {
            if(contactCursor != null) {
                contactCursor.close();
            }
        }
        return contact;
	}

	@Override
	public int queryContactCId(String sid) {
		return PrivateContactData.getContactCid(context, sid, currentUser);
	}

    @Override
    public String queryContactSId(int cid) {
        return PrivateContactData.getContactSid(context, cid, currentUser);
    }

	@Override
	public List<Integer> queryAllContactCIds(String sid) {
		return PrivateContactData.getAllContactCids(context, sid, currentUser);
	}

	@Override
	public Data queryContactData(int _id) {
		 Cursor dataCursor = null;
	        try {
	        	dataCursor = getContactDataCursorById(context,_id);
	            if (dataCursor == null || !dataCursor.moveToNext()) {
	                return null;
	            }
	            return cursorToContactData(dataCursor);
	        } finally {
	        	if(dataCursor != null) {
	        		dataCursor.close();        
	        	}
	        }
	}
	
	@Override
	public void traverseAllInvisibleContact(ContactVisitor visitor) {
		traverseContact(context, visitor, RawContacts.DELETED + "<>0", (String[]) null, null);
	}

	@Override
	public void buildCreateContactOpertions(
			ArrayList<ContentProviderOperation> ops, Contact c) {
		// Index that the raw-contact insert is about to take in ops. For example, if ops already
		// holds 4 entries, the insert sits at index 4, and every data insert below back-references
		// result 4.
		final int opsLength = ops.size();
		// Disabling aggregation keeps the provider from merging the new raw contact into an
		// existing aggregate contact.
		ContentProviderOperation.Builder build = ContentProviderOperation.newInsert(CONTENT_URI_RAWCONTACT).withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED);
		if(account != null) {
			build.withValue(RawContacts.ACCOUNT_NAME, account.name).withValue(RawContacts.ACCOUNT_TYPE, account.type);
		}	
		ContentProviderOperation op = build.withValue(RawContacts.STARRED, c.starred).withValue(RawContacts.SYNC1, LESYNC_MARK).withValue(RawContacts.DIRTY, 0).build();
		ops.add(op);
		
		List<Field> fields = c.fields;
        for (Field f : fields) {
        	try{
        		Data data = f.toData();
        		newCreateDataOperation(ops, opsLength, data);
        	}catch(Exception ex){
        		Utility.errorFeedBack(context, ex, TAG);
        		 if(f.value != null){
         		    IllegalStateException e = new IllegalStateException("mimetype:" + f.mimetype + ";flag:" + f.flag + ";value:" + f.value.toString());
         		    Utility.errorFeedBack(context, e, TAG);
         		 }
        	}
        }
	}

	/**
	 * RAW_CONTACT_ID is taken from the result at opsLength when the batch is applied. ops must
	 * therefore be applied as one batch without reordering or trimming entries before that index.
	 */
	private void newCreateDataOperation(ArrayList<ContentProviderOperation> ops,
			final int opsLength, Data data) {
		ops.add(ContentProviderOperation.newInsert(CONTENT_URI_RAWCONTACT_DATA)
		        .withValue(ContactsContract.Data.MIMETYPE, data.mimetype)
		        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, opsLength)
		        .withValue(ContactsContract.Data.DATA1, data.data1)
				.withValue(ContactsContract.Data.DATA2, data.data2)
				.withValue(ContactsContract.Data.DATA3, data.data3)
				.withValue(ContactsContract.Data.DATA4, data.data4)
				.withValue(ContactsContract.Data.DATA5, data.data5)
				.withValue(ContactsContract.Data.DATA6, data.data6)
				.withValue(ContactsContract.Data.DATA7, data.data7)
				.withValue(ContactsContract.Data.DATA8, data.data8)
				.withValue(ContactsContract.Data.DATA9, data.data9)
				.withValue(ContactsContract.Data.DATA10, data.data10)
				.withValue(ContactsContract.Data.DATA11, data.data11)
				.withValue(ContactsContract.Data.DATA12, data.data12)
				.withValue(ContactsContract.Data.DATA13, data.data13)
				.withValue(ContactsContract.Data.DATA14, data.data14)
				.withValue(ContactsContract.Data.DATA15, data.data15)
				.build());
	}


	@Override
	public void buildDeleteTextFieldsOpertions(
            ArrayList<ContentProviderOperation> ops, Contact c) {
		// Deletes every data row of the contact except photo rows, so a text refresh keeps the
		// existing photo.
		ops.add(ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? and "+ContactsContract.Data.MIMETYPE+" <> ?", new String[] { c._id + "",Photo.CONTENT_ITEM_TYPE })
                .build());
	}
	
	@Override
	public void buildDeleteAllFieldsOpertions(
            ArrayList<ContentProviderOperation> ops, Contact c) {
		// Deletes every data row of the contact, photos included.
		ops.add(ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? ", new String[] { c._id + "" })
                .build());
	}
	
	@Override
	public void buildCreateFieldsOpertions(
			ArrayList<ContentProviderOperation> ops, Contact c) {
		List<Field> fields = c.fields;
        for (Field f : fields) {
        	try{
        		Data data = f.toData();
        		newCreateDataOperation(ops, data, c._id);
        	}catch(Exception ex){
        		Utility.errorFeedBack(context, ex, TAG);
        		 if(f.value != null){
         		    IllegalStateException e = new IllegalStateException("mimetype:" + f.mimetype + ";flag:" + f.flag + ";value:" + f.value.toString());
         		    Utility.errorFeedBack(context, e, TAG);
         		 }
        	}
        }
	}

	 @Override
	 public void newCreateDataOperation(ArrayList<ContentProviderOperation> ops,
		        Data data, int rawContactId) {
	    	// Overwrites raw_contact_id on the caller's Data object before building the insert.
	    	data.raw_contact_id = rawContactId;
	    	ops.add(newCreateFieldDataOperation(data));
	 }

	@Override
	public ContentProviderOperation newDeleteFieldDataOpertion(int _id) {
		// withExpectedCount(1) makes applyBatch throw OperationApplicationException if the delete
		// does not hit exactly one row, for example when the row is already gone.
		return  ContentProviderOperation.newDelete(CONTENT_URI_RAWCONTACT_DATA)
	                .withSelection(ContactsContract.Data._ID + " = ? ", new String[] { _id + "" }).withExpectedCount(1).build();
	}

	@Override
	public void commitPrivateData() {
		PrivateContactData.persist(context);
	}
	
	@Override
	public ContentProviderOperation newCreateFieldDataOperation(
			Data data) {
		ContentProviderOperation op = ContentProviderOperation.newInsert(CONTENT_URI_RAWCONTACT_DATA)
	        .withValue(ContactsContract.Data.MIMETYPE, data.mimetype)
	        .withValue(ContactsContract.Data.RAW_CONTACT_ID, data.raw_contact_id)
	        .withValue(ContactsContract.Data.DATA1, data.data1)
			.withValue(ContactsContract.Data.DATA2, data.data2)
			.withValue(ContactsContract.Data.DATA3, data.data3)
			.withValue(ContactsContract.Data.DATA4, data.data4)
			.withValue(ContactsContract.Data.DATA5, data.data5)
			.withValue(ContactsContract.Data.DATA6, data.data6)
			.withValue(ContactsContract.Data.DATA7, data.data7)
			.withValue(ContactsContract.Data.DATA8, data.data8)
			.withValue(ContactsContract.Data.DATA9, data.data9)
			.withValue(ContactsContract.Data.DATA10, data.data10)
			.withValue(ContactsContract.Data.DATA11, data.data11)
			.withValue(ContactsContract.Data.DATA12, data.data12)
			.withValue(ContactsContract.Data.DATA13, data.data13)
			.withValue(ContactsContract.Data.DATA14, data.data14)
			.withValue(ContactsContract.Data.DATA15, data.data15)
			.build();
		return op;
	}

	@Override
	public int updateContactDirty(int dirty) {
		ContentResolver cr = context.getContentResolver();
		
		 ContentValues contentValues = new ContentValues();
	     contentValues.put(RawContacts.DIRTY, dirty);
	     
	     long start = System.currentTimeMillis();
	     int updateRaw = cr.update(CONTENT_URI_RAWCONTACT, contentValues, null, null);
	     Log.d("RawContactDaoImpl", "update all contact dirty = " + dirty + ", effict: " + updateRaw + "," + (System.currentTimeMillis() - start));
	     return updateRaw;
		
	}
	
	@Override
	public RawContact getRawContactByPhoneNo(String phoneNo) {
		RawContact rawContact = null;
	    Cursor c = getRawContactCursorByPhoneNo(phoneNo);
	    if (c != null){
	        if(c.moveToFirst()){
	            Data phone = cursorToContactData(c);
	            rawContact = getExtendRawContactInfo(phone.raw_contact_id, phoneNo);
	        }
	        c.close();
	    }
	    return rawContact;
	}
	
	private Cursor getRawContactCursorByPhoneNo(String phoneNo) {
	    ContentResolver resolver = context.getContentResolver();
	    Cursor c = resolver.query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, constructGetRawContactCursorByPhoneNoWhere(),
	                    new String[] { Phone.CONTENT_ITEM_TYPE, phoneNo }, null);
	    return c;
	}
	
	/**
	 * Placeholder order is mimetype, then number, matching the arguments in
	 * getRawContactCursorByPhoneNo. It is protected so that subclasses can change the match.
	 */
	protected String constructGetRawContactCursorByPhoneNoWhere() {
		return ContactsContract.Data.MIMETYPE + " = ? and " + ContactsContract.Data.DATA1 + " = ? ";
	}

	/**
	 * Reads the first structured-name row of the raw contact; DATA1 there is the display name. It
	 * returns null when no such row exists.
	 */
	private RawContact getExtendRawContactInfo(int raw_contact_id, String phoneNo) {
		RawContact rawContact = null;
        Cursor c = context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS,
                ContactsContract.Data.RAW_CONTACT_ID + " = ? and " + ContactsContract.Data.MIMETYPE + " = ? ",
                new String[] { String.valueOf(raw_contact_id), StructuredName.CONTENT_ITEM_TYPE }, null);
        
        if (c != null){
            if(c.moveToFirst()){
                Data phone = cursorToContactData(c);
                rawContact = new RawContact();
                rawContact._id = raw_contact_id;
                rawContact.phoneNo = phoneNo;
                rawContact.displayName = phone.data1;
            }
            c.close();
        }
        return rawContact;
	}
	
	/**
	 * Same lookup without a phone number.
	 */
	public RawContact getExtendRawContactInfo(int raw_contact_id) {
		RawContact rawContact = null;
        Cursor c = context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS,
                ContactsContract.Data.RAW_CONTACT_ID + " = ? and " + ContactsContract.Data.MIMETYPE + " = ? ",
                new String[] { String.valueOf(raw_contact_id), StructuredName.CONTENT_ITEM_TYPE }, null);
        
        if (c != null){
            if(c.moveToFirst()){
                Data phone = cursorToContactData(c);
                rawContact = new RawContact();
                rawContact._id = raw_contact_id;
                rawContact.displayName = phone.data1;
            }
            c.close();
        }
        return rawContact;
	}
	
	@Override
	public List<RawContact> getRawContactListByPhoneNos(String phoneNos) {
	    Cursor c = context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, 
	    		                  constructGetRawContactListByPhoneNosWhere(phoneNos),
	                    new String[] { Phone.CONTENT_ITEM_TYPE}, null);
	    List<RawContact> rawContacts = new ArrayList<RawContact>();
	    if (c != null){
	        while(c.moveToNext()){
	        	Data phone = cursorToContactData(c);
	        	RawContact rawContact = getExtendRawContactInfo(phone.raw_contact_id, phone.data1);
	        	if(rawContact != null) {
	        		rawContacts.add(rawContact);
	        	}
	        }
	        c.close();
	    }
	    return rawContacts;
	}
	
	
	/**
	 * Only the mimetype is bound as a parameter; the number list is literal SQL.
	 */
	protected String constructGetRawContactListByPhoneNosWhere(String phoneNos) {
		return ContactsContract.Data.MIMETYPE + " = ? and " + ContactsContract.Data.DATA1 + " in ( " + phoneNos + ") ";
	}
	
	/**
	 * Keys are numbers normalized by SmsUtil.formatPhone, and values are raw contact ids as
	 * strings. When two rows normalize to the same key, the later row in provider order overwrites
	 * the earlier.
	 */
	public Map<String,String> loadAllPhoneNo2DisplayNameMap() {
        Cursor c = context.getContentResolver().query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS,
        		 constructLoadAllPhoneNo2DisplayNameMapWhere(),
                new String[] { Phone.CONTENT_ITEM_TYPE}, null);
        Map<String, String> phone2NameMap = new HashMap<String, String>();
        if (c != null){
            while(c.moveToNext()){
            	Data phone = cursorToContactData(c);
            	phone2NameMap.put(SmsUtil.formatPhone(phone.data1), phone.raw_contact_id + "");
            }
            c.close();
        }
        return phone2NameMap;
	}
	
	protected String constructLoadAllPhoneNo2DisplayNameMapWhere() {
		return ContactsContract.Data.MIMETYPE + " = ? ";
	}

	@Override
	public int traverseData(int totalRows, int cur, Cursor dataCursor) {
		return 0;
	}

	@Override
	public int queryRawContactNumber() {
		Cursor contact_cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			String[] projection = new String[] {RawContacts._ID};
			String selection = constructQueryRawContactNumberWhere();
			selection = wrapAccountTypeWhere(context, selection);
			contact_cursor = resolver.query(RawContacts.CONTENT_URI,
					projection, selection, null, null);
			if (contact_cursor == null) {
				return 0;
			}
			return contact_cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (contact_cursor != null) {
				contact_cursor.close();
			}
		}
		return 0;
	}
	
	/**
	 * Protected so that subclasses can change which rows are counted; the result is then wrapped
	 * with the account filter.
	 */
	protected String constructQueryRawContactNumberWhere() {
		return " " + RawContacts.DELETED + " = 0 ";
	}
}
