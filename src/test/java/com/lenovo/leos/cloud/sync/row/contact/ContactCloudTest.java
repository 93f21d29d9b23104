package com.lenovo.leos.cloud.sync.row.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.PhoneContacts;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    static Bundle run(Application app, int operation) throws InterruptedException {
        final Bundle[] finish = new Bundle[1];
        TaskHoldersManager.init(operation, 0);
        TaskHoldersManager.start(app, new ProgressListener() {
            @Override
            public void onProgress(int status, int[] progressFactor, Bundle data) {
            }

            @Override
            public void onFinish(Bundle data) {
                finish[0] = data;
            }

            @Override
            public void onTransferProgress(int status, int[] progressFactor, Bundle data) {
            }
        });
        long end = System.currentTimeMillis() + 30000;
        while (finish[0] == null || ApplicationUtil.getBackgroundTaskCount() > 0) {
            assertTrue("task ended", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return finish[0];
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
    public void restoreBringsTheCloudsContactsIntoAnEmptyPhone() throws Exception {
        CloudServer server = TestCloud.signIn(USER);
        ContactApi.Book book = ContactApi.book(server, USER);
        book.add("Ann", "5550101");
        book.photos.put(book.add("Bob", "5550102").sid, new byte[] {4, 5, 6});

        Bundle result = run(app, 2);
        assertEquals(0, result.getInt("result"));
        assertEquals(2, result.getInt("countOfAdd"));
        assertEquals(Arrays.asList("Ann", "Bob"), phone.names());
        assertEquals(Arrays.asList("5550101", "5550102"), phone.values(PhoneContacts.PHONE));
        assertArrayEquals(new byte[] {4, 5, 6}, phone.photo(phone.ids().get(1)));
    }
}
