/*
 * Reads account rows from the contacts provider's Settings table and turns each row's account name
 * and type into a SyncSettings. queryContactSetting returns every row for one account name.
 * queryDefaultSetting returns the first row named "Phone" or "phone". Both close the cursor they
 * get, and fall back to an empty list or null when the query returns none.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Settings;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.contact.dao.SettingDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.SyncSettings;

import java.util.ArrayList;
import java.util.List;

public class SettingDaoImpl implements SettingDao{
	public static final Uri SETTING_URI = ContactsContract.Settings.CONTENT_URI;
	/**
	 * The column order here fixes the indexes cursorToSetting reads: 0 is the account name, 1 is
	 * the account type.
	 */
	private static final String[] DFTPROJECTION = {Settings.ACCOUNT_NAME,Settings.ACCOUNT_TYPE};
	private Context context;
	public SettingDaoImpl(Context context){
		this.context = context;
	}

	@Override
	public List<SyncSettings> queryContactSetting(final String accountName) {

		// A null cursor or no matching rows gives an empty list, never null.
		List<SyncSettings> settings = new ArrayList<SyncSettings>();
		Cursor c = context.getContentResolver().query(SETTING_URI, DFTPROJECTION,
				                              Settings.ACCOUNT_NAME + " = ?", new String[] {
				                              		accountName
				                              }, null);
		if(c!=null){
			while(c.moveToNext()){
				SyncSettings s = cursorToSetting(c);
				settings.add(s);
			}
			c.close();
		}
		return settings;
	}

	private SyncSettings cursorToSetting(Cursor c){
		SyncSettings s = new SyncSettings();
		s.accountName = c.getString(0);
		s.accountType = c.getString(1);
		Log.d("##############","account type:"+s.accountType+",account name:"+s.accountName);
		return s;
	}

	@Override
	public SyncSettings queryDefaultSetting(){

		SyncSettings s = null;
		// Only these two exact spellings match, so another casing such as "PHONE" is not found.
		// Only the first row is used.
		Cursor c = context.getContentResolver().query(SETTING_URI, DFTPROJECTION,
									  Settings.ACCOUNT_NAME + " = ? or "+ Settings.ACCOUNT_NAME + " = ? ", new String[] {
										  "Phone","phone"
									  }, null );
		if(c!=null){
			if(c.moveToNext()){
				s = cursorToSetting(c);
			}
			c.close();
		}
		return s;

	}

}
