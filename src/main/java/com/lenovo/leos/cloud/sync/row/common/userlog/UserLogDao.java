/*
 * Stores and reads user operation log rows in the user_operation_log table, always filtered by the
 * current account name. A lazily created singleton keeps the first Context and builds its
 * DatabaseHelper on first use. addUserLog inserts a row and records its id. getAll turns rows into
 * display maps and, above 500 entries, trims the extras from both the list and the table. The
 * other methods count rows, delete them all, or hand out a cursor. Every query goes through
 * getCursor, which sorts by newest id first by default.
 */
package com.lenovo.leos.cloud.sync.row.common.userlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.calllog.util.CalllogUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserLogDao {
    /**
     * Cap on the number of entries getAll keeps; anything past this many in its sorted list is
     * deleted.
     */
    private static final int MAX_EXIST_SIZE = 500;
    private static UserLogDao userLogDao;
    /**
     * This order fixes the indexes getAll reads: 0 date, 1 flag, 2 status, 3 flux, 4 operate, 5
     * id, 6 canceled.
     */
    private static String[] allProjection = new String[]{UserLog.TableColumns.COLUMN_DATE, UserLog.TableColumns.COLUMN_STATUS_FLAG,
            UserLog.TableColumns.COLUMN_STATUS, UserLog.TableColumns.COLUMN_FLUX, UserLog.TableColumns.COLUMN_OPERATE, UserLog.TableColumns._ID,
            UserLog.TableColumns.COLUMN_IS_CANCELED};
    private DatabaseHelper dbHelper;
    private Context context;

    private UserLogDao(Context ctx) {
        this.context = ctx;
    }

    /**
     * Not synchronized. The Context from the first call is kept for the life of the singleton, and
     * later contexts are ignored.
     */
    public static UserLogDao getInstance(Context context) {
        if (userLogDao == null) {
            userLogDao = new UserLogDao(context);
        }
        return userLogDao;
    }

    private DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
        }
        return dbHelper;
    }

    /**
     * 新增user log
     */
    public UserLog addUserLog(UserLog userLog) {
        ContentValues initialValues = new ContentValues();
        Date date = userLog.getTime();
        // A null time falls back to the current time, so the date column always gets a formatted
        // value.
        if (date == null) {
            date = new Date();
        }
        initialValues.put(UserLog.TableColumns.COLUMN_ACCOUNT_NAME, CalllogUtil.getAccountName(context));
        initialValues.put(UserLog.TableColumns.COLUMN_DATE, ApplicationUtil.getFormatDateTime(date));
        initialValues.put(UserLog.TableColumns.COLUMN_STATUS_FLAG, userLog.getFlag());
        initialValues.put(UserLog.TableColumns.COLUMN_STATUS, userLog.getStatusDescription());
        initialValues.put(UserLog.TableColumns.COLUMN_FLUX, userLog.getFlux());
        initialValues.put(UserLog.TableColumns.COLUMN_OPERATE, userLog.getOperate());
        initialValues.put(UserLog.TableColumns.COLUMN_IS_CANCELED, (userLog.isCanceled() ? 1 : 0));

        SQLiteDatabase db = null;
        try {
            db = getDbHelper().getWritableDatabase();
            // insert returns the new row id, or -1 on failure, and either value is stored on the
            // passed log.
            long rowId = db.insert("user_operation_log", null, initialValues);
            userLog.setId(rowId);
        } finally {
            if (db != null)
                db.close();
        }

        return userLog;
    }

    /**
     * UI上显示的用户日志
     */
    public List<Map<String, ?>> getAll(String sortOrder) {
        List<Map<String, ?>> dataLis = new ArrayList<Map<String, ?>>();

        // This call sits outside the try, so a query failure reaches the caller instead of being
        // logged.
        Cursor cursor = getQueryCursor(this.context, sortOrder);
        try {
            while (cursor.moveToNext()) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(UserLog.TIME_FIELD, cursor.getString(0));//时间
                // The flag and cancel columns become Booleans, and only a stored 1 reads as true.
                map.put(UserLog.STATUS_FLAG_FIELD, 1 == Integer.valueOf(cursor.getInt(1)));//状态标识
                map.put(UserLog.STATUS_FIELD, cursor.getString(2));//状态
                map.put(UserLog.FLUX_FIELD, cursor.getString(3));//流量
                map.put(UserLog.OPERATE_FIELD, cursor.getString(4));//操作
                // The id is read as a String; deleteSomeData later joins these strings into its
                // SQL id list.
                map.put(UserLog.ID, cursor.getString(5));//ID
                map.put(UserLog.IS_CANCELED, (1 == Integer.valueOf(cursor.getInt(6))));
                dataLis.add(map);
            }
        } catch (Exception e) {
            // Read errors are logged and swallowed, so the caller gets the rows read before the
            // failure.
            ReaperUtil.traceThrowableLog(e);
        } catch (Error e) {
            ReaperUtil.traceThrowableLog(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Example: 520 rows read means 20 are removed from the end of the list and from the table,
        // leaving 500. With the default order these are the oldest.
        if (dataLis.size() > MAX_EXIST_SIZE) {
            deleteSomeData(dataLis);
        }
        return dataLis;
    }


    /**
     * Same account filter as getQueryCursor but with _id first in the projection; the caller must
     * close the returned cursor.
     */
    public Cursor getQueryCursorWithId(Context context, String sortOrder) {
        String selection = UserLog.TableColumns.COLUMN_ACCOUNT_NAME + " = ? ";
        String[] args = new String[]{CalllogUtil.getAccountName(context)};
        Cursor cursor = getCursor(sortOrder, new String[]{UserLog.TableColumns._ID, UserLog.TableColumns.COLUMN_DATE, UserLog.TableColumns.COLUMN_STATUS,
                UserLog.TableColumns.COLUMN_FLUX, UserLog.TableColumns.COLUMN_OPERATE, UserLog.TableColumns.COLUMN_STATUS_FLAG, UserLog.TableColumns.COLUMN_IS_CANCELED}, selection, args);
        return cursor;
    }

    public int getLogCount() {
        String accontName = CalllogUtil.getAccountName(this.context);
        int count = 0;

        Cursor cursor = null;
        try {
            // count(*) yields a single row. A failure is logged and the method returns 0.
            cursor = getCursor(null, new String[]{"count(*)"}, UserLog.TableColumns.COLUMN_ACCOUNT_NAME + " = ? ", new String[]{accontName});
            if (null != cursor && cursor.moveToNext())
                count = cursor.getInt(0);
        } catch (Exception e) {
            ReaperUtil.traceThrowableLog(e);
        } catch (Error e) {
            ReaperUtil.traceThrowableLog(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Delete all user logs
     *
     * @return row number that be deleted.
     */
    public int deleteAll() {
        int row = 0;
        try {
            // Only the current account's rows are removed. Errors are logged and 0 is returned.
            SQLiteDatabase db = getDbHelper().getWritableDatabase();
            String[] args = {CalllogUtil.getAccountName(context)};
            row = db.delete("user_operation_log",
                    UserLog.TableColumns.COLUMN_ACCOUNT_NAME + " = ? ", args);

        } catch (Exception e) {
            ReaperUtil.traceThrowableLog(e);
        } catch (Error e) {
            ReaperUtil.traceThrowableLog(e);
        }
        return row;
    }

    /**
     * Removes the entries beyond MAX_EXIST_SIZE from the end of the list and deletes them from the database.
     */

    private void deleteSomeData(List<Map<String, ?>> dataLis) {
        if (dataLis == null || dataLis.isEmpty())
            return;
        StringBuilder idSbuf = new StringBuilder();
        int cacheSize = dataLis.size();
        // rmNum counts the entries past the cap; getAll only calls this with a list longer than
        // MAX_EXIST_SIZE.
        int rmNum = (cacheSize - MAX_EXIST_SIZE);
        for (int i = 0; i < rmNum; i++) {
            // Removing from the tail keeps the lower indexes valid: for size 503, indexes 502, 501
            // and 500 are removed in turn.
            Object idObj = dataLis.remove(cacheSize - i - 1).get(UserLog.ID);
            if (i == 0)
                idSbuf.append(idObj);
            else
                idSbuf.append(",").append(idObj);
        }
        try {
            SQLiteDatabase db = getDbHelper().getWritableDatabase();
            // The ids are written straight into the in (...) clause, while the account name is
            // bound as an argument.
            String selection = UserLog.TableColumns.COLUMN_ACCOUNT_NAME + " = ? and " + UserLog.TableColumns._ID + " in (" + idSbuf + ")";
            String[] args = {CalllogUtil.getAccountName(context)};
            db.delete("user_operation_log", selection, args);
        } catch (Exception e) {
            ReaperUtil.traceThrowableLog(e);
        } catch (Error e) {
            ReaperUtil.traceThrowableLog(e);
        }
    }

    // **********************************
    //		private method
    // **********************************
    private Cursor getQueryCursor(Context context, String sortOrder) {
        String selection = UserLog.TableColumns.COLUMN_ACCOUNT_NAME + " = ? ";
        String[] args = new String[]{CalllogUtil.getAccountName(context)};

        Cursor cursor = getCursor(sortOrder, allProjection, selection, args);

        return cursor;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    private Cursor getCursor(String sortOrder, String[] projection, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("user_operation_log");

        // With no sortOrder, rows come newest id first; a non-empty sortOrder replaces this whole
        // clause.
        String orderBy = UserLog.TableColumns._ID + " DESC";
        if (!TextUtils.isEmpty(sortOrder)) {
            orderBy = sortOrder;
        }

        Cursor cursor = null;
        cursor = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        return cursor;
    }


}
