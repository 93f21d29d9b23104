package com.lenovo.leos.cloud.sync.row.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.row.Phone;
import com.lenovo.leos.cloud.sync.row.PhoneContacts;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.TestPhone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import stub.cloud.CloudServer;
import stub.cloud.ContactApi;
import stub.cloud.SmsApi;

/** One-key cloud backup and restore of contacts, messages and calls (box item 0, other apps). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class OnekeyCloudTest {

    private static final String USER = "ann@example.com";

    private Application app;
    private TestPhone phone;
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        phone = TestPhone.install();
        PhoneContacts.install().add("Ann", "5550101");
        long now = System.currentTimeMillis();
        phone.sms("10086", "your bill is ready", 1, now);
        phone.call("10086", 2, now, 12);
        phone.call("5550101", 1, now, 65);
        cloud = TestCloud.signIn(USER);
    }

    @Test
    public void boxItemZeroBacksUpThenRestoresAll() throws Exception {
        Phone.tapBoxItem(0);
        AllInOneActivity allInOne = Phone.openStarted(AllInOneActivity.class);

        Phone.click(allInOne, R.id.backup_button);
        assertEquals("[Contacts, (1), Messages, (1), Call log, (2), Backup report]",
                run(Phone.openStarted(CloudSelectionActivity.class)).subList(0, 7).toString());
        ok();
        assertEquals(1, ContactApi.book(cloud, USER).live().size());
        assertEquals(1, cloud.<List<JSONObject>>state(USER, SmsApi.SMS, ArrayList::new).size());
        assertEquals(2, cloud.<List<JSONObject>>state(USER, SmsApi.CALLS, ArrayList::new).size());

        phone = TestPhone.install();
        PhoneContacts contacts = PhoneContacts.install();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        Phone.wait(3);  // taps are taken again after two seconds
        Phone.click(allInOne, R.id.restore_button);
        CloudSelectionActivity selection = Phone.openStarted(CloudSelectionActivity.class);
        Phone.until(() -> selection.getList().getAdapter() != null);
        Phone.click(selection, R.id.backupButton);
        // messages go back only while the app is the default SMS app: it asks for the role first
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Phone.agreeToSmsAppChange();
        run(selection);
        assertEquals(Arrays.asList("Ann"), contacts.names());
        assertEquals("10086|your bill is ready\n", phone.dump("sms", "address,body", "date"));
        assertEquals("10086\n5550101\n", phone.dump("calls", "number", "number"));
        ok();  // the role goes back before the report closes
        Phone.agreeToSmsAppChange();
        ok();
        Phone.until(selection::isFinishing);
    }

    @Test
    public void anotherAppStartsABackupOrARestoreAndGetsTheResult() throws Exception {
        Phone.open(AllInOneActivity.class, Phone.fromAnotherApp("CLOUD_RESTORE", AllInOneActivity.class));
        assertEquals(false, selectionStarted().getBooleanExtra("backup", true));
        Phone.wait(3);
        Phone.open(AllInOneActivity.class, Phone.fromAnotherApp("CLOUD_BACKUP", AllInOneActivity.class));
        Intent started = selectionStarted();
        assertEquals(true, started.getBooleanExtra("backup", false));
        // the selection screen answers the app that asked AllInOneActivity
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, started.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        CloudSelectionActivity selection = Phone.open(CloudSelectionOutsideActivity.class,
                Phone.fromAnotherApp("CLOUD_ONEKEY_BACKUP", CloudSelectionOutsideActivity.class));
        run(selection);
        ok();
        Phone.until(selection::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        Intent result = shadowOf(selection).getResultIntent();
        assertEquals("0 0 0", result.getIntExtra("contact", -1) + " " + result.getIntExtra("sms", -1) + " "
                + result.getIntExtra("calllog", -1));
    }

    /** The one-key selection screen that the app has asked for. */
    private static Intent selectionStarted() {
        Phone.until(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null);
        Intent started = Phone.started();
        assertEquals(CloudSelectionActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Taps OK on the one-key dialog. */
    private static void ok() {
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
    }

    /** Starts the one-key task once the counts are in; the counts and the report (left open). */
    private static List<String> run(CloudSelectionActivity selection) {
        ListView list = selection.getList();
        Phone.until(() -> list.getAdapter() != null);
        List<String> counts = Phone.texts(list);
        Phone.click(selection, R.id.backupButton);
        Dialog progress = ShadowDialog.getLatestDialog();
        View report = progress.getWindow().getDecorView();
        Phone.until(() -> report.findViewById(R.id.handle_title).getVisibility() == View.GONE);
        counts.addAll(Phone.texts(report));
        return counts;
    }
}
