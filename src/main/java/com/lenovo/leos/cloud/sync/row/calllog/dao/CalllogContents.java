/*
 * Holds the constants for a synced call log content provider: its authority and content URI, the
 * directory and item MIME types, and the default date-descending order. Column names and key names
 * are grouped in nested interfaces. Fields declared in those interfaces are implicitly public,
 * static and final, so they are read as SyncMessage.COLUMN_NAME_DATE and so on.
 */
package com.lenovo.leos.cloud.sync.row.calllog.dao;

import android.net.Uri;

public abstract class CalllogContents {
	
	private static final String SCHEME = "content://";
	
	public static final String AUTHORITY = "com.lenovo.leos.lecloud.provider.SyncCalllog";
	
	private static final String PATH_SYNC_SMS = "/synccalllog";
	
	/**
	 * Joins scheme, authority and path into one URI; the authority part must match the one the
	 * provider declares, or queries on this URI find no provider.
	 */
	public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SYNC_SMS);
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.lenovo.leos.synccalllog";
	
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.lenovo.leos.synccalllog";
	
    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = "date DESC";
    
    public static interface SyncMessage {
    	
        String _ID = "_id";
        
        String COLUMN_NAME_ID = "clientId";
        
        String COLUMN_NAME_TYPE = "type";
        
        String COLUMN_NAME_NUMBER = "number";
        
        String COLUMN_NAME_DATE = "date";
        
        String COLUMN_NAME_TIMEMILLIS = "timeMillis";

        String COLUMN_NAME_ISREAD = "isRead";
        
        String COLUMN_NAME_NEW = "new";
        
        String COLUMN_NAME_DURATION = "duration";
        
        String COLUMN_NAME_CACHEDNAME = "cachedName";
        
        String COLUMN_NAME_CACHEDNUMBERTYPE = "cachedNumberType";
        
        String COLUMN_NAME_CACHEDNUMBERLABEL = "cachedNumberLabel";

    }
    
    /**
     * Column names for a table that pairs each local call log id with a server id and an account.
     */
    public interface SyncResultTable {
    	
    	String _ID = "_id";
    	
    	String COLUMN_SERVER_ID = "server_id";
    	
    	String COLUMN_CALLLOG_ID = "calllog_id";
    	
    	String COLUMN_NUMBER = "number";
    	
    	String COLUMN_DATE = "date";
    	
    	String COLUMN_TYPE = "type";
    	
    	String COLUMN_DURATION = "duration";
    	
    	String COLUMN_ACCOUNT = "account";

        String COLUMN_SYNC4 = "sync4";
    }

    /**
     * String keys grouped for sync requests and results; CALLLOG_ITEMS maps to records rather than
     * to its own name.
     */
    public interface SyncKey {
    	
    	String RESULT = "result";
    	
    	String PARAMS = "params";
    	
    	String DEVICE_ID = "deviceId";
    	
    	String CLIENTIDS = "clientIds";
    	
    	String CALLLOG_ITEMS = "records";
    	
    	String PARAMS_TYPE = "type";
    	
    	String PARAMS_VALUE = "value";
    	
    	String TOTAL = "total";
    }
}
