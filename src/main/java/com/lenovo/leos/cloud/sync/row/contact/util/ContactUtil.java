/*
 * Static helpers for contact sync. They count contacts in the cloud over HTTP and locally through
 * RawContactDao, and fetch the contact service ticket. They also purge raw contacts flagged
 * deleted, sum per-contact version numbers, and build a display name from a JSON name object. Both
 * counts come back as strings, and the cloud count is an empty string on any failure.
 */
package com.lenovo.leos.cloud.sync.row.contact.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.ConatctDaoFactory;

import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONObject;

public abstract class ContactUtil {


	/**
	 * Matches one character in the CJK Unified Ideographs range U+4E00 to U+9FA5, and picks the
	 * Chinese name order.
	 */
	private static Pattern zhPattern = Pattern.compile("[\u4e00-\u9fa5]");
	private static Pattern enPattern = Pattern.compile("[a-zA-Z]");
	
	/**
	 * 查询云端所有的联系人数量
	 */
	public static String doQueryCloudContactNumber(Context context) {
		try {
			// Passes false for queryServer. A null ticket returns "" before any request is made.
			String ticket = ContactUtil.getContactUserTicket(context, false);
			if (ticket == null) {
				return "";
			}
			ThreadUtil.logThreadSignature();

			String action = "v4/count.action";
			HttpURIMaker maker = Utility.getContactURIMaker(context, action);
			HttpResponse res = BaseNetWorker.doGetResponse(context, maker);
			StatusLine statusLine = res.getStatusLine();
			// A non-200 status falls through to the final empty return. Within a 200 reply, result
			// 0 means success, and count is returned as the raw JSON string, or "" when absent.
			if (statusLine.getStatusCode() == 200) {
				String resultJson = StreamUtil.read(AndroidHttpClient
						.getUngzippedContent(res.getEntity()));
				JSONObject json = new JSONObject(resultJson);
				int result = json.optInt("result");
				if (result == 0) {
					String count = json.optString("count");
					return count;
				} else {
					Log.e("ContactUtil", "返回结果错误,result:" + result);
					return "";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 查询本地所有的联系人数量
	 */
	public static String doQueryLocalContactNumber(Context context) {
		RawContactDao contactDao = ConatctDaoFactory.newRawConatactDao(context);
		return String.valueOf(contactDao.queryRawContactNumber());
	}

	private static void closeCursor(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取通讯录的登录令牌
	 */
	public static String getContactUserTicket(Context context) {
		// Same as the two-argument overload with queryServer false.
		return Utility.getServiceTicket(context,
				"contact.cloud.sync.example", false);
	}

	/**
	 * 获取通讯录的登录令牌
	 */
	public static String getContactUserTicket(Context context, boolean queryServer) {
		return Utility.getServiceTicket(context,
				"contact.cloud.sync.example", queryServer);
	}

	public static void clearDeletedContact(Context mContext) {
		// Deleting as a sync adapter makes the provider remove the rows for good instead of only
		// flagging them as deleted.
		Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.build();
		int i = mContext.getContentResolver().delete(rawContactUri,
				" deleted = 1", null);
		Log.d("ContactUtil", "clean deleted contacts number:" + i);

	}

	/**
	 * Sums the version column over all raw contacts, skipping rows with a null _id; for example,
	 * versions 2, 5 and 1 give 8. A null cursor gives 0.
	 */
	public static int computeContactVersions(Context mContext) {
		int countVersion = 0;
		Cursor c = mContext.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,
				new String[] { "_id", "version" }, null,
				null, null);
		if (c != null) {
			while (c.moveToNext()) {
				if (!c.isNull(0)) {
					countVersion += c.getInt(1);
				}
			}
			ContactUtil.closeCursor(c);
		}
		return countVersion;
	}

	/**
	 * Sums the text column sync4, counting only non-empty all-digit values: "12" adds 12, while ""
	 * or "3a" add nothing. A digit string beyond the int range makes parseInt throw.
	 */
	public static int computeContactSnapshotVersions(Context mContext) {
		int countVersion = 0;
		Cursor c = mContext.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,
				new String[] { "_id", "sync4" }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				if (!c.isNull(0)) {
					String v = c.getString(1);
					if (!TextUtils.isEmpty(v) && TextUtils.isDigitsOnly(v)) {
						countVersion += Integer.parseInt(v);
					}
				}
			}
			ContactUtil.closeCursor(c);
		}
		return countVersion;
	}
	/**
	 * 转换联系人名称JSON对象为联系人名称
	 */
	public static String parseContactDisplayName(JSONObject json) {
		// Null input gives an empty name. optString returns "" for missing keys, and the add
		// helpers skip those.
		if (json == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		// The whole JSON text is tested. Only the prefix gets a separating space; the other parts
		// are joined directly. Example: prefix "Dr", familyName "王", givenName "伟" give "Dr 王伟".
		if(zhPattern.matcher(json.toString()).find()) {//有中文则，中文名显示规则，但考虑不规范的用户，前后加上空格
			addStringWithSpace(builder, json.optString("prefix"));
			addString(builder, json.optString("familyName"));
			addString(builder, json.optString("middleName"));
			addString(builder, json.optString("givenName"));
			addString(builder, json.optString("suffix"));
		}else if(enPattern.matcher(json.toString()).find()) {//有英文则，英文名显示规则
			// Western order with single spaces between the non-empty parts. Example: prefix "Dr",
			// givenName "Ann", familyName "Lee" give "Dr Ann Lee".
			addStringWithSpace(builder, json.optString("prefix"));
			addStringWithSpace(builder, json.optString("givenName"));
			addStringWithSpace(builder, json.optString("middleName"));
			addStringWithSpace(builder, json.optString("familyName"));
			addStringWithSpace(builder, json.optString("suffix"));
		}else {
			// Given, middle and family names are joined with no spaces. Only the prefix and suffix
			// are separated by spaces.
			addStringWithSpace(builder, json.optString("prefix"));
			addString(builder, json.optString("givenName"));
			addString(builder, json.optString("middleName"));
			addString(builder, json.optString("familyName"));
			addStringWithSpace(builder, json.optString("suffix"));
		}
		return builder.toString();
	}
	
	/**
	 * Adds a space only when the builder already has text, so the result never starts with a
	 * space. Null or empty names are skipped.
	 */
	private static void addStringWithSpace(StringBuilder builder,String name) {
		if(!TextUtils.isEmpty(name)) {
			if (builder.length() > 0) {
				builder.append(" ");
			}
			builder.append(name);
		}
	}
	private static void addString(StringBuilder builder,String name) {
		if(!TextUtils.isEmpty(name)) {
			builder.append(name);
		}
	}
	
}
