package com.lenovo.leos.cloud.sync.row.smsv2.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.row.Phone;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.TestPhone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import stub.cloud.CloudServer;
import stub.cloud.SmsApi;

/** Restoring SMS from the restore screen's three tabs, the app made the default SMS app. */
@RunWith(RobolectricTestRunner.class)
public class SmsRestoreActivityTest {

    private static final long DAY = 24L * 3600 * 1000;
    private static final String MESSAGES = "address,body,type";

    private Application app;
    private TestPhone phone;
    private long now;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        phone = TestPhone.install();
        CloudServer cloud = TestCloud.signIn("ann@example.com");
        now = System.currentTimeMillis();
        store(cloud, "ann@example.com", "+8613800000001", "see you at noon", 1, now - 3 * DAY);
        store(cloud, "ann@example.com", "+8613800000001", "ok, noon it is", 2, now - 2 * DAY);
        store(cloud, "ann@example.com", "10086", "your bill is ready", 1, now - DAY);
        phone.sms("+8613800000001", "see you at noon", 1, now - 3 * DAY);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
    }

    /** A message kept in the cloud for user, as a backup leaves it. */
    static void store(CloudServer cloud, String user, String address, String body, int type, long date)
            throws Exception {
        List<JSONObject> kept = cloud.state(user, SmsApi.SMS, ArrayList::new);
        kept.add(new JSONObject().put("sid", kept.size() + 1).put("address", address).put("body", body)
                .put("type", type).put("date", date).put("read", 1).put("locked", 0).put("status", -1));
    }

    @Test
    public void restoresTheChosenConversationOnceTheAppIsTheDefaultSmsApp() throws Exception {
        SmsRestoreActivity screen = Robolectric.buildActivity(SmsRestoreActivity.class).setup().get();
        View page = screen.fragments.get(0).getView();
        ListView list = page.findViewById(R.id.smslist);
        Phone.until(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        SmsBackupActivityTest.row(list, "13800000001").performClick();

        page.findViewById(R.id.backupButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Phone.agreeToSmsAppChange();
        page.findViewById(R.id.backupButton).performClick();

        assertEquals(0, SmsBackupActivityTest.finished().getInt("result"));
        assertEquals("+8613800000001|ok, noon it is|2\n+8613800000001|see you at noon|1\n",
                phone.dump("sms", MESSAGES, "date desc"));
        Intent handBack = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.messaging", handBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void restoresTheMessageChosenInTheCloudTimeList() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        SmsRestoreActivity screen = Robolectric.buildActivity(SmsRestoreActivity.class).setup().get();
        View page = screen.fragments.get(1).getView();
        ListView list = page.findViewById(R.id.smslist);
        Phone.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        list.getAdapter().getView(0, null, list).performClick();
        page.findViewById(R.id.backupButton).performClick();

        assertEquals(0, SmsBackupActivityTest.finished().getInt("result"));
        assertEquals("10086|your bill is ready|1\n+8613800000001|see you at noon|1\n",
                phone.dump("sms", MESSAGES, "date desc"));
    }

    @Test
    public void restoresAllCloudMessagesFoundByKeyword() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        SmsRestoreActivity screen = Robolectric.buildActivity(SmsRestoreActivity.class).setup().get();
        View page = screen.fragments.get(2).getView();
        ListView list = page.findViewById(R.id.smslist);
        Phone.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
        ((EditText) page.findViewById(R.id.sms_search_edit_text)).setText("bill");
        page.findViewById(R.id.imgSearch).performClick();
        // the one match: a page that was loading when the search began may show the old list first
        Phone.until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
        page.findViewById(R.id.cancelButton).performClick();
        page.findViewById(R.id.backupButton).performClick();

        assertEquals(0, SmsBackupActivityTest.finished().getInt("result"));
        assertEquals("10086|your bill is ready|1\n+8613800000001|see you at noon|1\n",
                phone.dump("sms", MESSAGES, "date desc"));
    }
}
