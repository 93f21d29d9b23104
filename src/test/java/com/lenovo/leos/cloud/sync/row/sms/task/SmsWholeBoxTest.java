package com.lenovo.leos.cloud.sync.row.sms.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.TestPhone;
import com.lenovo.leos.cloud.sync.row.TestTask;
import com.lenovo.leos.cloud.sync.row.common.auto.backup.AutoTaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.sms.manager.impl.NetSmsManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import stub.cloud.CloudServer;
import stub.cloud.SmsApi;

/** The whole SMS box to the cloud and back, as automatic and one-key backups start it (v1 tasks). */
@RunWith(RobolectricTestRunner.class)
public class SmsWholeBoxTest {

    private static final long DAY = 24L * 3600 * 1000;

    private Application app;
    private TestPhone phone;
    private CloudServer cloud;
    private long now;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        phone = TestPhone.install();
        cloud = TestCloud.signIn("ann@example.com");
        now = System.currentTimeMillis();
        phone.sms("+86 138-0000-0001", "see you at noon", 1, now - 40 * DAY);
        phone.sms("+86 138-0000-0001", "ok, noon it is", 2, now - 2 * DAY);
        phone.sms("10086", "your bill is ready", 1, now - DAY);
    }

    @Test
    public void backsUpTheWholeBox() throws Exception {
        TestTask listener = new TestTask();
        AutoTaskHoldersManager.init(1, 1);
        AutoTaskHoldersManager.start(app, listener);

        assertEquals(0, listener.finish().getInt("result"));
        assertEquals(3, listener.finish().getInt("countOfAdd"));
        assertEquals("[+86 138-0000-0001|ok, noon it is, +86 138-0000-0001|see you at noon, 10086|your bill is ready]",
                cloud().toString());
        assertTrue(SettingTools.readBoolean(app, "CHECK_SMS_BACKED", false));
    }

    @Test
    public void restoresTheWholeBoxAddingOnlyWhatThePhoneLacks() throws Exception {
        List<JSONObject> kept = cloud.state("ann@example.com", SmsApi.SMS, ArrayList::new);
        kept.add(new JSONObject().put("sid", 1).put("address", "+86 138-0000-0001").put("body", "see you at noon")
                .put("type", 1).put("date", now - 40 * DAY).put("locked", 1));
        kept.add(new JSONObject().put("sid", 2).put("address", "13900000002").put("body", "lunch?")
                .put("type", 1).put("date", now - 39 * DAY));
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        TestTask listener = new TestTask();
        NetSmsManagerImpl.getInstance().startRestore(app, listener);

        assertEquals(0, listener.finish().getInt("result"));
        assertEquals(1, listener.finish().getInt("countOfAdd"));
        assertEquals("10086|your bill is ready|0\n+86 138-0000-0001|ok, noon it is|0\n"
                + "13900000002|lunch?|0\n+86 138-0000-0001|see you at noon|1\n",
                phone.dump("sms", "address,body,locked", "date desc"));
    }

    private TreeSet<String> cloud() {
        TreeSet<String> found = new TreeSet<>();
        for (JSONObject sms : cloud.<List<JSONObject>>state("ann@example.com", SmsApi.SMS, ArrayList::new)) {
            found.add(sms.optString("address") + "|" + sms.optString("body"));
        }
        return found;
    }
}
