/*
 * Constants for a content provider of SMS sync records: its authority and content URI, the MIME
 * types for a row set and for a single row, a default sort order, and two groups of column names.
 * SyncResultInfo names the sync-record columns, and DEFAULT_SORT_ORDER sorts on its "created"
 * column with the newest first. SmsMessage names SMS fields, giving camel-case keys alongside the
 * underscore table spellings for thread id, reply path and service center.
 */
package com.lenovo.leos.cloud.sync.row.sms.dao;

import android.content.ContentResolver;
import android.net.Uri;

public abstract class SmsContents {
	public static final String DEFAULT_SORT_ORDER = "created DESC";
	private static final String SCHEME = "content://";
	private static final String PATH_SYNC_SMS = "/syncsms";
	public static final String AUTHORITY = "com.lenovo.leos.lecloud.provider.SyncSms";
	public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SYNC_SMS);

	/**
	 * The row-set and single-row types share one subtype and differ only in the ContentResolver
	 * base type they start with.
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.lenovo.leos.syncsms";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.lenovo.leos.syncsms";

	public interface SyncResultInfo {
		public static final String _ID = "_id";
		public static final String COLUMN_ACCOUNT = "account";
		public static final String COLUMN_SMS_ID = "sms_id";
		public static final String COLUMN_SERVER_ID = "server_id";
		public static final String COLUMN_CREATE_DATE = "created";
		public static final String COLUMN_DATE = "date";
		public static final String COLUMN_SYNC4 = "sync4";
		public static final String COLUMN_LOCKED = "locked";
	}

	public interface SmsMessage {
		public static final String _ID = "_id";
		public static final String COLUMN_NAME_THREAD_ID = "threadId";
		public static final String COLUMN_NAME_ADDRESS = "address";
		public static final String COLUMN_NAME_PERSON = "person";
		public static final String COLUMN_NAME_DATE = "date";
		public static final String COLUMN_NAME_PROTOCOL = "protocol";
		public static final String COLUMN_NAME_READ = "read";
		public static final String COLUMN_NAME_STATUS = "status";
		public static final String COLUMN_NAME_TYPE = "type";
		public static final String COLUMN_NAME_REPLYPATHPRESENT = "replyPathPresent";
		public static final String COLUMN_NAME_SUBJECT = "subject";
		public static final String COLUMN_NAME_BODY = "body";
		public static final String COLUMN_NAME_SERVICECENTER = "serviceCenter";
		public static final String COLUMN_NAME_LOCKED = "locked";
		public static final String COLUMN_NAME_SEEN = "seen";

		/**
		 * The underscore names below are the table column spellings of the camel-case keys
		 * threadId, replyPathPresent and serviceCenter above, so mapping between the two forms
		 * needs both.
		 */
		public static final String COLUMN_NAME_TABLE_THREAD_ID = "thread_id";

		public static final String COLUMN_NAME_TABLE_REPLYPATHPRESENT = "reply_path_present";

		public static final String COLUMN_NAME_TABLE_SERVICECENTER = "service_center";
		
		public static final String COLUMN_NAME_ID="clientId";
		
		public static final String MSG_TIMESTAMP = "msgTimestamp";
	}
}
