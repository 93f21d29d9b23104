/*
 * Carries out the same SMS service against the phone's local SMS content provider through
 * SmsDaoV2. Query methods turn a time span, keyword or conversation list into an SQL where clause,
 * and the DAO walks the matching rows with an SmsVisitor that gathers them into a list. Inserts
 * and updates are not written at once: each becomes a ContentProviderOperation in the shared ops
 * list, which is flushed with one applyBatch once it holds MAX_OPS_IN_ONE_BATCH entries. A caller
 * must end with commit to flush the last, smaller batch, or those operations are never applied.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.service;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;
import com.lenovo.leos.cloud.sync.row.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.sync.row.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.sync.row.smsv2.util.ContactNameCache;
import com.lenovo.leos.cloud.sync.row.smsv2.util.SmsVisitor;

import java.util.ArrayList;
import java.util.List;

public class SmsServiceV2Impl implements SmsServiceV2 {
	/**
	 * Number of queued operations at which isCommit flushes them in one batch.
	 */
	public static final int MAX_OPS_IN_ONE_BATCH = 50;
	
	/**
	 * Pending operations, emptied by every commit that finds it non-empty, whether the batch
	 * succeeded or not.
	 */
	private List<ContentProviderOperation> ops;
	
	private Context context;
	private SmsDaoV2 smsDao;

	public SmsServiceV2Impl(Context context) {
		ops = new ArrayList<ContentProviderOperation>();
		this.context = context;
		smsDao = new SmsDaoV2Impl(context);
	}
	
	@Override
	public List<Sms> querySmsByTime(long timeSize, int limit, int offset) {
		String where = buildWhereByTime(timeSize);
		final List<Sms> resultList = new ArrayList<Sms>();
		SmsVisitor visitor = new SmsVisitor() {
			@Override
			public boolean onVisit(Sms sms, int cur, int total, int offset) {
				// Null rows are skipped, and true is returned for every row.
				if (sms != null) {
					resultList.add(sms);
				}
				return true;
			}
		};
		// Newest first, with ties ordered by body.
		traverseSmsSortDate(visitor, where, limit, offset, " date DESC,body ");
		return resultList;
	}

	@Override
	public String buildWhereByTime(long timeSize) {
		String where = null;
		// A span of 0 means no time limit: " 1=1 " matches every row.
		if(timeSize==0){
			where =" 1=1 ";
		}else{
			// Example: with a span of 3600000 and a current time T, the clause is "date < T and
			// date > T-3600000"; both bounds are exclusive.
			long endTime = System.currentTimeMillis();
			long beginTime = 0;
			if (timeSize != 0) {
				beginTime = endTime - timeSize;
			}
			where = "date < " + endTime +
					" and date > " + beginTime;
		}
		return where;
	}

	@Override
	public int querySmsCountByTime(long timeSize) {
		String where = buildWhereByTime(timeSize);
		return getSmsSize(where);
	}

	@Override
	public List<Sms> querySmsByKeyword(String keyword, int limit, int offset) {
		String where = buildWhereByKeyword(keyword);
		final List<Sms> resultList = new ArrayList<Sms>();
		SmsVisitor visitor = new SmsVisitor() {
			@Override
			public boolean onVisit(Sms sms, int cur, int total, int offset) {
				if (sms != null) {
					resultList.add(sms);
				}
				return true;
			}
		};
		// Locked messages come before the others, then newest first.
		String sortOrder = " locked DESC,date DESC,body ";
		traverseSmsSortDate(visitor, where, limit, offset, sortOrder);
		return resultList;
	}

	@Override
	public String buildWhereByKeyword(String keyword) {
		// single quotes are doubled so the keyword stays inside the SQL literal
		return TextUtils.isEmpty(keyword) ? " 1 = 1 " :
			"body like '%" + keyword.replace("'", "''") + "%'" ;
	}

	@Override
	public int querySmsSizeByKeyword(String keyword) {
		String where = buildWhereByKeyword(keyword);
		return getSmsSize(where);
	}

	@Override
	public List<SmsConversation> queryConversation(int limit, int offset) {
		List<SmsConversation> allSms = smsDao.queryConversation(limit, offset);
		return ContactNameCache.getInstance(context).sortSmsConversation(allSms);
	}

	@Override
	public void batchQuerySmsForWhere(SmsVisitor visitor, String where,
			int size) {
		// Pages of 1000 rows. For size 2500, getQuerySize gives 3 pages, read at offsets 0, 1000
		// and 2000.
		int limit = 1000;
		int totalSize = getQuerySize(size, limit);
		int offset = 0;
		for (int i = 0; i < totalSize; i++) {
			// The loop stops early as soon as traverseSms returns false.
			if (!smsDao.traverseSms(visitor, where, null, " date DESC,body ",
					limit, offset)) {
				break;
			}
			offset += limit;
		}
	}

	private int getQuerySize(int total, int limit) {
		// Floating-point division before ceil, so a partial last page still counts: 2500/1000
		// gives 2.5, which rounds up to 3. A total of 0 gives 0 pages.
		double count = (double) total / limit;
		int countSize = (int) (Math.ceil(count));
		return countSize;
	}

	@Override
	public String buildSmsConversWhere(List<SmsConversation> smsConversation) {
		String result = "";
		if (smsConversation != null && !smsConversation.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			// Each thread id is wrapped in single quotes. A null or empty list gives "", not a
			// clause.
			sb.append(" thread_id in ( ");
			for (int i = 0; i < smsConversation.size(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				SmsConversation convers = smsConversation.get(i);
				sb.append("'");
				sb.append(convers.getThread_id());
				sb.append("'");
			}
			sb.append(" ) ");
			result = sb.toString();
		}
		return result;
	}

	@Override
	public void traverseSmsSortDate(SmsVisitor smsVisitor, String where,
			int limit, int offset, String defaultSortOrder) {
		smsDao.traverseSms(smsVisitor, where, null, defaultSortOrder, limit,
				offset);
	}

	@Override
	public int getSmsSize(String where) {
		return smsDao.getSmsSize(where, null, null);
	}
	
	@Override
	public int queryThreadIdByPhoneNum(String phonenum) {
		return smsDao.queryThreadIdByPhoneNum(phonenum);
	}
	
	@Override
	public void updateSmsOpertion(Sms sms) {
		ops.add(smsDao.updateSmsLockedOpertion(sms));
		// The flush count from isCommit is dropped here, unlike in insertSmsOpertion.
		isCommit();
	}

	@Override
	public int insertSmsOpertion(Sms sms) {
		ops.add(smsDao.insertSmsOpertion(sms));
		// Returns the number of applied results when this insert fills a batch, and 0 while still
		// buffering.
		return isCommit();
	}

	private int isCommit() {
		if (ops.size() < MAX_OPS_IN_ONE_BATCH) {
			return 0;
		}
		return commit();
	}
	
	@Override
	public int commit() {
		int count = 0;
		if (ops != null && ops.size() != 0) {
			try {
				// 将一批短信的操作集合通过CP批量操作
				ContentProviderResult[] res = null;
				// The cast holds because the constructor creates ops as an ArrayList. The
				// authority comes from the SMS URI the DAO uses.
				res = context.getContentResolver().applyBatch(SmsDaoV2.SMS_URI.getAuthority(), (ArrayList<ContentProviderOperation>) ops);
				
				count = res == null ? 0 : res.length;
			} catch (RemoteException e) {
				Log.e("ab", "SmsBatch->applyBatch" + e.getMessage());
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				Log.e("ac", "SmsBatch->applyBatch" + e.getMessage());
				e.printStackTrace();
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("ac", "SmsBatch->applyBatch" + e.getMessage());
				e.printStackTrace();
			} finally {
				// Runs even on failure, so a failed batch is dropped, not retried.
				ops.clear();
			}
		}
		return count;
	}
	
	
	@Override
	public String buildSmsAddressWhere(List<SmsConversation> smsConversation) {
		String result = "";
		if (smsConversation != null && !smsConversation.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append(" address in ( ");
			for (int i = 0; i < smsConversation.size(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				SmsConversation convers = smsConversation.get(i);
				// Each conversation adds three literals: the formatted number, the same number
				// with a "+86" prefix, and the raw address, each with its quotes doubled.
				String formatAddress = quoteLiteral(SmsUtil.formatPhone(convers.getAddress()));
				sb.append("'");
				sb.append(formatAddress);
				sb.append("'");
				
				sb.append(",");
				sb.append("'");
				sb.append("+86" +formatAddress);
				sb.append("'");
				
				sb.append(",");
				sb.append("'");
				sb.append(quoteLiteral(convers.getAddress()));
				sb.append("'");
			}
			sb.append(" ) ");
			result = sb.toString();
		}
		return result;
	}

	private static String quoteLiteral(String value) {
		// single quotes are doubled so the value stays inside the SQL literal
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public int getResult() {
		// Always 0, since local operations do not record any request status.
		return 0;
	}
}
