package com.lenovo.leos.cloud.sync.row.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.RawContacts;

import com.lenovo.leos.cloud.sync.row.PhoneContacts;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.TestTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import stub.cloud.CloudServer;
import stub.cloud.ContactApi;

/** Contact backup and restore, started the way the contact page starts them. */
@RunWith(RobolectricTestRunner.class)
public class ContactCloudTest {

    static final String USER = "ann@example.com";

    private Application app;
    private PhoneContacts phone;

    @Before
    public void setUp() {
        app = TestApp.fresh();
        phone = PhoneContacts.install();
    }

    /** Runs the contact module's backup (1) or restore (2) to its end, saving included. */
    static Bundle run(Application app, int operation) {
        return TestTask.run(app, operation, 0);
    }

    /** Has the cloud number the next contacts past the int range, as it may for any account. */
    static void numberPastTheIntRange(ContactApi.Book book) throws Exception {
        java.lang.reflect.Field lastSid = ContactApi.Book.class.getDeclaredField("lastSid");
        lastSid.setAccessible(true);
        lastSid.setLong(book, Integer.MAX_VALUE);
    }

    static List<String> names(ContactApi.Book book) {
        List<String> names = new ArrayList<String>();
        for (ContactApi.Card card : book.live()) {
            names.add(card.value("NAME") + " " + card.value("PHONE"));
        }
        return names;
    }

    @Test
    public void backupSendsThePhonesContactsWithTheirPhotos() throws Exception {
        CloudServer server = TestCloud.signIn(USER);
        phone.add("Ann", "5550101");
        long bob = phone.add("Bob", "5550102");
        phone.addData(bob, PhoneContacts.PHOTO, new byte[] {1, 2, 3});

        Bundle result = run(app, 1);
        assertEquals(0, result.getInt("result"));
        assertEquals(2, result.getInt("countOfAdd"));
        ContactApi.Book book = ContactApi.book(server, USER);
        List<String> expected = new ArrayList<String>();
        expected.add("Ann 5550101");
        expected.add("Bob 5550102");
        assertEquals(expected, names(book));
        assertArrayEquals(new byte[] {1, 2, 3}, book.photos.get(book.live().get(1).sid));
    }

    @Test
    public void backupKeepsTheContactsOfAnAccountThatAlsoSyncsOtherData() throws Exception {
        CloudServer server = TestCloud.signIn(USER);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                SyncAdapterType.newKey("com.android.contacts", "com.google"),
                SyncAdapterType.newKey("com.android.calendar", "com.google")});
        long ann = phone.add("Ann", "5550101");
        ContentValues google = new ContentValues();
        google.put(RawContacts.ACCOUNT_TYPE, "com.google");
        google.put(RawContacts.ACCOUNT_NAME, USER);
        app.getContentResolver().update(ContentUris.withAppendedId(RawContacts.CONTENT_URI, ann), google, null, null);

        Bundle result = run(app, 1);
        assertEquals(0, result.getInt("result"));
        assertEquals(1, result.getInt("countOfAdd"));
        assertEquals(Arrays.asList("Ann 5550101"), names(ContactApi.book(server, USER)));
    }

    @Test
    public void restoreBringsTheCloudsContactsIntoAnEmptyPhone() throws Exception {
        CloudServer server = TestCloud.signIn(USER);
        ContactApi.Book book = ContactApi.book(server, USER);
        numberPastTheIntRange(book);
        book.add("Ann", "5550101");
        book.photos.put(book.add("Bob", "5550102").sid, new byte[] {4, 5, 6});

        Bundle result = run(app, 2);
        assertEquals(0, result.getInt("result"));
        assertEquals(2, result.getInt("countOfAdd"));
        assertEquals(Arrays.asList("Ann", "Bob"), phone.names());
        assertEquals(Arrays.asList("5550101", "5550102"), phone.values(PhoneContacts.PHONE));
        assertArrayEquals(new byte[] {4, 5, 6}, phone.photo(phone.ids().get(1)));
    }

    @Test
    public void blackAndWhiteListsTravelWithTheContacts() throws Exception {
        CloudServer server = TestCloud.signIn(USER);
        phone.add("Ann", "5550101");
        SafeCenter lists = SafeCenter.install();
        lists.add("localblack", "Spam", "5550199");
        lists.add("whiteperson", "Mum", "5550100");

        assertEquals(0, run(app, 1).getInt("result"));
        JSONObject kept = ContactApi.book(server, USER).safe;
        assertEquals("5550199", kept.getJSONArray("black_list").getJSONObject(0).getString("phone"));
        assertEquals("Mum", kept.getJSONArray("white_list").getJSONObject(0).getString("name"));

        lists = SafeCenter.install();
        assertEquals(0, run(app, 2).getInt("result"));
        assertEquals(Arrays.asList("5550199"), lists.numbers("localblack"));
        assertEquals(Arrays.asList("5550100"), lists.numbers("whiteperson"));
    }

    /** The security app's black and white lists, as its two providers keep them. */
    public static class SafeCenter extends ContentProvider {
        private SQLiteDatabase db;

        static SafeCenter install() {
            SafeCenter lists = Robolectric.setupContentProvider(SafeCenter.class, "com.lenovo.safecenter.LocalBlackProvider");
            Robolectric.setupContentProvider(SafeCenter.class, "com.lenovo.safecenter.WhitePersonProvider").db = lists.db;
            return lists;
        }

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String list : new String[] {"localblack", "whiteperson"}) {
                db.execSQL("create table " + list + " (_id integer primary key, name text, phonenumber text,"
                        + " type integer default 0, isupload integer default 0, addtime integer default 0)");
            }
            return true;
        }

        void add(String list, String name, String number) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("phonenumber", number);
            db.insert(list, null, values);
        }

        List<String> numbers(String list) {
            List<String> numbers = new ArrayList<String>();
            Cursor c = db.query(list, new String[] {"phonenumber"}, null, null, null, null, "_id");
            while (c.moveToNext()) {
                numbers.add(c.getString(0));
            }
            c.close();
            return numbers;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(uri.getLastPathSegment(), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getLastPathSegment(), selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
