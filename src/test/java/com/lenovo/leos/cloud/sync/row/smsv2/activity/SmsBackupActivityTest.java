package com.lenovo.leos.cloud.sync.row.smsv2.activity;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.Phone;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.TestPhone;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.cloud.CloudServer;
import stub.cloud.SmsApi;

/** Backing SMS up from the backup screen's three tabs, as the user picks them. */
@RunWith(RobolectricTestRunner.class)
public class SmsBackupActivityTest {

    private static final long DAY = 24L * 3600 * 1000;

    private TestPhone phone;
    private CloudServer cloud;
    private long now;

    @Before
    public void setUp() throws Exception {
        TestApp.fresh();
        phone = TestPhone.install();
        cloud = TestCloud.signIn("ann@example.com");
        now = System.currentTimeMillis();
        phone.sms("+86 138-0000-0001", "see you at noon", 1, now - 3 * DAY);
        phone.sms("+86 138-0000-0001", "ok, noon it is", 2, now - 2 * DAY);
        phone.sms("10086", "your bill is ready", 1, now - DAY);
    }

    @Test
    public void backsUpTheChosenConversation() throws Exception {
        SmsBackupActivity screen = Robolectric.buildActivity(SmsBackupActivity.class).setup().get();
        ListView list = page(screen, 0).findViewById(R.id.smslist);
        Phone.until(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        row(list, "13800000001").performClick();
        page(screen, 0).findViewById(R.id.backupButton).performClick();

        assertEquals(0, finished().getInt("result"));
        assertEquals("[ok, noon it is, see you at noon]", cloudBodies().toString());
    }

    @Test
    public void backsUpTheMessagesChosenInTheTimeList() throws Exception {
        SmsBackupActivity screen = Robolectric.buildActivity(SmsBackupActivity.class).setup().get();
        ListView list = page(screen, 1).findViewById(R.id.smslist);
        Phone.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        list.getAdapter().getView(0, null, list).performClick();
        page(screen, 1).findViewById(R.id.backupButton).performClick();

        assertEquals(0, finished().getInt("result"));
        assertEquals("[your bill is ready]", cloudBodies().toString());
    }

    @Test
    public void selectAllLeavesOutTheMessageUntickedAfterwards() throws Exception {
        SmsBackupActivity screen = Robolectric.buildActivity(SmsBackupActivity.class).setup().get();
        View page = page(screen, 1);
        ListView list = page.findViewById(R.id.smslist);
        Phone.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        page.findViewById(R.id.cancelButton).performClick();
        list.getAdapter().getView(0, null, list).performClick();
        TextView backup = page.findViewById(R.id.backupButton);
        Phone.until(() -> backup.getText().toString().endsWith("(2)"));
        backup.performClick();

        assertEquals(0, finished().getInt("result"));
        assertEquals("[ok, noon it is, see you at noon]", cloudBodies().toString());
    }

    @Test
    public void backsUpAllMessagesFoundByKeyword() throws Exception {
        SmsBackupActivity screen = Robolectric.buildActivity(SmsBackupActivity.class).setup().get();
        View page = page(screen, 2);
        ListView list = page.findViewById(R.id.smslist);
        Phone.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
        ((EditText) page.findViewById(R.id.sms_search_edit_text)).setText("noon");
        page.findViewById(R.id.imgSearch).performClick();
        Phone.until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() >= 2);
        page.findViewById(R.id.cancelButton).performClick();
        page.findViewById(R.id.backupButton).performClick();

        assertEquals(0, finished().getInt("result"));
        assertEquals("[ok, noon it is, see you at noon]", cloudBodies().toString());
    }

    /** The finish of the task the screen started, once the holder has it. */
    static Bundle finished() {
        Phone.until(() -> TaskHoldersManager.getCurrent() != null
                && TaskHoldersManager.getCurrent().getCurrentStatus().taskStatus == 2);
        return TaskHoldersManager.getCurrent().getCurrentStatus().bundle;
    }

    private View page(SmsBackupActivity screen, int tab) {
        return screen.fragments.get(tab).getView();
    }

    /** The list's row for the conversation with address. */
    static View row(ListView list, String address) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (address.equals(((TextView) row.findViewById(R.id.nameText)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + address);
    }

    private TreeSet<String> cloudBodies() {
        TreeSet<String> bodies = new TreeSet<>();
        for (JSONObject sms : cloud.<List<JSONObject>>state("ann@example.com", SmsApi.SMS, ArrayList::new)) {
            bodies.add(sms.optString("body"));
        }
        return bodies;
    }
}
