package com.lenovo.leos.cloud.sync.row.common.userlog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lenovo.leos.cloud.sync.row.common.userlog.UserLog.TableColumns;

/**
 * Opens the database that holds the user_operation_log table UserLogDao reads and writes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "user_log.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user_operation_log (" + TableColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TableColumns.COLUMN_ACCOUNT_NAME + " TEXT, " + TableColumns.COLUMN_DATE + " TEXT, "
                + TableColumns.COLUMN_STATUS_FLAG + " INTEGER, " + TableColumns.COLUMN_STATUS + " TEXT, "
                + TableColumns.COLUMN_FLUX + " TEXT, " + TableColumns.COLUMN_OPERATE + " TEXT, "
                + TableColumns.COLUMN_IS_CANCELED + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
