/*
 * Restricts the raw-contact DAO to phone-stored contacts by adding a condition to its where
 * clauses. checkAndBuildMTKWhere probes once whether the provider accepts an
 * indicate_phone_or_sim_contact column. It caches the resulting filter in the static wherePhone,
 * which every instance shares. Each overridden where builder calls it first and appends the cached
 * text in parentheses.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

public class PhoneRawContactDaoImpl extends RawConatactDaoImpl {
	/**
	 * Null until the first probe; afterwards it holds either the column condition or the
	 * always-true "1 = 1".
	 */
	static String wherePhone = null;

	public PhoneRawContactDaoImpl(Context context) {
		super(context);
	}
	
	public PhoneRawContactDaoImpl(Context context,String currentUser) {
		super(context,currentUser);
	}
	
	private void checkAndBuildMTKWhere(){
		if(wherePhone == null){
			Cursor rawCondition = null;
			Cursor dataCondition = null;
			try{
				ContentResolver resolver = context.getContentResolver();
				// If the provider rejects the column, the exception is swallowed and the cursor
				// stays null.
				rawCondition = resolver.query(CONTENT_URI_RAWCONTACT, CONTACT_FIELDS, " indicate_phone_or_sim_contact >= 1 ", null, null);
				dataCondition = resolver.query(CONTENT_URI_RAWCONTACT_DATA, CONTACT_DATA_FIELDS, " indicate_phone_or_sim_contact >= 1 ", null, null);
			}catch(Exception e){
				
			}finally{
				close(rawCondition,dataCondition);
			}
			StringBuilder otherwhereBuilder = new StringBuilder();
			// The column condition is used only when both probes returned cursors; otherwise the
			// filter becomes "1 = 1" and no rows are excluded.
			if(rawCondition!=null&&dataCondition!=null){
				otherwhereBuilder.append("(indicate_phone_or_sim_contact is null or indicate_phone_or_sim_contact < 1)");
			}
			String tmp = otherwhereBuilder.toString();
			if(TextUtils.isEmpty(tmp)){
				wherePhone = "1 = 1";
			}else{
				wherePhone = tmp;
			}
		}
	}
	
	@Override
	protected String constructLoadAllPhoneNo2DisplayNameMapWhere() {
		checkAndBuildMTKWhere();
		return "mimetype = ?  and ("+wherePhone+")";
	}

	@Override
	protected String constructQueryRawContactNumberWhere() {
		checkAndBuildMTKWhere();
		return " deleted = 0  and ("+wherePhone+")";
	}
	
	@Override
	protected String constructGetRawContactCursorByPhoneNoWhere() {
		checkAndBuildMTKWhere();
		return "mimetype = ? and data1 = ?  and ("+wherePhone+")";
	}

	@Override
	protected String constructGetRawContactListByPhoneNosWhere(String phoneNos) {
		checkAndBuildMTKWhere();
		return "mimetype = ? and " +
				"data1 in ( "+phoneNos+")"+
				"  and ("+wherePhone+")";
	}
	
	@Override
	public String wrapAccountTypeWhere(Context context, String where) {
		checkAndBuildMTKWhere();
		String where1 = super.wrapAccountTypeWhere(context, where);
		// An empty base clause becomes just the filter. A clause already containing it is kept, so
		// repeated wrapping doesn't stack it. Otherwise both are ANDed: "deleted=0" becomes
		// "(deleted=0) and (filter)".
		if(TextUtils.isEmpty(where1)){
			where1 = wherePhone;
		}else if(where1.contains(wherePhone)){
			
		}else{
			where1 = "(" + where1 +") and ("+wherePhone+")";
		}
		return where1;
	}

}
