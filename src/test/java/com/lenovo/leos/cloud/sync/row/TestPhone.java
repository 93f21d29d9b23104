package com.lenovo.leos.cloud.sync.row;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;

import org.robolectric.Robolectric;

/**
 * The phone's SMS and call-log stores, as their system providers keep them: SQLite tables that
 * the app's queries (its raw SQL in projections included) run against. The SMS provider files
 * each message under its address's thread and, as the system's does, takes writes to it only
 * from the default SMS app (others' inserts fail, their updates and deletes change nothing).
 * The phone has no contacts.
 */
public class TestPhone extends ContentProvider {

    private SQLiteDatabase db;

    /** Puts the providers of "content://sms", "content://call_log/calls" and the contacts in place. */
    public static TestPhone install() {
        TestPhone phone = Robolectric.setupContentProvider(TestPhone.class, "sms");
        for (String authority : new String[] {"call_log", ContactsContract.AUTHORITY}) {
            TestPhone other = Robolectric.setupContentProvider(TestPhone.class, authority);
            other.db.close();
            other.db = phone.db;
        }
        return phone;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table sms (_id integer primary key, thread_id integer, address text, date integer,"
                + " read integer default 0, status integer default -1, type integer, subject text, body text,"
                + " service_center text, locked integer default 0)");
        db.execSQL("create table threads (_id integer primary key, address text)");
        db.execSQL("create table calls (_id integer primary key, type integer, date integer, duration integer,"
                + " number text, name text, numberlabel text, numbertype integer, new integer)");
        return true;
    }

    /** A message of type (1 received, 2 sent) from or to address at date. */
    public long sms(String address, String body, int type, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", type);
        values.put("date", date);
        return ContentUris.parseId(store(Uri.parse("content://sms"), values));
    }

    /** A call of type (1 incoming, 2 outgoing, 3 missed) with number at date. */
    public long call(String number, int type, long date, int duration) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", type);
        values.put("date", date);
        values.put("duration", duration);
        values.put("new", 0);
        return ContentUris.parseId(store(Uri.parse("content://call_log/calls"), values));
    }

    /** The rows of table ("sms", "calls") as "column=value|..." lines, ordered by orderBy. */
    public String dump(String table, String columns, String orderBy) {
        StringBuilder text = new StringBuilder();
        try (Cursor cursor = db.query(table, columns.split(","), null, null, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    text.append(i == 0 ? "" : "|").append(cursor.getString(i));
                }
                text.append('\n');
            }
        }
        return text.toString();
    }

    /** Whether the app may write to uri's store now: the SMS store is the default SMS app's. */
    private boolean writable(Uri uri) {
        return !"sms".equals(table(uri))
                || getContext().getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(getContext()));
    }

    private static String table(Uri uri) {
        return "sms".equals(uri.getAuthority()) ? "sms" : "calls";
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
        if (ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
            return new MatrixCursor(projection);
        }
        return db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return writable(uri) ? store(uri, values) : null;
    }

    private Uri store(Uri uri, ContentValues values) {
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
        return writable(uri) ? db.update(table(uri), values, where(uri, selection), args) : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return writable(uri) ? db.delete(table(uri), where(uri, selection), args) : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
