package com.lenovo.leos.cloud.sync.row.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.Phone;
import com.lenovo.leos.cloud.sync.row.PhoneContacts;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.TestPhone;
import com.lenovo.leos.cloud.sync.row.TestTask;
import com.lenovo.leos.cloud.sync.row.common.view.LeProgressDialog;
import com.lenovo.leos.cloud.sync.row.common.view.ResultDialog;
import com.lenovo.leos.cloud.sync.row.smsv2.activity.SmsBackupActivity;
import com.lenovo.leos.cloud.sync.row.smsv2.activity.SmsOperateActivity;
import com.lenovo.leos.cloud.sync.row.smsv2.activity.SmsRestoreActivity;
import com.lenovo.lsf.lenovoid.ui.PsLoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.cloud.CloudServer;
import stub.cloud.ContactApi;
import stub.cloud.SmsApi;

/** The main screen's pages: their counts and their buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {

    private static final String USER = "ann@example.com";

    private Application app;
    private TestPhone phone;
    private PhoneContacts contacts;

    @Before
    public void setUp() {
        app = TestApp.fresh();
        phone = TestPhone.install();
        contacts = PhoneContacts.install();
        long now = System.currentTimeMillis();
        phone.sms("10086", "your bill is ready", 1, now);
        phone.call("10086", 2, now, 12);
        phone.call("5550101", 1, now, 65);
        contacts.add("Ann", "5550101");
        contacts.add("Bob", "5550102");
    }

    @Test
    public void eachPageShowsThePhoneAndCloudCountsAndTheContactChangesSinceTheLastBackup() throws Exception {
        CloudServer cloud = TestCloud.signIn(USER);
        backUpContacts();
        contacts.add("Cleo", "5550103");
        ContactApi.book(cloud, USER).add("Dave", "5550104");
        List<JSONObject> messages = cloud.state(USER, SmsApi.SMS, ArrayList::new);
        messages.add(new JSONObject().put("sid", 1).put("address", "10086").put("body", "hi").put("date", 1));
        messages.add(new JSONObject().put("sid", 2).put("address", "10010").put("body", "yo").put("date", 2));
        cloud.state(USER, SmsApi.CALLS, ArrayList::new).add(new JSONObject().put("number", "10086").put("date", 1));

        MainActivity2 main = Phone.open(MainActivity2.class);
        View page = page(main, R.id.navigationContact, R.string.backup_contact);
        Phone.until(() -> "1".equals(text(page, R.id.number_cloud_change)));
        assertEquals("3 3 1 1", text(page, R.id.number_local) + " " + text(page, R.id.number_cloud) + " "
                + text(page, R.id.number_local_change) + " " + text(page, R.id.number_cloud_change));
        View sms = page(main, R.id.navigationSms, R.string.backup_sms);
        assertEquals("1 2", text(sms, R.id.number_local) + " " + text(sms, R.id.number_cloud));
        View calls = page(main, R.id.navigationCalllog, R.string.backup_calllog);
        assertEquals("2 1", text(calls, R.id.number_local) + " " + text(calls, R.id.number_cloud));
    }

    @Test
    public void theContactPageBacksUpAfterTheLoginScreen() throws Exception {
        CloudServer cloud = TestCloud.start();
        MainActivity2 main = Phone.open(MainActivity2.class);
        int before = ShadowDialog.getShownDialogs().size();
        click(page(main, R.id.navigationContact, R.string.backup_contact), R.id.backup_button);
        signIn(USER);

        assertEquals("Backup complete: 2 added cloud contacts", report(result(before)));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof LeProgressDialog));
        assertEquals(2, ContactApi.book(cloud, USER).live().size());
    }

    @Test
    public void theCallLogPageBacksUpAndRestores() throws Exception {
        CloudServer cloud = TestCloud.signIn(USER);
        MainActivity2 main = Phone.open(MainActivity2.class);
        View page = page(main, R.id.navigationCalllog, R.string.backup_calllog);
        int before = ShadowDialog.getShownDialogs().size();
        click(page, R.id.backup_button);
        assertEquals("Backup complete: 2 added", report(result(before)));
        assertEquals(2, cloud.<List<JSONObject>>state(USER, SmsApi.CALLS, ArrayList::new).size());

        app.getContentResolver().delete(Uri.parse("content://call_log/calls"), null, null);
        Phone.wait(3);  // taps are taken again after two seconds
        before = ShadowDialog.getShownDialogs().size();
        click(page, R.id.restore_button);
        assertEquals("Restore complete: 2 added", report(result(before)));
        assertEquals("10086\n5550101\n", phone.dump("calls", "number", "number"));
    }

    @Test
    public void theSmsPageOpensItsScreensAfterTheLoginScreen() throws Exception {
        TestCloud.start();
        MainActivity2 main = Phone.open(MainActivity2.class);
        View page = page(main, R.id.navigationSms, R.string.backup_sms);
        click(page, R.id.backup_button);
        signIn(USER);
        Phone.openStarted(SmsBackupActivity.class);
        Phone.wait(3);  // taps are taken again after two seconds
        click(page, R.id.restore_button);
        Phone.openStarted(SmsRestoreActivity.class);
        Phone.wait(3);  // taps are taken again after two seconds
        click(page, R.id.manage_button);
        Phone.openStarted(SmsOperateActivity.class);
    }

    /** Signs user in on the sign-in stand-in's login screen, which the app has opened. */
    private static void signIn(String user) {
        PsLoginActivity login = Phone.openStarted(PsLoginActivity.class);
        ViewGroup form = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(user);
        form.getChildAt(1).performClick();
    }

    /** Taps a button of the page; the page's handler takes the tap on the main thread. */
    private static void click(View page, int button) {
        page.findViewById(button).performClick();
        Phone.wait(0);
    }

    /** The first result dialog shown after the first before ones, once the task has ended. */
    private static Dialog result(int before) {
        Phone.until(() -> ShadowDialog.getShownDialogs().size() > before
                && ShadowDialog.getLatestDialog() instanceof ResultDialog);
        return ShadowDialog.getLatestDialog();
    }

    /** The result dialog's "title: message". */
    private static String report(Dialog dialog) {
        List<String> texts = Phone.texts(dialog.getWindow().getDecorView());
        return texts.get(0) + ": " + texts.get(1).trim();
    }

    /** Goes to the page of the navigation button; the page whose backup button reads backupTitle. */
    private static View page(MainActivity2 main, int navigation, int backupTitle) {
        Phone.click(main, navigation);
        return Phone.find((ViewPager) main.findViewById(R.id.viewPager), main.getString(backupTitle));
    }

    private static String text(View page, int id) {
        TextView view = (TextView) page.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Runs a contact backup to its end, saving included, as the contact page starts it. */
    private void backUpContacts() {
        TestTask.run(app, 1, 0);
    }
}
