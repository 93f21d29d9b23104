package com.lenovo.leos.cloud.sync.row.sms.task;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.TestPhone;
import com.lenovo.leos.cloud.sync.row.TestTask;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;
import com.lenovo.leos.cloud.sync.row.smsv2.helper.SmsChooseResult;
import com.lenovo.leos.cloud.sync.row.smsv2.manager.impl.NetV2SmsManagerImpl;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsRestoreServiceV2Impl;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2Impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import stub.cloud.CloudServer;
import stub.cloud.SmsApi;

/** The rules the SMS jobs rest on: checksums, conversations, phone numbers and time windows. */
@RunWith(RobolectricTestRunner.class)
public class SmsRulesTest {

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
        phone.sms("13800000001", "ok, noon it is", 2, now - 3 * DAY);
        phone.sms("10086", "your bill is ready", 1, now - DAY);
    }

    @Test
    public void checksumsUploadOnlyWhatChangedLockingIncluded() throws Exception {
        assertEquals(3, backUp().getInt("countOfAdd"));
        assertEquals(0, backUp().getInt("countOfAdd"));

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        ContentValues locked = new ContentValues();
        locked.put("locked", 1);
        app.getContentResolver().update(Uri.parse("content://sms"), locked, "body = ?",
                new String[] {"see you at noon"});
        assertEquals(0, backUp().getInt("result"));
        StringBuilder kept = new StringBuilder();
        for (JSONObject sms : cloud.<List<JSONObject>>state("ann@example.com", SmsApi.SMS, ArrayList::new)) {
            kept.append(sms.getString("body")).append('|').append(sms.getInt("locked")).append(' ');
        }
        assertEquals("see you at noon|1 ok, noon it is|0 your bill is ready|0 ", kept.toString());
    }

    /** A whole-box backup, run to its end; its finish. */
    private android.os.Bundle backUp() {
        TestTask listener = new TestTask();
        SmsBackupTask task = new SmsBackupTask(app);
        task.setProgressListener(listener);
        task.start();
        return listener.finish();
    }

    @Test
    public void conversationsGroupAThreadAndPhonesCompareWithoutPrefixOrPunctuation() {
        phone.sms("10086", "paid, thanks", 2, now);
        List<SmsConversation> conversations = new SmsServiceV2Impl(app).queryConversation(-1, 0);
        List<String> found = new ArrayList<>();
        for (SmsConversation conversation : conversations) {
            found.add(conversation.getName() + "=" + conversation.getCount());
        }
        Collections.sort(found);
        assertEquals("[10086=2, 13800000001=1, 13800000001=1]", found.toString());
        assertEquals("13800000001", SmsUtil.formatPhone("+86 138-0000-0001"));
        assertEquals("-138 0000", SmsUtil.formatPhone("-138 0000"));
        Sms sent = new Sms();
        sent.address = "+86 138-0000-0001";
        sent.date = 1234567;
        sent.body = "hi";
        sent.type = 2;
        assertEquals("138000000011234000hi2", sent.uid());
    }

    @Test
    public void timeWindowsCountTheLastWeekHereAndInTheCloud() throws Exception {
        long week = 7 * DAY;
        assertEquals(2, new SmsServiceV2Impl(app).querySmsCountByTime(week));
        assertEquals(3, new SmsServiceV2Impl(app).querySmsCountByTime(0));

        backUp();
        assertEquals(2, new SmsRestoreServiceV2Impl(app).querySmsCountByTime(week));
        assertEquals(3, new SmsRestoreServiceV2Impl(app).querySmsCountByTime(0));
    }

    @Test
    public void restoringAllButSomeCloudMessagesLeavesThoseOut() throws Exception {
        backUp();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        app.getContentResolver().delete(Uri.parse("content://sms"), null, null);
        List<Sms> cloudList = new SmsRestoreServiceV2Impl(app).querySmsByTime(0, 10, 0);
        SmsChooseResult allButNewest = new SmsChooseResult(true, 0, cloudList.subList(0, 1), cloudList.size());

        TestTask listener = new TestTask();
        NetV2SmsManagerImpl.getInstance().startRestore(app, listener, new Object[] {null, 2, allButNewest});
        assertEquals(0, listener.finish().getInt("result"));
        assertEquals("ok, noon it is\nsee you at noon\n", phone.dump("sms", "body", "date desc"));
    }
}
