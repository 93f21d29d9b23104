/*
 * Reads and writes Android's system call log through a ContentResolver. Most queries go through
 * buildNewWhere and buildNewParams, which narrow the rows to call types 1 to 3; the five-argument
 * getCalllogCursor is the only query that adds no such filter. Traversals turn each row into a
 * Calllog with cursorToCallog and pass it to a Visitor, stopping when it returns false.
 * traverseAllCalllog reads in pages of 1000 rows, while the other traversals use one cursor.
 */
package com.lenovo.leos.cloud.sync.row.calllog.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.calllog.dao.po.Calllog;

public class CalllogDaoImpl implements CalllogDao {

	
	public static final String TAG = "CalllogDao";
	private static final Uri CALLLOG_URI = Uri.parse("content://call_log/calls"); 
	/**
	 * cursorToCallog reads columns by these indices, so inserting or reordering entries shifts
	 * every read.
	 */
	private static final String[] CALLLOG_FIELDS = { 
			"_id", // 0
			"type", // 1
			"date", // 2
			"duration", // 3
			"number", // 4
			"name", // 5
			"numberlabel", // 6
			"numbertype", // 7
			"new"};// 8
	
	
	
	@Override
	public void traverseCalllog(Context context, CalllogDao.Visitor visitor,
			String where, String[] whereParams) {
		Cursor contactCursor = getCalllogCursor(context, where, whereParams, null);
		if(contactCursor != null) {
			try {
				doTraverseCalllog(contactCursor, visitor);
			} finally {
				contactCursor.close();
			}
		}
	}

	public void traverseAllCalllogOld(Context context, CalllogDao.Visitor visitor,
			String sortOrder) {
		Cursor contactCursor = getCalllogCursor(context, null, null, sortOrder);
		if(contactCursor != null) {
			try {
				doTraverseCalllog(contactCursor, visitor);
			} finally {
				contactCursor.close();
			}
		}
	}
	
	
	/**
	 * sortOrder must not be null, because the LIMIT and OFFSET text is appended to it. A first
	 * filtered query only supplies total. With 2500 rows, pages start at offsets 0, 1000 and 2000,
	 * and the last page's 500 rows end the loop.
	 */
	@Override
	public void traverseAllCalllog(Context context, CalllogDao.Visitor visitor,
			String sortOrder) {
		
		ContentResolver resolver = context.getContentResolver();
		int limit = 1000;
		int offset = 0;
		int i = 0;
		Cursor contactCursor = null;
		
		    contactCursor = getCalllogCursor(context, null, null, sortOrder);
		int total = 0;
		
		if(contactCursor != null){
			total = contactCursor.getCount();
			Log.d(TAG, "query calllog count by contactCursor:" + total);
			contactCursor.close();
			
			int count = 0;
			Cursor cursor = null;
			
			String where = buildNewWhere(null);
			String[] whereParams = buildNewParams(null);
			
			try {
				// 分页读取，每页limit条
				while (true) {
					String pageSortOrder = sortOrder + " LIMIT " + limit + " OFFSET " + offset;
					cursor = resolver.query(CALLLOG_URI, CALLLOG_FIELDS, where,
							whereParams, pageSortOrder);
					if (cursor == null) {
						break;
					}
					try {
						count += cursor.getCount();
						Log.d(TAG, "query calllog count by dataCursor:" + count);
						while (cursor.moveToNext()) {
							// Rows with a null _id are skipped without using an index, although
							// total still counts them.
							if (cursor.isNull(0)) {
								continue;
							}
							Calllog calllog = cursorToCallog(cursor);
							boolean goon = visitor.onVisit(calllog, i++, total);
							if (!goon) {
								return;
							}
						}
						// A short page ends the read; if the row count is an exact multiple of
						// 1000, one extra empty page is read first.
						if (cursor.getCount() < limit) {
							// 读取结束
							return;
						}
						offset += limit;
						
					} catch (Exception e) {
						// A failure in any page ends the whole traversal.
						e.printStackTrace();
						return;
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
	
	/**
	 * Places the two type placeholders after any caller condition; buildNewParams appends their
	 * values in the same order, upper bound first.
	 */
	private  String buildNewWhere(String where){
		
		String newWhere = null;
		if(where != null){
		    newWhere = where + " and type < ? and type > ? ";
		}else{
			newWhere = "type < ? and type > ? ";
		}
		return newWhere;
	}
	
	/**
	 * Example: {"123"} for date>? becomes {"123", "4", "0"}, matching date>? and type < ? and type
	 * > ?.
	 */
	private  String[] buildNewParams(String whereParams[]){
		String[] newWhereParams = null;
		int length = 0;
		if(whereParams != null){
			newWhereParams = new String[whereParams.length+2];
			for(String s : whereParams){
				newWhereParams[length++] = s;
			}
		}else{
			newWhereParams = new String[2];
			length = 0;
		}
		newWhereParams[length++] = "" + 4 ;
	    newWhereParams[length++] = "" + 0 ;
		return newWhereParams;
	}
	

	/***
	 * 给查询出来的call log加上两个类型过滤
	 *  type < ?  4
	 *  type > ?  0
	 */
	public Cursor getCalllogCursor(Context context, String where,
			String[] whereParams, String sortOrder) {
		
		// Types 1 to 3 are the incoming, outgoing and missed types of CallLog.Calls, so callers
		// such as CallogMetadataManagerImpl count only those.
		String newWhere = buildNewWhere(where);
		String[] newWhereParams = buildNewParams(whereParams);
				
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(CALLLOG_URI, CALLLOG_FIELDS, newWhere, newWhereParams, sortOrder);
		
		return cursor;
	}

	
	/**
	 * Uses the caller's projection and condition as given, with no type filter.
	 */
	public Cursor getCalllogCursor(Context context, String[] fileds,
			String where, String[] whereParams, String sortOrder) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(CALLLOG_URI, fileds, where, whereParams, sortOrder);
		return cursor;
	}
	
	
	/**
	 * Filtered like the four-argument version, but with the caller's projection and no sort order.
	 */
	public Cursor getCalllogCursor(Context context, String[] fileds,
			String where, String[] whereParams) {
		
		String newWhere = buildNewWhere(where);
		String[] newWhereParams = buildNewParams(whereParams);
		
		Cursor  cursor = context.getContentResolver().query(Uri.parse("content://call_log/calls"),
				fileds, newWhere, newWhereParams, 
				null);
		
		return cursor;
	}
	
	private void doTraverseCalllog(Cursor contactCursor, CalllogDao.Visitor visitor) {
		
        // count includes rows skipped for a null _id, so the last index can be lower than count
        // minus one.
        int count = contactCursor.getCount();
    	
    	int i = 0;
        while (contactCursor.moveToNext()) {
    		if(contactCursor.isNull(0)){
    			continue;
    		}
    		Calllog calllog = cursorToCallog(contactCursor);
    		boolean goon = visitor.onVisit(calllog, i++, count);
    		if(!goon) {
    			break;
    		}
        }
	}
	
	
    /**
     * The cursor must use the CALLLOG_FIELDS projection, since values are read by position.
     */
    private Calllog cursorToCallog(Cursor calllogCursor) {
    	
    	Calllog calllog = new Calllog();
    	calllog._id = calllogCursor.getInt(0);
    	calllog.type = calllogCursor.getInt(1);
    	calllog.date = calllogCursor.getLong(2);
    	calllog.duration = calllogCursor.getLong(3);
    	calllog.number = calllogCursor.getString(4);
    	
    	// 过滤name, numberlabel, numbertype
    	
    	calllog.isNew = calllogCursor.getInt(8);

        return calllog;
    }


	@Override
	public void delCalllog(Context context, int id) {
		
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(CALLLOG_URI, "_id=?", new String[]{String.valueOf(id)});
	}

	/**
	 * Inserts with an empty name and label and number type 0. Returns the new row's id, taken as
	 * the last segment of the returned Uri, or null when the provider returns no Uri.
	 */
	@Override
	public String createCalllog(Context context, Calllog calllog) {
		
		ContentResolver resolver = context.getContentResolver(); 
		ContentValues values = new ContentValues();   
		values.put("date", calllog.date); 
		values.put("duration", calllog.duration);  
		values.put("new", calllog.isNew);  
		values.put("number", calllog.number);  
		values.put("type", calllog.type);  
		values.put("name", "");    
		values.put("numbertype", 0);    
		values.put("numberlabel", ""); 
		
		Uri calllogId = resolver.insert(CALLLOG_URI, values); 
		Log.d(TAG, "calllog insert uri:" + calllogId);
		return calllogId != null ? calllogId.getLastPathSegment() : null;
	}

	/**
	 * Finds the row by _id and overwrites date, duration, new, number and type; the name fields
	 * are left as they are, and the count of changed rows is only logged.
	 */
	@Override
	public void updateCalllog(Context context, Calllog calllog) {
		
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("date", calllog.date); 
		values.put("duration", calllog.duration);  
		values.put("new", calllog.isNew);  
		values.put("number", calllog.number);  
		values.put("type", calllog.type); 
		int result = resolver.update(CALLLOG_URI,  values, "_id=?", new String[]{String.valueOf(calllog._id)});
		Log.d(TAG, "calllog update result:" + result);
		
	}

}
