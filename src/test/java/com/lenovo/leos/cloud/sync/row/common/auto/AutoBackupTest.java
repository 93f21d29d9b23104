package com.lenovo.leos.cloud.sync.row.common.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lenovo.leos.cloud.sync.row.Phone;
import com.lenovo.leos.cloud.sync.row.PhoneContacts;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.TestDevice;
import com.lenovo.leos.cloud.sync.row.TestPhone;
import com.lenovo.leos.cloud.sync.row.common.activity.NotifyAcitvity;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.cloud.CloudServer;
import stub.cloud.ContactApi;
import stub.cloud.SmsApi;

/** The automatic backups: when they start, what lands in the cloud and what they tell the user. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {

    private static final long HOUR = 60 * 60 * 1000L;
    private static final String USER = "ann@example.com";

    private Application app;
    private TestPhone phone;
    private PhoneContacts contacts;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TestDevice.idleOnWifi();
        phone = TestPhone.install();
        contacts = PhoneContacts.install();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A finished contact task saves its state in the background: done before the next test. */
    @After
    public void tearDown() throws Exception {
        TestDevice.awaitBackgroundWork();
    }

    @Test
    public void theSmartSyncBacksUpContactsThenMessagesThenTheCallLog() throws Exception {
        CloudServer cloud = TestCloud.signIn(USER);
        ContactApi.Book book = ContactApi.book(cloud, USER);
        book.add("Zoe", "5550199");
        contacts(10);
        phone.sms("10086", "your bill is ready", 1, System.currentTimeMillis() - HOUR);
        phone.call("10086", 2, System.currentTimeMillis() - HOUR, 12);
        for (String setting : new String[] {"EASY_SYNC_SETTING", "CONTACT_IS", "SMS_IS", "CALLLOG_IS"}) {
            SettingTools.saveBoolean(app, setting + "_AUTO_SYNC", true);
        }

        // one module a pass: the contacts first, the cloud's contacts coming down after them
        networkChanged();
        // the background count can drop to 0 between the backup and the restore chained to it
        Phone.until(() -> book.live().size() == 11 && contacts.ids().size() == 11);
        assertEquals(0, records(cloud, SmsApi.SMS).size());

        networkChanged();
        assertEquals(1, records(cloud, SmsApi.SMS).size());
        assertEquals(0, records(cloud, SmsApi.CALLS).size());
        Notification sms = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.tip_auto_backup_sms_success), shadowOf(sms).getContentTitle());
        assertEquals("1 added Cloud message", shadowOf(sms).getContentText());

        networkChanged();
        assertEquals(1, records(cloud, SmsApi.CALLS).size());
        assertEquals("1 added Cloud call log entry",
                shadowOf(shadowOf(notifications).getNotification(2)).getContentText());
    }

    @Test
    public void theSmartContactBackupWaitsForTenContactsSettingsWifiAndItsInterval() throws Exception {
        ContactApi.Book book = ContactApi.book(TestCloud.signIn(USER), USER);
        for (String setting : new String[] {"EASY_SYNC_SETTING", "CONTACT_IS"}) {
            SettingTools.saveBoolean(app, setting + "_AUTO_SYNC", true);
        }
        contacts(9);
        networkChanged();
        assertEquals(0, book.live().size());

        contacts(3);
        SettingTools.saveBoolean(app, "EASY_SYNC_SETTING_AUTO_SYNC", false);
        networkChanged();
        assertEquals(0, book.live().size());

        SettingTools.saveBoolean(app, "EASY_SYNC_SETTING_AUTO_SYNC", true);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        networkChanged();
        assertEquals(0, book.live().size());

        // the terminal config's interval for contacts: a day
        TestDevice.idleOnWifi();
        SettingTools.saveLong(app, "LAST_CONTACT_AUTO_BACKUP_TIME", System.currentTimeMillis() - 23 * HOUR);
        networkChanged();
        assertEquals(0, book.live().size());

        SettingTools.saveLong(app, "LAST_CONTACT_AUTO_BACKUP_TIME", System.currentTimeMillis() - 25 * HOUR);
        networkChanged();
        assertEquals(12, book.live().size());
    }

    @Test
    public void theCycleBackupBacksUpContactsAndMessagesWhenDue() throws Exception {
        CloudServer cloud = dueCycleBackups();
        cycleAlarm();
        Phone.until(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        assertEquals("Contacts were backed up automatically. Changes in the cloud: added 2", shadowOf(shadowOf(
                notifications).getNotification(AutoBackupReceiver2.CONTACT_NOTIFICATION_ID)).getContentText());
        assertEquals(app.getString(R.string.sms_backup_title), shadowOf(shadowOf(notifications)
                .getNotification(AutoBackupReceiver2.SMS_NOTIFICATION_ID)).getContentText());
        assertEquals(2, ContactApi.book(cloud, USER).live().size());
        assertEquals(1, records(cloud, SmsApi.SMS).size());
    }

    @Test
    public void theCycleBackupTellsASignedOutUserWhenItIsDue() throws Exception {
        TestCloud.start();
        contacts(3);
        SettingTools.saveInt(app, "CONTACT_AUTO_BACKUP_CYCLE_NEW", 24);
        SettingTools.saveLong(app, "AUTO_BACKUP_CONTACT_LAST_TIMER", System.currentTimeMillis() - 23 * HOUR);
        cycleAlarm();
        Phone.until(() -> SettingTools.readLong(app, "BACKUP_CONTACT_NOTIFICATION_LAST_TIMER", 0) != 0);
        assertNull(shadowOf(notifications).getNotification(AutoBackupReceiver2.CONTACT_NOTIFICATION_ID));

        SettingTools.saveLong(app, "AUTO_BACKUP_CONTACT_LAST_TIMER", System.currentTimeMillis() - 25 * HOUR);
        cycleAlarm();
        Phone.until(() -> shadowOf(notifications)
                .getNotification(AutoBackupReceiver2.CONTACT_NOTIFICATION_ID) != null);
        assertEquals(app.getString(R.string.contact_notify_autobackup_failed_login), shadowOf(shadowOf(notifications)
                .getNotification(AutoBackupReceiver2.CONTACT_NOTIFICATION_ID)).getContentText());
        // the next alarm tries again
        assertEquals(-1L, SettingTools.readLong(app, "AUTO_BACKUP_CONTACT_LAST_TIMER", 0));
    }

    @Test
    public void withNoBackupDueTheCycleRemindsOfWhatTheCloudLacksAfterTwoWeeks() throws Exception {
        ContactApi.book(TestCloud.signIn(USER), USER).add("Zoe", "5550199");
        contacts(2);
        SettingTools.saveBoolean(app, "show_firstNotify", false);
        SettingTools.saveLong(app, "BACKUP_CONTACT_NOTIFICATION_LAST_TIMER", System.currentTimeMillis() - 15 * 24 * HOUR);
        cycleAlarm();
        Phone.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent reminder = shadowOf(app).getNextStartedActivity();
        assertEquals(NotifyAcitvity.class.getName(), reminder.getComponent().getClassName());
        assertEquals("Your contacts changed since the last backup: 2 added, back them up now.",
                reminder.getStringExtra("notify_Text"));
    }

    @Test
    public void theOlderCycleBackupBacksUpContactsAndMessagesWhenDue() throws Exception {
        CloudServer cloud = dueCycleBackups();
        TestDevice.broadcast(new Intent(app, AutoBackupReceiver.class));
        Phone.until(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        Notification contact = shadowOf(notifications).getNotification(AutoBackupManager.CONTACT_NOTIFICATION_ID);
        assertEquals(app.getString(R.string.tip_auto_backup_contact_success), shadowOf(contact).getContentTitle());
        assertEquals("2 added ", shadowOf(contact).getContentText());
        assertEquals("1 added", shadowOf(shadowOf(notifications)
                .getNotification(AutoBackupManager.SMS_NOTIFICATION_ID)).getContentText());
        assertEquals(2, ContactApi.book(cloud, USER).live().size());
        assertEquals(1, records(cloud, SmsApi.SMS).size());
    }

    @Test
    public void theOlderCycleBackupRetriesAFailedBackupFiveTimesThenTellsTheUser() throws Exception {
        CloudServer cloud = TestCloud.signIn(USER);
        contacts(3);
        SettingTools.saveInt(app, "CONTACT_AUTO_BACKUP_CYCLE_NEW", 24);
        // the cloud holds contacts, but its contact service answers what the app cannot read
        ContactApi.book(cloud, USER).add("Zoe", "5550199");
        cloud.route("pimapi/v4/checksum.action", true, call -> call.reply(200, new byte[] {'?'}, "text/plain"));
        try {
            for (int retry = 1; retry <= 5; retry++) {
                TestDevice.broadcast(new Intent(app, AutoBackupReceiver.class));
                Phone.until(() -> SettingTools.readLong(app, "AUTO_BACKUP_CONTACT_LAST_TIMER", -1) == 0);
            }
            assertNull(shadowOf(notifications).getNotification(AutoBackupManager.CONTACT_NOTIFICATION_ID));

            TestDevice.broadcast(new Intent(app, AutoBackupReceiver.class));
            Phone.until(() -> shadowOf(notifications)
                    .getNotification(AutoBackupManager.CONTACT_NOTIFICATION_ID) != null);
            assertEquals(app.getString(R.string.tip_auto_backup_contact_fail), shadowOf(shadowOf(notifications)
                    .getNotification(AutoBackupManager.CONTACT_NOTIFICATION_ID)).getContentTitle());
        } finally {
            ContactApi.register(cloud);
        }
    }

    /** Two contacts and a message never backed up, both cycles a day, the user signed in. */
    private CloudServer dueCycleBackups() throws Exception {
        CloudServer cloud = TestCloud.signIn(USER);
        contacts(2);
        phone.sms("10086", "your bill is ready", 1, System.currentTimeMillis() - HOUR);
        SettingTools.saveInt(app, "CONTACT_AUTO_BACKUP_CYCLE_NEW", 24);
        SettingTools.saveInt(app, "AUTO_MSG_BACKUP_PERIOD", 24);
        return cloud;
    }

    /** count more contacts on the phone, each with a name and a number. */
    private void contacts(int count) {
        for (int i = 0; i < count; i++) {
            contacts.add("Friend " + contacts.ids().size(), "55501" + (10 + contacts.ids().size()));
        }
    }

    private static List<JSONObject> records(CloudServer cloud, String module) {
        return cloud.state(USER, module, ArrayList::new);
    }

    private void networkChanged() throws Exception {
        TestApp.forget(FirstNotifyBroadcastReceiver.class, "lastReceiveTime");
        TestDevice.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestDevice.awaitBackgroundWork();
    }

    /** The receiver's own broadcast, an hour after the last one. */
    private void cycleAlarm() throws Exception {
        TestApp.forget(AutoBackupReceiver2.class, "lastReceiveTime");
        TestDevice.broadcast(new Intent(app, AutoBackupReceiver2.class));
    }
}
