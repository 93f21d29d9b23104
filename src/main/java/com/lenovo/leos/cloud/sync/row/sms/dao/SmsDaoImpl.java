/*
 * Reads, inserts, updates and deletes rows of the Android SMS content provider for backup and
 * restore. Most queries are limited to received and sent messages (type 1 or 2) that have both a
 * thread and an address. Traversals turn each row into an Sms through cursorToSms and hand it to a
 * Visitor, which can stop the walk by returning false. Inserts and queued deletes collect
 * ContentProviderOperations in the shared ops list and apply them in batches once maxOpsInOneBatch
 * is reached; applyBatch pairs each insert result with the Sms at the same index in temSmsList.
 * Conversation queries group rows per thread, can exclude blacklisted numbers, and can be named
 * from the contact phone map.
 */
package com.lenovo.leos.cloud.sync.row.sms.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.ConatctDaoFactory;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.RawConatactDaoImpl;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SmsDaoImpl implements SmsDao {
	
	public static final String TAG = "SmsDaoImpl";	
	/**
	 * SMS_URI and SMS_ALL name the same provider; the authority of SMS_ALL is what the batch calls
	 * use.
	 */
	private static final Uri SMS_URI = Uri.parse("content://sms");
	public static final Uri SMS_ALL = Uri.parse("content://sms");
	public static final Uri SMS_CONVERSATION=Uri.parse("content://sms/conversations");
	
	/**
	 * These mirror the type column values of the Android SMS provider; the queries here keep only
	 * 1 (inbox) and 2 (sent).
	 */
	public static final int MESSAGE_TYPE_ALL    = 0;
    public static final int MESSAGE_TYPE_INBOX  = 1;
    public static final int MESSAGE_TYPE_SENT   = 2;
    public static final int MESSAGE_TYPE_DRAFT  = 3;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_FAILED = 5; // for failed outgoing messages
    public static final int MESSAGE_TYPE_QUEUED = 6; // for messages to send later

	/**
	 * Number of queued operations that triggers a flush in addSms and in the delete queue. Because
	 * it is static and non-final, a change applies to every instance.
	 */
	public static int maxOpsInOneBatch = 50;
	
	/**
	 * cursorToSms reads columns by position, so this order must match its indexes 0 to 10. The
	 * traversals also test _id, at index 0, for null.
	 */
	private static final String[] SMS_FIELDS = new String[] {
			"_id", "thread_id", "address", "date", "read", 
			"status", "type", "subject", "body", "service_center", 
			"locked" };
	
	/**
	 * Pending operations shared by the insert and delete paths. They stay queued between calls
	 * until the threshold is hit or a flush runs, so each instance carries state.
	 */
	private ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	/**
	 * Sms objects queued by addSms, kept in the same order as their insert operations so that
	 * applyBatch can pair result i with entry i.
	 */
	private List<Sms> temSmsList=new ArrayList<Sms>();
	
	/**
	 * Single-cursor walk that loads every matching row in one query and delegates to
	 * doTraverseSms. The cursor is closed even if the visitor throws.
	 */
	public void traverseSmsold(Context context, Visitor visitor, String selection, String[] selectionArgs, String orderBy ) {

		Cursor c = getSmsCursor(context, selection, selectionArgs, orderBy);
		if (c == null) {
			return;
		}
		try {
			doTraverseSms(context, c, visitor);
		} finally {
			c.close();
		}
	}

	@Override
    public void traverseSms(Context context, Visitor visitor,
    		String selection, String[] selectionArgs, String orderBy) {
        ContentResolver cr = context.getContentResolver();
		// The base filter keeps only threaded, addressed inbox and sent rows. A caller's selection
		// is ANDed after it, and selectionArgs binds unchanged because this filter has no
		// placeholders.
		StringBuilder whereTemp = new StringBuilder(" thread_id is not null and address is not null and (type=1 or type=2)");
		
        if (selection != null) {
			whereTemp.append(" and ");
			whereTemp.append(selection);
		}

        int cur = 0;
        // The total is counted once up front, so the visitor sees the same total on every page.
        int total = getSmdCount(selectionArgs, orderBy,
                cr, whereTemp);

        if (0 == total) {
        	return;
        }
        // Pages of 1000 rows are fetched by appending LIMIT and OFFSET to the sort text, which the
        // provider passes into its SQL. For 2500 matches, the offsets run 0, 1000 and 2000; the
        // query at 2500 returns no rows, which ends the loop.
        int limit = 1000;
        int offset = 0;
        int curPrev = 0;
        while (true){
            boolean isMore = true;
            String orderTemp = orderBy + " LIMIT "+limit +" OFFSET "+offset;
            Cursor  cursorSms = null;
            try {
                cursorSms = cr.query(SMS_URI, SMS_FIELDS, whereTemp.toString(),
                        selectionArgs, orderTemp);
                if (cursorSms == null) {
                    break;
                }
                int count = cursorSms.getCount();
                if (count==0){
                    break;
                }
                while (cursorSms.moveToNext()) {
                    // Rows with a null _id are skipped without being counted, so the indexes the
                    // visitor sees stay contiguous.
                    if (cursorSms.isNull(0)) {
                        continue;
                    }
                    Sms sms = cursorToSms(cursorSms);
                    // The visitor receives a zero-based index, so the first message is reported as
                    // 0 of total.
                    curPrev = cur;
                    cur++;

                    isMore = visitor.onVisit(sms, curPrev, total);

                    if (!isMore) {
                        break;
                    }
                }
                // The inner break only leaves the row loop; this second check ends the paging as
                // well.
                if(!isMore){
                    break;
                }
                // The offset advances by the number of rows returned, including skipped null-id
                // rows, so no row is fetched twice.
                offset += count;

            } catch (Exception e) {
                e.printStackTrace();
                break;
            } finally {
                if(cursorSms != null)
                {
                    cursorSms.close();
                }
            }
        }

    }


	/**
	 * Returns the row count for the same filter, or 0 when the provider returns no cursor. The
	 * full projection is queried only to count it.
	 */
	private int getSmdCount(String[] selectionArgs,
			String orderBy, ContentResolver cr, StringBuilder whereTemp) {
		Cursor contactCursor = cr.query(SMS_URI, SMS_FIELDS, whereTemp.toString(),
				selectionArgs, orderBy);
		if (contactCursor == null) {
			return 0;
		}
		int total = contactCursor.getCount();
		contactCursor.close();
		return total;
	}

	/**
	 * Same as traverseSmsold with no extra selection, so the base inbox/sent filter still applies.
	 */
	@Override
	public void traverseAllSms(Context context, Visitor visitor, String orderBy) {

		Cursor c = getSmsCursor(context, null, null, orderBy);
		if (c == null) {
			return;
		}
		try {
			doTraverseSms(context, c, visitor);
		} finally {
			c.close();
		}
	}
	
	public Cursor getSmsCursor(Context context, String selection, String[] selectionArgs, String sortOrder) {
		try {
		    ContentResolver cr = context.getContentResolver();
		    // The sent type is bound as a placeholder. It comes before any placeholders in the
		    // caller's selection, so "2" goes first and the caller's args shift by one: selection
		    // "thread_id=?" with args {"5"} is bound as {"2","5"}.
		    StringBuilder whereTemp = new StringBuilder(" thread_id is not null and address is not null and (type=1 or type=?)");
		    String[] selectionArgsTemp;
		    if(selectionArgs == null){
		    	selectionArgsTemp = new String[]{"2"};
		    }else{
		    	selectionArgsTemp = new String[selectionArgs.length+1];
		    }
		    
		    if (selection != null) {
		    	whereTemp.append(" and ");
		    	whereTemp.append(selection);
		    }
		    
		    if(selectionArgs != null){
		    	selectionArgsTemp[0]="2";
		    	System.arraycopy(selectionArgs, 0,selectionArgsTemp, 1, selectionArgs.length);
		    }
		    
		    // Returns null instead of throwing if building or running the query fails.
		    return cr.query(SMS_URI, SMS_FIELDS, whereTemp.toString(), selectionArgsTemp, sortOrder);
		} catch (Exception e) {
			Log.d("butnet", "SmsDaoImpl getSmsCursor exception", e);
			return null;
		}
	}

    /**
     * Unfiltered query over all SMS rows with the caller's projection; returns null on failure.
     */
    public Cursor getAutobackupCheckCursor(Context context, String[] projection) {
        try {
            ContentResolver cr = context.getContentResolver();
            return cr.query(Uri.parse("content://sms"),
                            projection, null, null, null);
        } catch (Exception e) {
            Log.d("butnet", "SmsDaoImpl getAutobackupCheckCursor exception", e);
            return null;
        }
    }
    
	/**
	 * Uses the same filter and argument shifting as the other overload, but with the caller's
	 * projection. Here only the query itself sits inside the try, so only its failure yields null.
	 */
	public Cursor getSmsCursor(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
	    ContentResolver cr = context.getContentResolver();
	    StringBuilder whereTemp = new StringBuilder(" thread_id is not null and address is not null  and (type=1 or type=?)");
	    String[] selectionArgsTemp;
	    if(selectionArgs == null){
	    	selectionArgsTemp = new String[]{"2"};
	    }else{
	    	selectionArgsTemp = new String[selectionArgs.length+1];
	    }
	    
	    if (selection != null) {
	    	whereTemp.append(" and ");
	    	whereTemp.append(selection);
	    }
	    
	    if(selectionArgs != null){
	    	selectionArgsTemp[0]="2";
	    	System.arraycopy(selectionArgs, 0,selectionArgsTemp, 1, selectionArgs.length);
	    }
	    
		try {
		    return cr.query(SMS_URI, projection, whereTemp.toString(), selectionArgsTemp, sortOrder);
		} catch (Exception e) {
			Log.d("butnet", "SmsDaoImpl getSmsCursor exception", e);
			return null;
		}
	}
	
	private Cursor getSmsConversationCursor(Context context) {
		Cursor cursor=null;
		try {
			ContentResolver cr = context.getContentResolver();
			// the projection carries the whole grouped query; the trailing "--" comments out what the provider appends
			String[] projection=new String[]{"count(1) AS smsCount," +
					"a.address , a.body, b._id  from sms AS a,threads AS b" +
					" where a.thread_id=b._id and a.address is not null and (a.type=1 or a.type=2)" +
					" GROUP BY b._id ORDER BY  a.date desc  --"};
			// Columns come back as 0 count, 1 address, 2 body and 3 thread id, one row per thread.
			// For each group, address and body come from whichever row SQLite picks. Returns null
			// on failure.
			cursor=cr.query(SMS_URI, projection, null, null, null);
				
		} catch (Exception e) {
			Log.d("butnet", "SmsDaoImpl getSmsConversationCursor exception", e);
		}
		return cursor;
	}

	private Cursor getSmsConversationCursor(Context context, List<String> blackList) {
		Cursor cursor = null;
		// A null or empty blacklist falls back to the unfiltered grouped query.
		if (blackList != null && !blackList.isEmpty()) {
			try {
				StringBuilder blackListSelect = new StringBuilder();
				for (int i = 0; i < blackList.size(); i++) {
					if (i != 0) {
						blackListSelect.append(",");
					}
					String phone = blackList.get(i);
					blackListSelect.append("'");
					// Single quotes are doubled so each number stays a single SQL string literal:
					// 12'3 becomes '12''3'. A null entry is written as the text null inside
					// quotes.
					blackListSelect.append(phone == null ? null : phone.replace("'", "''"));
					blackListSelect.append("'");
				}
				// Same grouped projection as the unfiltered version, plus a NOT IN list of the
				// quoted numbers; the trailing -- again hides whatever the provider appends.
				String seleionString = "count(1) AS smsCount," +
						"a.address , a.body, b._id  from sms AS a,threads AS b" +
						" where a.thread_id=b._id and a.address is not null and (a.type=1 or a.type=2)" +
						" and a.address not in (" + blackListSelect + ") " +
						"GROUP BY b._id ORDER BY  a.date desc  --";
				
				ContentResolver cr = context.getContentResolver();
				String[] projection = new String[] { seleionString };
				cursor = cr.query(SMS_URI, projection, null, null, null);
			} catch (Exception e) {
				Log.d("butnet",
						"SmsDaoImpl getSmsConversationCursor exception", e);
			}
		} else {
			cursor = getSmsConversationCursor(context);
		}
		return cursor;
	}
	
	/**
	 * Fetches the address, body and type of one thread's inbox and sent messages, newest first.
	 * Returns null on failure.
	 */
	private Cursor getSmsConversationCursor(int  threadId,Context context) {
		Cursor cursor=null;
		try {
			ContentResolver cr = context.getContentResolver();
			String selection=" address is not null and (type=1 or type=2) and thread_id = ? ";
			String[] projection=new String[]{"address","body","type"};
			String[] selectionArgs=new String[]{""+threadId};
			cursor=cr.query(SMS_URI, projection, selection, selectionArgs, " date desc");
				
		} catch (Exception e) {
			Log.d("butnet", "SmsDaoImpl getSmsConversationCursor exception", e);
		}
		return cursor;
	}
	/**
	 * Walks an already open cursor. The total is the cursor's full row count, so it can exceed the
	 * number of visits when rows are skipped.
	 */
	private void doTraverseSms(Context context, Cursor c, Visitor visitor) {
		int total = c.getCount();
		int cur = 0;
		while (c.moveToNext()) {
			if (c.isNull(0)) {
				continue;
			}
			Sms sms = cursorToSms(c);
			if (sms.type == 3) {
				// drafts are skipped
				continue;
			}
			// Stops as soon as the visitor returns false.
			boolean goon = visitor.onVisit(sms, cur++, total);
			if (!goon) {
				break;
			}
		}
	}

	private Sms cursorToSms(Cursor c) {
		Sms sms = new Sms();
		sms.id = c.getInt(0);
		sms.threadId = c.getInt(1);
		sms.address = c.getString(2);
		sms.date = c.getLong(3);
		sms.read = c.getInt(4);
		sms.status = c.getInt(5);
		sms.type = c.getInt(6);
		sms.subject = c.getString(7);
		sms.body = c.getString(8);
		sms.serviceCenter = c.getString(9);
		sms.locked = c.getInt(10);
		return sms;
	}

	/**
	 * Deletes one row immediately, outside the batch queue; failures are only logged.
	 */
	@Override
	public void delSms(Context context, int _id) {
		try {
		    ContentResolver cr = context.getContentResolver();
		    cr.delete(SMS_URI, "_id=?", new String[] { String.valueOf(_id) });
		} catch (Exception e) {
			Log.d("butnet", "SmsDaoImpl delSms exception", e);
		}
	}

	/**
	 * Queues the delete instead of running it; see deleteRawContactDataById.
	 */
	@Override
	public void delSmsOpertion(Context context, int _id) 
	{
		deleteRawContactDataById(context, _id);
	}

	private ContentProviderOperation newDeleteSmsOpertion(int _id) {
		ContentProviderOperation cpo = ContentProviderOperation.newDelete(SMS_URI).withSelection("_id=?", new String[]{String.valueOf(_id)}).build();
		return cpo;
	}

	private void deleteRawContactDataById(Context context, int id) {

        // The queue is flushed before adding, so with a limit of 50 the 51st call applies the
        // first 50 and leaves its own delete pending. The flush goes through commit, which empties
        // the queue whether or not the batch succeeds.
        if (ops.size() >= maxOpsInOneBatch) {
            commit(context, ops);
        }
        ops.add(newDeleteSmsOpertion(id));
    }
	/**
	 * Deletes every listed id in one statement on a new thread, returning before the delete
	 * finishes and reporting nothing back. The list is read on that thread, so the caller should
	 * not change it afterward. Ids [4, 9] produce "_id in (4, 9)".
	 */
	@Override
	public void commitDelSmsLastBatch(final Context context, final List<Integer> delSmsList) {
		Thread delThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuffer idSb=new StringBuffer();
					int count= delSmsList.size();
					for (int i = 0; i < count; i++){
						Integer in = delSmsList.get(i);
						if(i!=0){
							idSb.append(", ");
						}
						idSb.append(in);
					}
					
				    ContentResolver cr = context.getContentResolver();
				    int deleteCount = cr.delete(SMS_URI, "_id in (" + idSb + ")", null);
				    // Logs the requested count next to the number of rows actually removed.
				    Log.d(TAG, "\u5e94\u8be5\u5220\u9664\uff1a" + count + ",-----\u5b9e\u9645\u5220\u9664\u91cd\u590d\u77ed\u4fe1\u4e2a\u6570\uff1a" + deleteCount);
				} catch (Exception e) {
					Log.d("butnet", "SmsDaoImpl commitDelSmsLastBatch exception", e);
				}
			}
		});
		delThread.start();
	}
	
	private void commit(Context context, ArrayList<ContentProviderOperation> ops) {
		digestDBBatchOperation(context, ops);
	}
	
	/**
	 * Applies the operations as one batch and empties the list in both outcomes. Returns the
	 * results, or null when the list is empty or the batch fails.
	 */
	protected ContentProviderResult[] digestDBBatchOperation(Context context,
			ArrayList<ContentProviderOperation> ops) {
		ContentProviderResult[] results = null;
		if (ops != null && ops.size() > 0) {
			ContentResolver cr = null;
			try {
				cr = context.getContentResolver();
				results = cr.applyBatch(SMS_ALL.getAuthority(), ops);
				ops.clear();
			} catch (Exception e) {
				e.printStackTrace();
				ops.clear();
				// halve the stored commit size after a failed batch
				int value = SettingTools.readInt(context, "CONTACT_DB_COMMIT_SIZE", 150);
				value = value / 2 +1;
				SettingTools.saveInt(context, "CONTACT_DB_COMMIT_SIZE", value);
				results = null;
			}
		}
		return results;
	}

	/**
	 * Inserts one message directly and returns the last segment of the new row's URI, or null if
	 * the provider returns no URI. Neither thread_id nor status is set here.
	 */
	@Override
	public String createSms(Context context, Sms sms) {
		ContentResolver cr = context.getContentResolver();
		ContentValues cv1 = new ContentValues();
		cv1.put("address", sms.address);
		cv1.put("date", sms.date);
		cv1.put("type", sms.type);
		cv1.put("subject", sms.subject);
		cv1.put("body", sms.body);
		cv1.put("service_center", sms.serviceCenter);
		cv1.put("locked", sms.locked);
		cv1.put("read", sms.read);
		
		Uri uri = cr.insert(SMS_URI, cv1);
		if (uri != null) {
			return uri.getLastPathSegment();
		}
		return null;
	}

	/**
	 * Queues one insert together with its Sms. Returns 0 until the queue reaches maxOpsInOneBatch,
	 * then the result count from applyBatch; SMS_UID2ID is filled only during that flush.
	 */
	@Override
	public int addSms(Context context, Sms sms, Map<String, Integer[]> SMS_UID2ID) {
		int resultsNum = 0;
		
		Log.d(TAG,"SmsDaoImpl add sms start");
		if(ops == null){  
            Log.e(TAG, "SmsBatch->addInsertSms() :SmsBatch->init()must call first");  
        } else{
        	temSmsList.add(sms);
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SMS_ALL);  
	        builder.withValue("address", sms.address);
	        builder.withValue("date", sms.date);
	        builder.withValue("type", sms.type);
	        builder.withValue("subject", sms.subject);
	        builder.withValue("body", sms.body);
	        builder.withValue("service_center", sms.serviceCenter);
	        builder.withValue("locked", sms.locked);
	        builder.withValue("read", sms.read);
	        ops.add(builder.build());  
	        Log.d(TAG,"SmsDaoImpl addSms sms ops  size:"+ops.size());
	        // The ops list is shared with queued deletes, so those count toward the threshold too.
	        if(ops.size() >= maxOpsInOneBatch){  
        		Log.d(TAG,"SmsDaoImpl addSms sms SMS_UID2ID size:"+SMS_UID2ID.size());
                resultsNum = applyBatch(context, SMS_UID2ID);//add results number overall
            }
	        
        }
		return resultsNum;
	}

	/**
	 * Public so callers can flush the last partial batch. On success, each non-null result i is
	 * stored under the uid of temSmsList entry i as {row id, locked}, where the row id is the
	 * digits left in the result's string form. Both queues are cleared in finally, so a failed
	 * batch is dropped rather than retried.
	 */
	public int applyBatch(Context context, Map<String, Integer[]> SMS_UID2ID) {
		int resultsNum=0;
        if(ops == null){  
            Log.e(TAG, "SmsBatch->addInsertSms() :SmsBatch->init()must call first");  
        }else{
        	try {  
                ContentProviderResult[] results = context.getContentResolver().applyBatch(SMS_ALL.getAuthority(), ops);
                resultsNum = results.length;//add results number overall
                for (int i = 0; i < resultsNum; i++) {
                	if(results[i]!=null)
                	SMS_UID2ID.put(temSmsList.get(i).uid(), new Integer[]{Integer.valueOf(results[i].toString().replaceAll("\\D", "")),temSmsList.get(i).locked});
                }
                Log.d(TAG,"applyBatch results length:"+resultsNum);
            } catch (RemoteException e) {  
                Log.e(TAG, "SmsBatch->applyBatch RemoteException"+e.getMessage()); 
                resultsNum = 0;
                e.printStackTrace();
            } catch (OperationApplicationException e) {  
                Log.e(TAG, "SmsBatch->applyBatch OperationApplicationException"+e.getMessage()); 
                resultsNum = 0;
                e.printStackTrace();
            } catch (UnsupportedOperationException e) {  
                Log.e(TAG, "SmsBatch->applyBatch UnsupportedOperationException"+e.getMessage()); 
                e.printStackTrace();
                throw e;
            } catch (Exception e) {
				resultsNum = 0;
				Log.e(TAG, "SmsBatch->applyBatch Exception"+e.getMessage());
				e.printStackTrace();
			} finally {  
				temSmsList.clear();
                ops.clear();  
            }  
        }  
        
        return resultsNum;
	}
	
	/**
	 * Overwrites the row matched by sms.id with the message fields, leaving read unchanged.
	 * Returns the number of rows changed, or 0 on any error.
	 */
	@Override
	public int updateSms(Context context, Sms sms) {
		int count = 0;

		Log.d(TAG,"SmsDaoImpl updateSms start");
		try {
			ContentResolver cr = context.getContentResolver();
			ContentValues cv = new ContentValues();
			cv.put("address", sms.address);
			cv.put("date", sms.date);
			cv.put("type", sms.type);
			cv.put("subject", sms.subject);
			cv.put("body", sms.body);
			cv.put("service_center", sms.serviceCenter);
			cv.put("locked", sms.locked);
			count = cr.update(SMS_URI, cv, "_id=?",
					new String[] { String.valueOf(sms.id) });
		} catch (Exception e) {
			Log.d(TAG,"SmsDaoImpl updateSms exception", e);
			Log.d(TAG,"SmsDaoImpl updateSms end");
		}

		return count;
	}
	
	@Override
	public String doQueryLocalSmsNumber(Context context) {
		return doQueryLocalSmsNumber(context, null);
	}
	
	/**
	 * Sums the per-thread counts from the grouped query. Blacklisted numbers are excluded in SQL
	 * and checked again with SmsUtil on each row. A null cursor ends in a caught exception, giving
	 * "0".
	 */
	@Override
	public String doQueryLocalSmsNumber(Context context, List<String> blackList) {
		Cursor cursor = null;
		int countInt=0;
		try {
			cursor = getSmsConversationCursor(context, blackList);
			while(cursor.moveToNext()){
				String number = cursor.getString(1);
				if (SmsUtil.isBlackListContainsPhone(blackList, number)) {
					continue;
				}
				countInt+=cursor.getInt(0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null)
				cursor.close();
		}
		return String.valueOf(countInt);
	}
	
	@Override
	public List<SmsConversation> getSmsConversation(Context context) {
		return getSmsConversation(context, null);
	}
	
	/**
	 * Builds one SmsConversation per thread from the grouped query, skipping blacklisted or null
	 * addresses and any entry the list already contains by equals. On error the trace is printed
	 * and the partial list is returned; elapsed milliseconds are logged.
	 */
	@Override
	public List<SmsConversation> getSmsConversation(Context context, List<String> blackList) {
		List<SmsConversation> scList = new ArrayList<SmsConversation>();
		long start=System.currentTimeMillis();
		Cursor cursor = null;
		try {
			cursor = getSmsConversationCursor(context, blackList);
			
			while(cursor.moveToNext()){
				SmsConversation s=new SmsConversation();
				s.count=cursor.getInt(0);
				s.address=cursor.getString(1);
				if (SmsUtil.isBlackListContainsPhone(blackList, s.address)) {
					continue;
				}
				s.content=cursor.getString(2);
				s.thread_id = cursor.getInt(3);
				if (!scList.contains(s) && s.address != null) {
					scList.add(s);
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null)
				cursor.close();
		}
		Log.d(TAG, "sms\u67e5\u8be2\u7528\u65f6:" + (System.currentTimeMillis()-start));
		return scList;

	}
	
	/**
	 * Sets s.name to the raw contact's display name when the address maps to a contact id, and
	 * otherwise to the address itself. A non-numeric id makes parseInt throw.
	 */
	private void setSmsConatactName(Map<String, String> phoneNoMap, RawConatactDaoImpl rawDao, SmsConversation s, Context context) {
		if(s.address!=null){
			String name = null;
			String contactId = "";
			if (phoneNoMap != null) {
				contactId = getConatactId(phoneNoMap, s.address);
			}
			if (TextUtils.isEmpty(contactId)) {
				name = s.address;
			}else{
				RawContact rawContact = rawDao.getExtendRawContactInfo(Integer.parseInt(contactId));
				if(rawContact != null){
					name = rawContact.displayName;
				}else{
					name = s.address;
				}
			}
			s.name = name;
		}
	}

	/**
	 * Reloads one thread: count becomes its row count, and address and body come from its newest
	 * row, with a null address turned into an empty string. Nothing changes when the thread has no
	 * rows.
	 */
	private void setSmsCountAddressContent(SmsConversation s,Context context) {
		Cursor c = null;
		try {
			c = getSmsConversationCursor(s.thread_id,context);
			int count = c.getCount();
			if(count != 0){
				if(c.moveToNext()){
					s.count=count; //update count again
					s.address = (c.getString(0) == null)?"":c.getString(0);					
					s.content = c.getString(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(c!=null) c.close();
		}
	}

	/**
	 * Looks up the contact id of a phone number, also trying it with and without the +86 prefix.
	 * @param phoneNoMap
	 * @param address
	 * @return
	 */
	private String getConatactId(Map<String, String> phoneNoMap, String address) {
		// Tries the address as given, then with +86 removed or added, so "+86123" missing from the
		// map is retried as "123". When the raw address is a key, the value is read under the
		// address stripped of everything except digits, | and +.
		String contactId = null;
		if (phoneNoMap.get(address) != null) {
			contactId = phoneNoMap.get(address.replaceAll("[^\\d|+]", ""));
		} else {
			if (address.startsWith("+86") && phoneNoMap.get(address.replace("+86", "")) != null) {
				contactId = phoneNoMap.get(address.replace("+86", ""));
			} else if (!address.startsWith("+86") && phoneNoMap.get("+86" + address) != null) {
				contactId = phoneNoMap.get("+86" + address);
			}
		}
		return contactId;
	}

	
	/**
	 * Restricts the traversal to the threads ticked in selectedList, whose indexes must line up
	 * with smsConversation. Ticks for threads 12 and 15 give thread_id in ('12','15'). With no
	 * ticks, the caller's selection is used alone.
	 */
	@Override
	public void getSelectSms(Context context, Visitor visitor, String selection, String[] selectionArgs,
			String orderBy , List<Boolean> selectedList,List<SmsConversation> smsConversation) {
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < selectedList.size(); i++) {  
            if (selectedList.get(i)) {
            	SmsConversation sc = smsConversation.get(i);
            	sb.append("'");
            	sb.append(sc.thread_id);
            	sb.append("'");
                sb.append(",");
            }
        }  
		if(sb.length()<=0){
			traverseSms(context, visitor, selection, selectionArgs, orderBy);
		}else{
			// Drops the trailing comma.
			sb.deleteCharAt(sb.length()-1);
			
			String s = "";
			if (selection == null) {
				s = "";
			} else {
				s = " and " + selection;
			}
			traverseSms(context, visitor, " thread_id in (" + sb.toString() + ") " + s, selectionArgs, orderBy);
		}
	}
	
	/**
	 * Same as getSelectSms, but matches the ticked conversations by address with single quotes
	 * doubled. Rows with that number in other threads are therefore included too.
	 */
	@Override
	public void getSmsRestoreSelectSms(Context context, Visitor visitor, String selection, String[] selectionArgs,
			String orderBy , List<Boolean> selectedList,List<SmsConversation> smsConversation) {
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < selectedList.size(); i++) {  
			if (selectedList.get(i)) {
				SmsConversation sc = smsConversation.get(i);
				sb.append("'");
				sb.append(sc.address == null ? null : sc.address.replace("'", "''"));
				sb.append("'");
				sb.append(",");
			}
		}  
		if(sb.length()<=0){
			traverseSms(context, visitor, selection, selectionArgs, orderBy);
		}else{
			sb.deleteCharAt(sb.length()-1);
			
			String s = "";
			if (selection == null) {
				s = "";
			} else {
				s = " and " + selection;
			}
			traverseSms(context, visitor, " address in (" + sb.toString() + ") " + s, selectionArgs, orderBy);
		}
		
	}
	

	
	
	/**
	 * Names every conversation from one phone-to-id map loaded per call. Addresses are normalised
	 * by SmsUtil.formatPhone before lookup, and unmatched ones keep the raw address as their name.
	 * The same list is returned, changed in place.
	 */
	@Override
	public List<SmsConversation> getSmsConversationName(List<SmsConversation> scList , Context context) {
		if(scList.size()!=0){
			RawConatactDaoImpl rawDao = ConatctDaoFactory.newRawConatactDao(context);
			Map<String, String> phoneNoMap = rawDao.loadAllPhoneNo2DisplayNameMap();
			for(SmsConversation s : scList){
				String name = null;
				String address = SmsUtil.formatPhone(s.address);
				String contactId = "";
				if (phoneNoMap != null) {
					contactId = getConatactId(phoneNoMap, address);
				}
				if (TextUtils.isEmpty(contactId)) {
					name = s.address;
				}else{
					int id = Integer.parseInt(contactId);
					RawContact rawContact = rawDao.getExtendRawContactInfo(id);
					if(rawContact != null){
						name = rawContact.displayName;
					}else{
						name = s.address;
					}
				}
				s.name = name;
			}
		} 
		return scList;
		
	}

	/**
	 * Number of operations still queued and not yet applied.
	 */
	public int getOpSize() {
		return ops.size();
	}


	
}
