package com.lenovo.leos.cloud.sync.row.sms.dao;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;

import java.util.List;
import java.util.Map;

/**
 * Data access for the local SMS store. Null selection, arguments or sort order mean no filter and
 * the default order.
 */
public interface SmsDao {

	public List<SmsConversation> getSmsConversationName(List<SmsConversation> list, Context ctx);

	/**
	 * get the conversation of all sms. it only contains the
	 * conversation of SmsConversation.conversation, SmsConversation.number and
	 * the SmsConversation.name
	 * 
	 * @param ctx
	 * @return List of SmsConversation objects. in order by its number and name
	 */
	public List<SmsConversation> getSmsConversation(Context ctx);

	
	/**
	 * Overload of getSmsConversation that also takes a list of numbers, as doQueryLocalSmsNumber
	 * does.
	 */
	public List<SmsConversation> getSmsConversation(Context ctx, List<String> lnumber);
	/**
	 * visit the sms of the selected conversations
	 * 
	 * @param ctx
	 * @param visitor
	 * @param selectionSql
	 *            the selection expression. it can be null if not required.
	 * @param selectionArgs
	 *            the selection arguments. it can be null if not required.
	 * @param sortOrder
	 *            the sort order of the result. it can be null if not required.
	 * @param selectConversations
	 * @param conversations
	 */
	public void getSelectSms(Context ctx, Visitor visitor,
			String selectionSql, String[] selectionArgs, String sortOrder, List<Boolean> selectConversations, List<SmsConversation> conversations);

	/**
	 * @param ctx
	 * @param visitor
	 * @param selectionSql
	 *            the selection expression. it can be null if not required.
	 * @param selectionArgs
	 *            the selection arguments. it can be null if not required.
	 * @param sortOrder
	 *            the sort order of the result. it can be null if not required.
	 */
	void traverseSms(Context ctx, Visitor visitor, String selectionSql,
			String[] selectionArgs, String sortOrder);

	/**
	 * 
	 * @param ctx
	 * @param visitor
	 * @param sortOrder
	 *            the sort order of the result. it can be null if not required.
	 */
	void traverseAllSms(Context ctx, Visitor visitor, String sortOrder);

	/**
	 * Insert the parameter Sms into the local sqlite db specified URI
	 * 
	 * @param context
	 * @param sms
	 */
	public abstract int addSms(Context context, Sms sms, Map<String, Integer[]> uidMap);

	/**
	 * Update the parameter Sms into the local sqlite db specified URI
	 * 
	 * @param context
	 * @param sms
	 */
	public abstract int updateSms(final Context context, Sms sms);

	/**
	 * delete a Sms from SmsDB
	 * 
	 * @param ctx
	 * @param _id
	 */
	void delSms(Context ctx, final int _id);

	/**
	 * Callback for the traverse and select methods. Each call gets one Sms along with the total
	 * count and the count reached so far.
	 */
	public static interface Visitor {
		boolean onVisit(Sms sms, int totalCount, int currentCount);
	}

	void delSmsOpertion(Context ctx, final int mid);

	void commitDelSmsLastBatch(Context ctx, List<Integer> ids);
	/**
	 * Returns a String rather than a number, so callers that need a count must parse it.
	 */
	public String doQueryLocalSmsNumber(Context ctx);
	public String doQueryLocalSmsNumber(Context ctx, List<String> lnumber);

	public String createSms(final Context context, Sms sms);
	
	/**
	 * @param ctx
	 * @param visitor
	 * @param selectionSql
	 *            the selection expression. it can be null if not required.
	 * @param selectionArgs
	 *            the selection arguments. it can be null if not required.
	 * @param sortOrder
	 *            the sort order of the result. it can be null if not required.
	 */
	void getSmsRestoreSelectSms(Context ctx, Visitor visitor, String selectionSql,
			String[] selectionArgs, String sortOrder, List<Boolean> selectConversations, List<SmsConversation> conversations);

}
