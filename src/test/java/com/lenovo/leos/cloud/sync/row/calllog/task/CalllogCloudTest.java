package com.lenovo.leos.cloud.sync.row.calllog.task;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.TestPhone;
import com.lenovo.leos.cloud.sync.row.TestTask;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.cloud.CloudServer;
import stub.cloud.SmsApi;

/** The call log to the cloud and back, as the call-log page's buttons start it. */
@RunWith(RobolectricTestRunner.class)
public class CalllogCloudTest {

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
        now = System.currentTimeMillis() / 1000 * 1000;
        phone.call("138 0000 0001", 1, now - 40 * DAY, 65);
        phone.call("10086", 2, now - DAY, 12);
    }

    @Test
    public void backsUpTheCallLog() throws Exception {
        assertEquals(0, run(1).getInt("result"));
        TreeSet<String> calls = new TreeSet<>();
        for (JSONObject call : cloud.<List<JSONObject>>state("ann@example.com", SmsApi.CALLS, ArrayList::new)) {
            calls.add(call.getString("number") + "|" + call.getInt("type") + "|" + call.getLong("duration"));
        }
        assertEquals("[10086|2|12, 138 0000 0001|1|65]", calls.toString());
    }

    @Test
    public void restoresTheCallsThePhoneLacks() throws Exception {
        List<JSONObject> kept = cloud.state("ann@example.com", SmsApi.CALLS, ArrayList::new);
        kept.add(new JSONObject().put("number", "13800000001").put("date", now - 40 * DAY).put("type", 1)
                .put("duration", 65).put("new", 0).put("is_read", 1));
        kept.add(new JSONObject().put("number", "13900000002").put("date", now - 3 * DAY).put("type", 3)
                .put("duration", 0).put("new", 1).put("is_read", 0));

        Bundle finish = run(2);
        assertEquals(0, finish.getInt("result"));
        assertEquals(1, finish.getInt("countOfAdd"));
        assertEquals("10086|2|12\n13900000002|3|0\n138 0000 0001|1|65\n",
                phone.dump("calls", "number,type,duration", "date desc"));
    }

    /** Starts a backup (1) or restore (2) of the call log as SingleTaskActivity does; its finish. */
    private Bundle run(int operation) {
        return TestTask.run(app, operation, 2);
    }
}
