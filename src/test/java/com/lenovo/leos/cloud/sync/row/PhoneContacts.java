package com.lenovo.leos.cloud.sync.row;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's contacts as the system contacts provider keeps them ("content://com.android.contacts"):
 * raw contacts, their data rows, groups. Data rows are read with their raw contact's columns and only
 * for raw contacts not deleted; a delete only marks the raw contact (or group) deleted unless the
 * caller is a sync adapter; each change of a raw contact or its data raises its version; a contact's
 * photo is its photo row's data15. One raw contact is one contact (no aggregation).
 */
public class PhoneContacts extends ContentProvider {

    public static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    public static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    public static final String PHOTO = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;

    private SQLiteDatabase db;

    /** Puts the provider in place on this phone. */
    public static PhoneContacts install() {
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder data = new StringBuilder();
        for (int i = 1; i <= 14; i++) {
            data.append(", data").append(i).append(" text");
        }
        db.execSQL("create table raw_contacts (_id integer primary key autoincrement, contact_id integer,"
                + " starred integer default 0, deleted integer default 0, sourceid text, sync1 text, sync2 text,"
                + " sync3 text, sync4 text, dirty integer default 0, account_type text, account_name text,"
                + " version integer default 1, aggregation_mode integer default 0)");
        db.execSQL("create table data (_id integer primary key autoincrement, raw_contact_id integer,"
                + " mimetype text" + data + ", data15 blob)");
        db.execSQL("create table groups (_id integer primary key autoincrement, title text, sourceid text,"
                + " dirty integer default 0, deleted integer default 0, account_type text, account_name text,"
                + " group_visible integer default 0)");
        db.execSQL("create table settings (account_name text, account_type text)");
        db.execSQL("create view view_data as select data.*, starred, deleted, contact_id, account_type,"
                + " account_name from data join raw_contacts on raw_contacts._id = raw_contact_id where deleted = 0");
        db.execSQL("create trigger raw_contact_new after insert on raw_contacts begin"
                + " update raw_contacts set contact_id = new._id where _id = new._id; end");
        db.execSQL("create trigger raw_contact_changed after update of starred, deleted on raw_contacts begin"
                + " update raw_contacts set version = version + 1 where _id = new._id; end");
        for (String change : new String[] {"insert", "update", "delete"}) {
            String row = "delete".equals(change) ? "old" : "new";
            db.execSQL("create trigger data_" + change + " after " + change + " on data begin update raw_contacts"
                    + " set version = version + 1 where _id = " + row + ".raw_contact_id; end");
        }
        // the display name, built from the parts when the row gives none
        db.execSQL("create trigger display_name after insert on data when new.mimetype = '" + NAME + "'"
                + " and new.data1 is null begin update data set data1 = trim(ifnull(new.data4 || ' ', '')"
                + " || ifnull(new.data2 || ' ', '') || ifnull(new.data5 || ' ', '') || ifnull(new.data3 || ' ', '')"
                + " || ifnull(new.data6, '')) where _id = new._id; end");
        return true;
    }

    /** Adds a contact as the phone's contacts app would: a name and phone numbers. Returns its id. */
    public long add(String givenName, String... phones) {
        long id = add();
        addData(id, NAME, givenName);
        for (String phone : phones) {
            addData(id, PHONE, phone);
        }
        return id;
    }

    /** A contact without data, starred or not. */
    public long add() {
        ContentValues raw = new ContentValues();
        raw.put("account_type", "Local Phone Account");
        return db.insert("raw_contacts", null, raw);
    }

    public void star(long rawContactId) {
        db.execSQL("update raw_contacts set starred = 1 where _id = ?", new Object[] {rawContactId});
    }

    /** A group; returns its id, the data1 of its members' membership rows. */
    public long group(String title) {
        ContentValues group = new ContentValues();
        group.put("title", title);
        return db.insert("groups", null, group);
    }

    /** A data row with data1, data2, … as given. */
    public void row(long rawContactId, String mimetype, String... data) {
        ContentValues row = new ContentValues();
        row.put("raw_contact_id", rawContactId);
        row.put("mimetype", mimetype);
        for (int i = 0; i < data.length; i++) {
            row.put("data" + (i + 1), data[i]);
        }
        db.insert("data", null, row);
    }

    /** Changes data1 of the contact's rows of that kind, as an edit on the phone would. */
    public void edit(long rawContactId, String mimetype, String data1) {
        db.execSQL("update data set data1 = ? where raw_contact_id = ? and mimetype = ?",
                new Object[] {data1, rawContactId, mimetype});
    }

    /**
     * The data rows but photos of the contacts not deleted as "mimetype|data1|…|data10|starred"
     * (a group membership names its group), sorted.
     */
    public List<String> rows() {
        StringBuilder columns = new StringBuilder("mimetype || '|' || ifnull(case when mimetype = '"
                + GroupMembership.CONTENT_ITEM_TYPE + "' then (select title from groups where groups._id = data1)"
                + " else data1 end, '')");
        for (int i = 2; i <= 10; i++) {
            columns.append(" || '|' || ifnull(data").append(i).append(", '')");
        }
        List<String> rows = new ArrayList<String>();
        Cursor c = db.rawQuery("select " + columns + " || '|' || starred from view_data where mimetype <> ?",
                new String[] {PHOTO});
        while (c.moveToNext()) {
            rows.add(c.getString(0));
        }
        c.close();
        Collections.sort(rows);
        return rows;
    }

    /** A data row (data1 = value; a phone is a mobile number, data2 = 2). */
    public long addData(long rawContactId, String mimetype, Object value) {
        ContentValues row = new ContentValues();
        row.put("raw_contact_id", rawContactId);
        row.put("mimetype", mimetype);
        if (value instanceof byte[]) {
            row.put("data15", (byte[]) value);
        } else if (NAME.equals(mimetype)) {
            row.put("data2", (String) value);
        } else {
            row.put("data1", (String) value);
            row.put("data2", "2");
        }
        return db.insert("data", null, row);
    }

    /** Deletes a contact as the phone's contacts app would: marked deleted until synced. */
    public void delete(long rawContactId) {
        getContext().getContentResolver().delete(ContentUris.withAppendedId(
                ContactsContract.RawContacts.CONTENT_URI, rawContactId), null, null);
    }

    /** The given names of the contacts not deleted, by id. */
    public List<String> names() {
        List<String> names = new ArrayList<String>();
        Cursor c = db.rawQuery("select data2 from view_data where mimetype = ? order by raw_contact_id",
                new String[] {NAME});
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    /** The ids of the contacts not deleted. */
    public List<Long> ids() {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = db.rawQuery("select _id from raw_contacts where deleted = 0 order by _id", null);
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    /** The contact's photo, or null. */
    public byte[] photo(long rawContactId) {
        Cursor c = db.rawQuery("select data15 from data where raw_contact_id = ? and mimetype = ?",
                new String[] {String.valueOf(rawContactId), PHOTO});
        byte[] photo = c.moveToNext() ? c.getBlob(0) : null;
        c.close();
        return photo;
    }

    /** data1 of the rows of that kind of the contacts not deleted, by id. */
    public List<String> values(String mimetype) {
        List<String> values = new ArrayList<String>();
        Cursor c = db.rawQuery("select data1 from view_data where mimetype = ? order by raw_contact_id, _id",
                new String[] {mimetype});
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        return "data".equals(table) ? "view_data" : table;
    }

    /** A row's uri ("content://com.android.contacts/raw_contacts/7") narrows the selection to that row. */
    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 2) {
            return selection;
        }
        return "_id = " + Long.parseLong(path.get(1)) + (selection == null ? "" : " and (" + selection + ")");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if ("contacts".equals(path.get(0))) {
            // contacts/#/photo: the photo of that contact
            return db.rawQuery("select data15 from view_data where contact_id = ? and mimetype = ?",
                    new String[] {path.get(1), PHOTO});
        }
        return db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(uri.getPathSegments().get(0), values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = uri.getPathSegments().get(0);
        String where = where(uri, selection);
        if ("data".equals(table)) {
            return db.delete(table, where, args);
        }
        if (!"true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER))) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            deleted.put("dirty", 1);
            return db.update(table, deleted, where, args);
        }
        if ("raw_contacts".equals(table)) {
            db.execSQL("delete from data where raw_contact_id in (select _id from raw_contacts"
                    + (where == null ? "" : " where " + where) + ")", args == null ? new String[0] : args);
        }
        return db.delete(table, where, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
