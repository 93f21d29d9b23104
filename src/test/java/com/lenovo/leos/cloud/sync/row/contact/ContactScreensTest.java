package com.lenovo.leos.cloud.sync.row.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.row.Phone;
import com.lenovo.leos.cloud.sync.row.PhoneContacts;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.combine.activitys.CombineActivity;
import com.lenovo.leos.cloud.sync.row.combine.activitys.CombineContactMainActivity;
import com.lenovo.leos.cloud.sync.row.common.activity.MainActivity2;
import com.lenovo.leos.cloud.sync.row.common.view.SingleTaskSuccessDialog;
import com.lenovo.leos.cloud.sync.row.contact.activity.ContactBackupFailedActivity;
import com.lenovo.leos.cloud.sync.row.contact.activity.ContactPreviewActivity;
import com.lenovo.leos.cloud.sync.row.contact.activity.ContactRevertActivity;
import com.lenovo.leos.cloud.sync.row.contact.icc.activity.IccContactActivity;
import com.lenovo.leos.cloud.sync.row.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.PrepareOperationContact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.cloud.CloudServer;
import stub.cloud.ContactApi;

/** The contact screens: preview, recycle bin, failed backup. */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

    private Application app;
    private PhoneContacts phone;

    @Before
    public void setUp() {
        app = TestApp.fresh();
        phone = PhoneContacts.install();
    }

    /** The preview's rows as "kind name", sorted. */
    private List<String> preview(String flag) {
        Intent intent = new Intent(app, ContactPreviewActivity.class).putExtra(ContactPreviewActivity.FLAG, flag);
        ContactPreviewActivity screen = Robolectric.buildActivity(ContactPreviewActivity.class, intent).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.previewlist);
        Phone.until(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        String kind = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof String) {
                kind = (String) item;
            } else {
                rows.add(kind + " " + ((PrepareOperationContact) item).display_name);
            }
        }
        Collections.sort(rows);
        screen.findViewById(R.id.tip_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(flag, shadowOf(screen).getResultIntent().getStringExtra("result"));
        return rows;
    }

    @Test
    public void previewListsTheChangesOnThePhoneAndInTheCloud() throws Exception {
        CloudServer server = TestCloud.signIn(ContactCloudTest.USER);
        phone.add("Ann", "5550101");
        long bob = phone.add("Bob", "5550102");
        long cleo = phone.add("Cleo", "5550103");
        assertEquals(0, ContactCloudTest.run(app, 1).getInt("result"));
        ContactApi.Book book = ContactApi.book(server, ContactCloudTest.USER);
        book.add("Carl", "5550104");
        book.live().get(0).delete(book);
        phone.add("Dave", "5550105");
        phone.addData(bob, PhoneContacts.PHONE, "5550106");
        phone.delete(cleo);

        assertEquals(Arrays.asList("ptadd Carl", "ptdelete Ann"), preview("cloud"));
        assertEquals(Arrays.asList("ptadd Dave", "ptdelete Cleo", "ptmodif Bob"), preview("local"));
    }

    @Test
    public void recycleBinRestoresAContactDeletedInTheCloud() throws Exception {
        CloudServer server = TestCloud.signIn(ContactCloudTest.USER);
        ContactApi.Book book = ContactApi.book(server, ContactCloudTest.USER);
        ContactCloudTest.numberPastTheIntRange(book);
        ContactApi.Card ann = book.add("Ann", "5550101");
        book.add("Bob", "5550102");
        ann.delete(book);

        ContactRevertActivity screen = Robolectric.buildActivity(ContactRevertActivity.class).setup().get();
        // the pager shows the list once the sign-in check, on its own thread, has answered
        Phone.until(() -> {
            ListView list = (ListView) screen.findViewById(R.id.contact_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
        // a search, then the search box emptied twice: the list shows every deleted contact again
        ListAdapter shown = ((ListView) screen.findViewById(R.id.contact_list)).getAdapter();
        EditText search = (EditText) screen.findViewById(R.id.recycle_bin_search_edit_text);
        search.setText("Zed");
        assertEquals(0, shown.getCount());
        search.setText("");
        search.setText("");
        assertEquals(1, shown.getCount());
        screen.findViewById(R.id.cancelButton).performClick();
        screen.findViewById(R.id.backupButton).performClick();
        Phone.until(() -> screen.findViewById(R.id.app_blank_tab).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Ann"), phone.names());
        assertEquals(2, book.live().size());
    }

    /** The first result dialog shown after the first before ones. */
    private static SingleTaskSuccessDialog resultDialog(int before) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown.subList(before, shown.size())) {
            if (dialog instanceof SingleTaskSuccessDialog) {
                return (SingleTaskSuccessDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void theContactsWhoseBackupFailedCanBeLookedAt() throws Exception {
        TestCloud.signIn(ContactCloudTest.USER);
        long ann = phone.add("Ann", "5550101");
        phone.addData(ann, "vnd.android.cursor.item/note", "x".repeat(ContactApi.MAX_VALUE_LENGTH + 1));
        phone.add("Bob", "5550102");

        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        int before = ShadowDialog.getShownDialogs().size();
        main.findViewById(R.id.backup_button).performClick();
        Phone.until(() -> resultDialog(before) != null);
        View failures = resultDialog(before).getButtonById(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(failures.isShown());
        failures.performClick();
        Intent failed;
        do {
            failed = shadowOf(main).getNextStartedActivity();
        } while (!ContactBackupFailedActivity.class.getName().equals(failed.getComponent().getClassName()));
        Activity screen = Robolectric.buildActivity(ContactBackupFailedActivity.class, failed).setup().get();
        ListAdapter list = ((ListView) screen.findViewById(R.id.previewlist)).getAdapter();
        assertEquals(1, list.getCount());
        assertEquals("Ann", ((IccContact) list.getItem(0)).getName());
        assertEquals("5550101", ((IccContact) list.getItem(0)).getNumber());
    }

    @Test
    public void simContactsAreImportedIntoThePhone() throws Exception {
        phone.add("Ann", "5550101");
        Robolectric.setupContentProvider(SimCard.class, "icc");

        IccContactActivity screen = Robolectric.buildActivity(IccContactActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.previewlist);
        Phone.until(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        screen.findViewById(R.id.backupButton).performClick();
        Phone.until(() -> phone.values(PhoneContacts.PHONE).size() == 2);
        assertEquals(Arrays.asList("Ann", "Bob"), phone.names());
        assertEquals(Arrays.asList("5550101", "5550102"), phone.values(PhoneContacts.PHONE));
    }

    @Test
    public void batchCombineJoinsDuplicateContacts() throws Exception {
        phone.add("Ann", "5550101");
        phone.add("Ann", "5550101", "5550109");
        phone.add("Bob", "5550102");
        phone.add("Bob", "5550102");

        CombineContactMainActivity screen = Robolectric.buildActivity(CombineContactMainActivity.class).setup().get();
        final View batch = screen.findViewById(R.id.operation_layout);
        Phone.until(() -> batch.getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.backupButton).performClick();
        Phone.until(() -> phone.names().size() == 2 && phone.values(PhoneContacts.PHONE).size() == 3);
        assertEquals(Arrays.asList("Ann", "Bob"), phone.names());
        List<String> numbers = phone.values(PhoneContacts.PHONE);
        Collections.sort(numbers);
        assertEquals(Arrays.asList("5550101", "5550102", "5550109"), numbers);
    }

    @Test
    public void oneGroupIsMergedByHandWithTheFirstNameAndEveryNumber() throws Exception {
        phone.add("Ines", "5550301");
        phone.add("Ines", "5550302");
        phone.add("Kai Lund", "5550401");
        phone.add("Kay Lund", "5550401");

        CombineContactMainActivity screen = Robolectric.buildActivity(CombineContactMainActivity.class).setup().get();
        ListView groups = (ListView) screen.findViewById(R.id.lv_group);
        for (String name : new String[] {"Ines", "Kai Lund"}) {
            Phone.until(() -> Phone.texts(groups).contains(name));
            Phone.find(groups, name).findViewById(R.id.combine_button).performClick();
            // the user taps Merge on the screen that opens, at once, and waits for the merge
            CombineActivity combine = Phone.openStarted(CombineActivity.class);
            Phone.click(combine, R.id.backupButton);
            Phone.until(combine::isFinishing);
        }
        Phone.until(() -> phone.names().size() == 2);
        assertEquals(Arrays.asList("Ines", "Kai Lund"), phone.names());
        List<String> numbers = phone.values(PhoneContacts.PHONE);
        Collections.sort(numbers);
        assertEquals(Arrays.asList("5550301", "5550302", "5550401"), numbers);
    }

    /** The SIM's phone book as the telephony provider gives it ("content://icc/adn"). */
    public static class SimCard extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor adn = new MatrixCursor(new String[] {"name", "number", "emails", "anrs", "_id"});
            if ("adn".equals(uri.getLastPathSegment())) {
                adn.addRow(new Object[] {"Ann", "5550101", null, null, 1});
                adn.addRow(new Object[] {"Bob", "5550102", null, null, 2});
            }
            return adn;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
