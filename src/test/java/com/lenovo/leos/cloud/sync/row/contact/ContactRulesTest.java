package com.lenovo.leos.cloud.sync.row.contact;

import static com.lenovo.leos.cloud.sync.row.contact.ContactCloudTest.USER;
import static com.lenovo.leos.cloud.sync.row.contact.ContactCloudTest.names;
import static com.lenovo.leos.cloud.sync.row.contact.ContactCloudTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;

import com.lenovo.leos.cloud.sync.row.PhoneContacts;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.PrivateContactData;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.cloud.CloudServer;
import stub.cloud.ContactApi;

/** The comparison of the phone with the cloud (checksums, diff) and the mapping of the fields. */
@RunWith(RobolectricTestRunner.class)
public class ContactRulesTest {

    private Application app;
    private PhoneContacts phone;
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        phone = PhoneContacts.install();
        server = TestCloud.signIn(USER);
    }

    /** A starred contact in a group with a name of several parts and an email. */
    private long ann() {
        long ann = phone.add();
        phone.row(ann, PhoneContacts.NAME, null, "Ann", "Lee", "Dr");
        phone.row(ann, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ann@example.com", "2");
        phone.row(ann, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(phone.group("Friends")));
        phone.star(ann);
        return ann;
    }

    @Test
    public void aLaterBackupSendsOnlyTheContactsChangedOrDeleted() throws Exception {
        ann();
        long bob = phone.add("Bob", "5550102");
        long cleo = phone.add("Cleo", "5550103");
        Bundle first = run(app, 1);
        assertEquals(3, first.getInt("countOfAdd"));
        assertEquals(1, first.getInt("countOfGroupAdd"));

        Bundle same = run(app, 1);
        assertEquals(0, same.getInt("result"));
        assertEquals(0, same.getInt("countOfAdd") + same.getInt("countOfUpdate") + same.getInt("countOfDel"));

        phone.edit(bob, PhoneContacts.PHONE, "5550199");
        phone.delete(cleo);
        Bundle changed = run(app, 1);
        assertEquals(1, changed.getInt("countOfUpdate"));
        assertEquals(1, changed.getInt("countOfDel"));
        assertEquals(Arrays.asList("Dr Ann Lee ", "Bob 5550199"), names(ContactApi.book(server, USER)));
    }

    @Test
    public void restoreKeepsEqualContactsOnceAndDropsThoseDeletedInTheCloud() throws Exception {
        ContactApi.Book book = ContactApi.book(server, USER);
        book.add("Ann", "5550101");
        ContactApi.Card bob = book.add("Bob", "5550102");
        phone.add("Ann", "5550101");
        phone.add("Dave", "5550104");

        Bundle first = run(app, 2);
        assertEquals(1, first.getInt("countOfAdd"));
        assertEquals(Arrays.asList("Ann", "Dave", "Bob"), phone.names());

        bob.delete(book);
        Bundle second = run(app, 2);
        assertEquals(1, second.getInt("countOfDel"));
        assertEquals(Arrays.asList("Ann", "Dave"), phone.names());
    }

    @Test
    public void everyKindOfFieldComesBackAsItWas() throws Exception {
        ContactCloudTest.numberPastTheIntRange(ContactApi.book(server, USER));
        long ann = ann();
        phone.row(ann, PhoneContacts.PHONE, "5550101", "0", "Boat");
        phone.row(ann, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, null, "1", null, "1 Main St",
                null, null, "Springfield", null, null, "US");
        phone.row(ann, CommonDataKinds.Event.CONTENT_ITEM_TYPE, "2000-01-31", "3");
        phone.row(ann, CommonDataKinds.Im.CONTENT_ITEM_TYPE, "ann", null, null, null, "-1", "Matrix");
        phone.row(ann, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, "Annie", "1");
        phone.row(ann, CommonDataKinds.Note.CONTENT_ITEM_TYPE, "Likes tea");
        phone.row(ann, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Acme", "1", null, "CTO");
        phone.row(ann, CommonDataKinds.Website.CONTENT_ITEM_TYPE, "https://ann.example", "1");
        phone.row(ann, CommonDataKinds.Relation.CONTENT_ITEM_TYPE, "Bob", "6");
        phone.row(ann, CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, "sip:ann@example.com", "1");
        List<String> before = phone.rows();
        assertEquals(0, run(app, 1).getInt("result"));

        // the phone's contacts wiped, as when the contacts app's data is cleared
        phone = PhoneContacts.install();
        PrivateContactData.clearData(app);
        assertEquals(0, run(app, 2).getInt("result"));
        assertEquals(before, phone.rows());
    }

    @Test
    public void photosStayOnThePhoneWhenTheirSettingIsOff() throws Exception {
        SettingTools.saveBoolean(app, "AUTO_CONTACT_PHOTO", false);
        phone.addData(phone.add("Ann", "5550101"), PhoneContacts.PHOTO, new byte[] {1, 2, 3});
        assertEquals(0, run(app, 1).getInt("result"));
        ContactApi.Book book = ContactApi.book(server, USER);
        assertEquals(1, book.live().size());
        assertTrue(book.photos.isEmpty());
    }
}
