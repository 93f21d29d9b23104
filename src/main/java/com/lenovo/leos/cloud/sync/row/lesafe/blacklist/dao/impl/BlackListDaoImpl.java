/*
 * Reads and writes black and white list entries through two content providers, one URI per list,
 * using the Context given to the constructor. The add methods insert a ContentValues row and turn
 * the returned URI into a status code, and the query methods turn every cursor row into a
 * BlackListRecord. The column names written and read here must match the providers' schemas.
 */
package com.lenovo.leos.cloud.sync.row.lesafe.blacklist.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.sync.row.lesafe.blacklist.dao.BlackListDao;
import com.lenovo.leos.cloud.sync.row.lesafe.blacklist.dao.vo.BlackListRecord;

import java.util.ArrayList;
import java.util.List;

public class BlackListDaoImpl implements BlackListDao {

	public static final boolean ENABLED = true;
	
	public static final Uri BLACK_URI = Uri
			.parse("content://com.lenovo.safecenter.LocalBlackProvider/localblack");

	public static final Uri WHITE_URI = Uri
			.parse("content://com.lenovo.safecenter.WhitePersonProvider/whiteperson");

	/**
	 * Status codes for the add methods; the add methods here return only SUCCESS or EXISTED.
	 */
	public static final int SUCCESS = 0;
	public static final int FAILED = 1;
	public static final int EXISTED = 2;
	public static final int FORBIDDED = 3; 
	
	public static final class ListTable {
		public static final int TYPE_SMS = 0;		
		public static final int TYPE_CALL = 1;
		public static final int TYPE_BLACK = 2;
		public static final int TYPE_WHITE =1;
		public static final int TYPE_ALL = 2;
		public static final int TYPE_NONE = 4;
	}
	

	private Context context;

	public BlackListDaoImpl(Context context) {
		this.context = context;
	}

	/**
	 * Writes only the phone number, so the record's name and addtime are not stored in the white
	 * list.
	 */
	@Override
	public int addToWhiteList(BlackListRecord vo) {	
		ContentValues values = new ContentValues();
		values.put("phonenumber", vo.phone);			
		Uri url = context.getContentResolver().insert(WHITE_URI,values);
		// a null insert result is treated as an existing entry
		if(url==null){
			return EXISTED;
		}else{
			return SUCCESS;
		}
		
	}

	/**
	 * Writes type and phone number; the record's name, addtime and isupload are not sent to the
	 * provider.
	 */
	@Override
	public int addToBlackList(BlackListRecord vo) {
		ContentValues values = new ContentValues();
		values.put("type", vo.type);
		values.put("phonenumber", vo.phone);
		Uri url = context.getContentResolver().insert(BLACK_URI,values);
		if(url==null){
			return EXISTED;
		}else{
			return SUCCESS;
		}
	}

	
	/**
	 * columns is passed as the selection clause and conditions as its arguments, with a null
	 * projection; null for all three returns every row in the provider's default order.
	 */
	@Override
	public List<BlackListRecord> queryBlackList(String columns, String[] conditions,
			String sortOrder) {
		Cursor cursor = null;
		List<BlackListRecord> result = new ArrayList<BlackListRecord>();
		try {
			cursor = context.getContentResolver().query(BLACK_URI, null, columns, conditions, sortOrder);
			// A null cursor from the resolver ends the loop at once and yields an empty list.
			while(cursor != null && cursor.moveToNext()) {
				BlackListRecord blr = new BlackListRecord();
				// getColumnIndex returns -1 for an absent column, so every column read here must
				// exist in the provider's result.
				blr.addtime = cursor.getLong(cursor.getColumnIndex("addtime"));
				blr.name = cursor.getString(cursor.getColumnIndex("name"));
				blr.phone = cursor.getString(cursor.getColumnIndex("phonenumber"));
				blr.type = cursor.getInt(cursor.getColumnIndex("type"));
				blr.isupload = cursor.getInt(cursor.getColumnIndex("isupload"));
				result.add(blr);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Reads only addtime, name and phone; type and isupload keep their default 0 in each returned
	 * record.
	 */
	@Override
	public List<BlackListRecord> queryWhiteList(String columns, String[] conditions,
			String sortOrder) {
		Cursor cursor = null;
		List<BlackListRecord> result = new ArrayList<BlackListRecord>();
		try {
			cursor = context.getContentResolver().query(WHITE_URI, null, columns, conditions, sortOrder);
			while(cursor != null && cursor.moveToNext()) {
				BlackListRecord blr = new BlackListRecord();
				blr.addtime = cursor.getLong(cursor.getColumnIndex("addtime"));
				blr.name = cursor.getString(cursor.getColumnIndex("name"));
				blr.phone = cursor.getString(cursor.getColumnIndex("phonenumber"));
				result.add(blr);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

}
