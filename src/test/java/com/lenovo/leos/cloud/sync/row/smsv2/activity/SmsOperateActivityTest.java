package com.lenovo.leos.cloud.sync.row.smsv2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.row.Phone;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.TestPhone;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;
import stub.cloud.SmsApi;

/** Deleting SMS kept in the cloud from the manage screen. */
@RunWith(RobolectricTestRunner.class)
public class SmsOperateActivityTest {

    private static final long DAY = 24L * 3600 * 1000;

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        TestApp.fresh();
        TestPhone.install();
        cloud = TestCloud.signIn("ann@example.com");
        long now = System.currentTimeMillis();
        SmsRestoreActivityTest.store(cloud, "ann@example.com", "+8613800000001", "see you at noon", 1, now - 3 * DAY);
        SmsRestoreActivityTest.store(cloud, "ann@example.com", "138 0000 0001", "ok, noon it is", 2, now - 2 * DAY);
        SmsRestoreActivityTest.store(cloud, "ann@example.com", "10086", "your bill is ready", 1, now - DAY);
    }

    @Test
    public void deletesTheChosenConversationFromTheCloud() throws Exception {
        SmsOperateActivity screen = Robolectric.buildActivity(SmsOperateActivity.class).setup().get();
        View page = screen.fragments.get(0).getView();
        ListView list = page.findViewById(R.id.smslist);
        Phone.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.getAdapter().getView(1, null, list).performClick();
        page.findViewById(R.id.backupButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();

        Phone.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("[your bill is ready]", cloudBodies().toString());
        String deleted = screen.getString(R.string.document_delete_success, 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(deleted));
    }

    private TreeSet<String> cloudBodies() {
        TreeSet<String> bodies = new TreeSet<>();
        for (JSONObject sms : cloud.<List<JSONObject>>state("ann@example.com", SmsApi.SMS, ArrayList::new)) {
            bodies.add(sms.optString("body"));
        }
        return bodies;
    }
}
