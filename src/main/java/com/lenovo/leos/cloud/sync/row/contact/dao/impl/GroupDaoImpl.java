/*
 * Reads and writes contact groups through the Contacts provider's Groups table, keeping each
 * group's sid in PrivateContactData keyed by group id and current user. Every cursor-based read
 * except loadGroup goes through getGroupCursor, which lets the factory-made raw-contact DAO
 * rewrite the where clause with account-type conditions. cursorToGroup then maps the first four
 * columns by position and takes sourceid from the private store. Operation builders return
 * ContentProviderOperation objects for the caller to batch, while createGroup, deleteGroups and
 * the sid methods write immediately.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.impl;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;

import com.lenovo.leos.cloud.sync.row.contact.dao.GroupDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Group;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("InlinedApi")
public class GroupDaoImpl implements GroupDao{
	public static final Uri CONTENT_URI_GROUP = Groups.CONTENT_URI;
	/**
	 * Column order matters: cursorToGroup reads indexes 0 to 3 as id, title, dirty and deleted, so
	 * reordering this array changes what each Group field receives.
	 */
	private static final String[] GROUP_FIELDS = new String[]{
		Groups._ID,
		Groups.TITLE,
		Groups.DIRTY,
		Groups.DELETED,
		Groups.SOURCE_ID
	};

	private Context context;
	private String currentUser;
	/**
	 * Taken from the raw-contact DAO in the constructor and may be null, in which case new groups
	 * carry no account name or type.
	 */
	private Account localAccount;
	private RawConatactDaoImpl mRawConatactDao;

	public GroupDaoImpl(Context context, String currentUser) {
		super();
		this.context = context;
		this.currentUser = currentUser;
		// The factory reads its static backupSimContact flag at this moment, so the where-wrapping
		// used by getGroupCursor is fixed for this instance's lifetime.
		this.mRawConatactDao = ConatctDaoFactory.newRawConatactDao(context);
		this.localAccount = mRawConatactDao.getLocalAccount();

	}
	
	@Override
	public void traverseVisiableGroup(GroupVisitor visitor) {
		Cursor dataCursor = getGroupCursor(context,Groups.DELETED+" =0 ",null);
		traverseGroups(visitor, dataCursor);
	}

	/**
	 * The cursor is closed in finally even if the visitor throws; a null cursor means nothing is
	 * visited.
	 */
	private void traverseGroups(GroupVisitor visitor, Cursor dataCursor) {
		if(dataCursor!=null){
			try {
				doTraverseGroup(context, dataCursor,visitor);
			}finally{
				dataCursor.close();
			}
		}
	}
	
	@Override
	public void traverseAllGroup(GroupVisitor visitor) {
		// A null where goes to the account-type wrapper, so whatever the wrapper adds is the only
		// filter.
		Cursor dataCursor = getGroupCursor(context,null,null);
		traverseGroups(visitor, dataCursor);
	}
	private void doTraverseGroup(Context context, Cursor groupCursor,GroupVisitor visitor) {
		// total is taken before rows with a null id are skipped, so i can end below total: five
		// rows with one null id give i values 0 to 3 against total 5.
		int i = 0,total = groupCursor.getCount();
		while(groupCursor.moveToNext()){
			if(groupCursor.isNull(0)){
				continue;
			}
			Group group = cursorToGroup(groupCursor);
			// A false return ends the walk and the remaining rows are never mapped.
			if(!visitor.onVisit(group,i++,total))break;
		}
	}

	private Group cursorToGroup(Cursor groupCursor) {
		Group group = new Group();
		group._id = groupCursor.getInt(0);
		group.title = groupCursor.getString(1);
		group.dirty = groupCursor.getInt(2);
		group.deleted = groupCursor.getInt(3);
		// sourceid comes from the per-user private store, not from the provider's SOURCE_ID
		// column, so one store lookup runs for each mapped row.
		group.sourceid = PrivateContactData.getGroupSid(context, group._id, currentUser);
		return group;
	}
	
	
	@SuppressWarnings("UnnecessaryLocalVariable")
	private Cursor getGroupCursor(Context context,String where,String[] arg){
		ContentResolver resolver = context.getContentResolver();
		// Selection arguments pass through unchanged, so any ? placeholders in where must still
		// line up with arg after wrapping.
		String where1 = mRawConatactDao.wrapAccountTypeWhereWithoutSim(context, where);
		Cursor dataCursor = resolver.query(CONTENT_URI_GROUP, GROUP_FIELDS, where1, arg, null);
		return dataCursor;
	}

	@Override
	public ContentProviderOperation newCreateOpertion(Group group) {
		ContentProviderOperation op;
		Builder builder = 
				ContentProviderOperation.newInsert(CONTENT_URI_GROUP);
		// Without a local account the insert sets no account columns; the RawContacts account name
		// and type constants serve as the column names here.
		if(localAccount!=null){
			builder
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, localAccount.name)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, localAccount.type);
		}
		builder
			.withValue(Groups.TITLE, group.title)
			.withValue(Groups.SOURCE_ID, group.sourceid)
			.withValue(Groups.GROUP_VISIBLE, 1);
		op = builder.build();
		return op;
	}
	
	@Override
	public ContentProviderOperation newDeleteOpertion(int _id) {
		// CALLER_IS_SYNCADAPTER=true asks the provider to remove the row outright rather than only
		// flag it deleted.
		Uri uri = CONTENT_URI_GROUP.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.build();
		ContentProviderOperation op = ContentProviderOperation.newDelete(uri)
				.withSelection(Groups._ID+"="+_id,null)
				.build();
		return op;
	}
	
	@Override
	public ContentProviderOperation newUpdateOpertion(Group group) {
		// Writes title, sourceid and dirty together but never the deleted flag; the attribute
		// overload is the way to set deleted.
		Builder builder = ContentProviderOperation.newUpdate(CONTENT_URI_GROUP)
				.withSelection(Groups._ID+"="+group._id,null)
				.withValue(Groups.TITLE, group.title)
				.withValue(Groups.SOURCE_ID, group.sourceid)
				.withValue(Groups.DIRTY, group.dirty);
		return builder.build();
	}

	@Override
	public ContentProviderOperation newUpdateOpertion(Group group, String... attributes) {
		Builder builder = null;
		// A null or empty attribute list falls back to the full update above.
		if(attributes==null||attributes.length==0){
			return newUpdateOpertion(group);
		}else{
			builder = ContentProviderOperation.newUpdate(CONTENT_URI_GROUP)
					.withSelection(Groups._ID+"="+group._id,null);
			// Each named column copies the matching Group field. Any other name, such as
			// Groups._ID, throws before an operation is built. Passing TITLE and DELETED sets
			// exactly those two columns.
			for (String attribute : attributes) {
				if(Groups.TITLE.equals(attribute)){
					builder.withValue(Groups.TITLE, group.title);
				}else if(Groups.SOURCE_ID.equals(attribute)){
					builder.withValue(Groups.SOURCE_ID, group.sourceid);
				}else if(Groups.DIRTY.equals(attribute)){
					builder.withValue(Groups.DIRTY, group.dirty);
				}else if(Groups.DELETED.equals(attribute)){
					builder.withValue(Groups.DELETED, group.deleted);
				}else{
					throw new RuntimeException("attribute "+attribute +" not allowed to update");
				}
			}
		}
		return builder.build();
	}

	@Override
	public List<Group> queryGroupsByClientIds(String commaIds){
		List<Group> groups = new ArrayList<Group>();
		// commaIds is placed verbatim inside the IN list, so it must already be comma-separated
		// ids: "3,7" gives _id in ( 3,7 ).
		Cursor groupCursor = getGroupCursor(context,Groups._ID+" in ( "+commaIds+" )",null);
		try {
			// Rows with a null id are skipped; a null cursor leaves the list empty.
			while(groupCursor!=null&&groupCursor.moveToNext()){
				if(groupCursor.isNull(0)){
					continue;
				}
				Group group = cursorToGroup(groupCursor);
				groups.add(group);
			}
		}finally{
			if(groupCursor != null){
				groupCursor.close();
			}
		}
		return groups;
	}

	@Override
	public List<Group> queryDeletedGroups() {
		List<Group> groups = new ArrayList<Group>();
		// Matches any nonzero deleted flag, whereas newClearDeletedGroups removes only rows whose
		// flag equals 1.
		Cursor groupCursor = getGroupCursor(context,Groups.DELETED+"<>0",null);
		try {
			while(groupCursor!=null&&groupCursor.moveToNext()){
				if(groupCursor.isNull(0)){
					continue;
				}
				Group group = cursorToGroup(groupCursor);
				groups.add(group);
			}
		}finally{
			if(groupCursor != null){
				groupCursor.close();
			}
		}
		return groups;
	}

	@Override
	public Group loadGroup(String groupId) throws InvalidParameterException{
		Group group = null;
		ContentResolver resolver = context.getContentResolver();
		// This query skips the account-type wrapping, so it can return a group from any account;
		// groupId is bound as an argument. Only the first row is used, and null is returned when
		// nothing matches or the cursor is null.
		Cursor c = resolver.query(CONTENT_URI_GROUP, GROUP_FIELDS, Groups._ID+" = ? ", new String[]{groupId},null);
		if(c!=null){
			if(c.moveToNext()){
				group = cursorToGroup(c);
			}
			c.close();
		}
		return group;
	}

	/**
	 * delete selected groups
	 * @param ids
	 */
	@Override
	public void deleteGroups(int... ids) {
		// Each id is deleted immediately in its own resolver call, outside any batch, with the
		// sync-adapter flag so rows are removed rather than marked; no ids means no calls.
		Uri uri = CONTENT_URI_GROUP.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		for (int _id : ids) {
			context.getContentResolver().delete(uri, Groups._ID+" = " + _id, null);
		}
	}

	/**
	 * query group by groupId
	 * @param _id group id
	 * @return group : if _id not exists ,return null
	 */
	@Override
	public Group queryGroup(int _id) {
		Group group = null;
		Cursor groupCursor = null;
		try {
			// Goes through the account-type wrapping, so an id outside the filtered accounts
			// returns null just like a missing one.
			groupCursor = getGroupCursor(context,Groups._ID+"="+_id,null);
			if(groupCursor!=null&&groupCursor.moveToNext()){
				return cursorToGroup(groupCursor);
			}
		}finally{
			if(groupCursor != null){
				groupCursor.close();
			}
			
		}
		return group;
	}
	@Override
	public ContentProviderOperation newDeleteOpertion(String sourceid) {
		Uri uri = CONTENT_URI_GROUP.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.build();
		// Matches the provider's SOURCE_ID column, not the private-store sid that cursorToGroup
		// puts into Group.sourceid.
		ContentProviderOperation op = ContentProviderOperation.newDelete(uri)
				.withSelection(Groups.SOURCE_ID+"= ? ",new String[]{sourceid})
				.build();
		return op;
	}
	@Override
	public ContentProviderOperation newClearDeletedGroups() {
		Uri uri = CONTENT_URI_GROUP.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.build();
		// No account wrapping is applied, so flagged rows of every account are removed.
		ContentProviderOperation op = ContentProviderOperation.newDelete(uri)
				.withSelection(Groups.DELETED+"= 1",null)
				.build();
		return op;
	}
	
	@Override
	public Uri createGroup(Group group){
		// Inserts right away with only title and account; unlike newCreateOpertion it sets neither
		// SOURCE_ID nor GROUP_VISIBLE, and returns the provider's insert result.
		ContentValues groupValues = new ContentValues();
		groupValues.put(Groups.TITLE, group.title);
		if(localAccount!=null){
			groupValues.put(ContactsContract.RawContacts.ACCOUNT_NAME, localAccount.name);
			groupValues.put(ContactsContract.RawContacts.ACCOUNT_TYPE, localAccount.type);
		}
		Uri result = context.getContentResolver().insert(CONTENT_URI_GROUP, groupValues);
		return result;
	}
	@Override
	public String queryGroupSid(int _id) {
		// These three delegate to PrivateContactData with currentUser, so sids are kept per user
		// and per group id.
		return PrivateContactData.getGroupSid(context, _id, currentUser);
	}
	@Override
	public void deleteGroupsSid(int _id) {
		PrivateContactData.delGroupSid(context, _id, currentUser);
	}
	@Override
	public void updateGroupsSid(int _id, String sid) {
		PrivateContactData.setGroupSid(context, _id, sid, currentUser);
	}
}
