package com.lenovo.leos.cloud.sync.row;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The phone's call log and SMS store as their system providers keep them: SQLite tables that the
 * app's queries run against ("content://call_log/calls", "content://sms"; the SMS provider files
 * each message under its address's thread).
 */
public class PhoneData extends ContentProvider {

    private SQLiteDatabase db;

    /** Puts the providers in place on this phone. */
    public static PhoneData install() {
        PhoneData data = Robolectric.setupContentProvider(PhoneData.class, "call_log");
        Robolectric.setupContentProvider(PhoneData.class, "sms").db = data.db;
        return data;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table calls (_id integer primary key, type integer, date integer, duration integer,"
                + " number text, name text, numberlabel text, numbertype integer, new integer)");
        db.execSQL("create table sms (_id integer primary key, thread_id integer, address text, date integer,"
                + " read integer, status integer, type integer, subject text, body text, service_center text,"
                + " locked integer default 0)");
        db.execSQL("create table threads (_id integer primary key, address text)");
        return true;
    }

    public static Uri call(PhoneData data, String number, int type) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", type);
        values.put("date", System.currentTimeMillis());
        values.put("duration", 30);
        return data.insert(Uri.parse("content://call_log/calls"), values);
    }

    public static Uri sms(PhoneData data, String address, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", 1);
        values.put("date", System.currentTimeMillis());
        return data.insert(Uri.parse("content://sms"), values);
    }

    private static String table(Uri uri) {
        return "sms".equals(uri.getAuthority()) ? "sms" : uri.getPathSegments().get(0);
    }

    /** A row's uri ("content://sms/7") narrows the selection to that row. */
    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        return "_id = " + last + (selection == null ? "" : " and (" + selection + ")");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if ("sms".equals(table(uri)) && !values.containsKey("thread_id")) {
            String address = values.getAsString("address");
            long thread = DatabaseUtils.longForQuery(db, "select ifnull(max(_id), 0) from threads where address = ?",
                    new String[] {address});
            if (thread == 0) {
                ContentValues row = new ContentValues();
                row.put("address", address);
                thread = db.insert("threads", null, row);
            }
            values.put("thread_id", thread);
        }
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
