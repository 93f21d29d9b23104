/*
 * Narrows the parent raw-contact DAO's queries to SIM contacts by ANDing a SIM filter into each
 * selection it builds. The filter is built once per instance, on first need, by probing whether
 * the raw-contacts provider accepts an indicate_phone_or_sim_contact column. If the probe returns
 * a cursor, SIM rows are those whose lowercased account type contains "sim" or whose indicator is
 * above 0. Otherwise only the account-type test is used.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.common.util.Utility;

public class SimRawContactDaoImpl extends RawConatactDaoImpl {

	/**
	 * Cached filter text; it stays null until checkAndBuildMTKWhere first runs.
	 */
	String simWhere = null;


	public SimRawContactDaoImpl(Context context,String currentUser) {
		super(context,currentUser);
	}


	public SimRawContactDaoImpl(Context context) {
		// Takes the current user from Utility.getUserName.
		this(context, Utility.getUserName(context));
	}


	// Builds the SIM filter; adds the MTK sim indicator column when the provider supports it
	private void checkAndBuildMTKWhere() {
		if(simWhere==null) {
			Cursor c = null;
			try {
				final ContentResolver contentResolver = context
						.getContentResolver();
				// The probe's rows are never read; it only tests whether the column exists. An
				// exception or a null cursor counts as "not supported".
				c = contentResolver.query(CONTENT_URI_RAWCONTACT,
						CONTACT_FIELDS,
						" indicate_phone_or_sim_contact >= 1 "
								, null,
						null);
			} catch (Exception e) {
				//ignore
			}
			final String accountType = "account_type";
			StringBuilder simBuilder = new StringBuilder();
			if(c!=null) {
				c.close();
				simBuilder.append(" lower(").append(accountType)
				.append(") like ").append(" '%").append("sim")
				.append("%'")  
				.append(" or ")
				.append("indicate_phone_or_sim_contact").append(" > 0");
			} else {
				simBuilder.append(" lower(").append(accountType)
				.append(") like ").append(" '%").append("sim")
				.append("%'");  
			}
			simWhere = simBuilder.toString();
			if(TextUtils.isEmpty(simWhere)) {
				simWhere = "1 = 1";
			}
		}
	}


	@Override
	protected Cursor getContactCursor(Context context, String where,
			String[] selectionArgs, String sortOrder) {
		where = wrapSimWhere(where);
		final ContentResolver contentResolver = context.getContentResolver();
		return contentResolver.query(CONTENT_URI_RAWCONTACT, CONTACT_FIELDS,
				where, selectionArgs, sortOrder);
	}


	private String wrapSimWhere(String where) {
		checkAndBuildMTKWhere();
		where = TextUtils.isEmpty(where)? simWhere:(where + " and ("+simWhere+")");
		return where;
	}



	@Override
	protected Cursor getAllContactDataCursor(Context context, String where,
			String[] selectionArgs, String sortOrder) {
		where = wrapSimWhere(where);
		final ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		// A failed query is printed and null is returned, so callers must handle a null cursor.
		try {
			cursor = contentResolver.query(CONTENT_URI_RAWCONTACT_DATA,
					CONTACT_DATA_FIELDS, where, selectionArgs, sortOrder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}


	@Override
	protected String constructGetRawContactCursorByPhoneNoWhere() {
		checkAndBuildMTKWhere();
		// Needs two selection arguments, one for mimetype and one for data1.
		String where = new StringBuilder().append("mimetype" + " = ?")
				.append(" and ").append("data1" + " = ? ").append(" and (").append(simWhere)
				.append(")").toString();
		return where;
	}

	@Override
  	protected String constructGetRawContactListByPhoneNosWhere(String phoneNos) {
		checkAndBuildMTKWhere();
		// phoneNos is pasted into the IN list as it is, so it must already be a formatted,
		// comma-separated list of values.
		String where = new StringBuilder().append("mimetype" + " = ?")
		.append(" and ").append("data1" + " in ").append("(")
		.append(" " + phoneNos + ") ").append(" and (")
		.append(simWhere).append(")").toString();
  		return where;
  	}

	@Override
	protected String constructLoadAllPhoneNo2DisplayNameMapWhere() {
		checkAndBuildMTKWhere();
		// Needs one selection argument, for mimetype.
		String where = new StringBuilder().append("mimetype" + " = ? ")
		.append(" and (" + simWhere + ")").toString();
		return where;
	}
	
	
	@Override
	protected String constructQueryRawContactNumberWhere() {
		checkAndBuildMTKWhere();
		// Keeps only raw contacts not marked deleted that also pass the SIM filter.
		String where = new StringBuilder().append(" deleted" + " = 0 ")
				       .append(" and (" + simWhere + ")").toString();
	    return where;
	}
	
}
