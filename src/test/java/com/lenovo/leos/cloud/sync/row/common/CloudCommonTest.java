package com.lenovo.leos.cloud.sync.row.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.common.activity.UserAdviceActivity;
import com.lenovo.leos.cloud.sync.row.common.auto.Activation;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.PosterDownloadRun;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.service.AutoTaskService;
import com.lenovo.leos.cloud.sync.row.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.ServerAppConfig;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.common.weibo.HttpRequest;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;
import stub.cloud.CommonApi;

/** The cloud's shared endpoints, reached the way the app's own callers reach them. */
@RunWith(RobolectricTestRunner.class)
public class CloudCommonTest {

    private static final String CONTACT_REALM = "contact.cloud.lps.lenovo.com";

    private Application app;

    @Before
    public void setUp() {
        app = TestApp.fresh();
    }

    @Test
    public void feedbackScreenSendsTheAdviceToTheCloud() throws Exception {
        CloudServer server = TestCloud.signIn("ann@example.com");
        UserAdviceActivity screen = Robolectric.buildActivity(UserAdviceActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.text)).setText("Restore is slow");
        screen.findViewById(R.id.commitButton).performClick();

        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.user_advice_success), ShadowToast.getTextOfLatestToast());
        List<JSONObject> feedback = server.state(null, CommonApi.FEEDBACK, ArrayList::new);
        assertEquals(1, feedback.size());
        assertEquals("Restore is slow", feedback.get(0).getString("content"));
        assertEquals("ann@example.com", feedback.get(0).getString("submitMail"));
    }

    @Test
    public void appConfigIsReadFromTheCloud() throws Exception {
        CloudServer server = TestCloud.signIn("ann@example.com");
        CommonApi.stored(server, CommonApi.APP_CONFIG).put("mobilePortalIndexUrl", "https://portal.test/");
        readConfig();
        assertEquals("https://portal.test/",
                new JSONObject(SettingTools.readString(app, "APP_CONFIG", "{}")).getString("mobilePortalIndexUrl"));
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheRequestSentAgain() throws Exception {
        TestCloud.start();
        try {
            BaseNetWorker.doGet(app, Utility.getContactURIMaker(app, "getconfig.action"));
            fail("no account, no config");
        } catch (STAuthorizationException expected) {
            // 401 as long as no token comes
        }

        CloudServer server = TestCloud.signIn("ann@example.com");
        readConfig();
        assertTrue(LenovoIDApi.getStData(app, CONTACT_REALM).startsWith("st~1~"));
        server.revokeTokens();
        CommonApi.stored(server, CommonApi.APP_CONFIG).put("mobilePortalIndexUrl", "https://renewed.test/");
        readConfig();
        assertTrue(SettingTools.readString(app, "APP_CONFIG", "").contains("renewed.test"));
        assertTrue(LenovoIDApi.getStData(app, CONTACT_REALM).startsWith("st~2~"));
    }

    @Test
    public void theCloudsErrorCodesReachTheCallerAsTheirFaults() throws Exception {
        CloudServer server = TestCloud.signIn("ann@example.com");
        server.route("pimapi/refused.action", true, call -> call.reply(403, new byte[0], "text/plain"));
        server.route("pimapi/down.action", true, call -> call.reply(500, new byte[0], "text/plain"));
        assertThrows(STAuthorizationException.class,
                () -> BaseNetWorker.doGet(app, Utility.getContactURIMaker(app, "refused.action")));
        assertThrows(ResourceNotFoundException.class,
                () -> BaseNetWorker.doGet(app, Utility.getContactURIMaker(app, "nowhere.action")));
        assertThrows(ServiceException.class,
                () -> BaseNetWorker.doPost(app, Utility.getContactURIMaker(app, "down.action"), "{}"));
    }

    @Test
    public void terminalConfigFromTheCloudIsApplied() throws Exception {
        CloudServer server = TestCloud.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        CommonApi.stored(server, CommonApi.TERMINAL_CONFIG).getJSONArray("auto_config")
                .getJSONObject(0).put("interval", 90);
        // a fresh process: the service keeps the context it was first made with
        Field service = AutoTaskService.class.getDeclaredField("selfTaskService");
        service.setAccessible(true);
        service.set(null, null);
        new PosterDownloadRun(app).run();
        assertEquals(90, SettingTools.readInt(app, "CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG", -1));
        assertEquals(3, SettingTools.readInt(app, "SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", -1));
    }

    @Test
    public void theInstallIsActivatedOnce() throws Exception {
        CloudServer server = TestCloud.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowBuild.setBrand("lenovo");
        assertTrue(Activation.checkAndRun(app, false));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("ActivationThread".equals(thread.getName())) {
                thread.join(10000);
            }
        }
        List<JSONObject> reports = server.state(null, CommonApi.ACTIVATIONS, ArrayList::new);
        assertEquals(1, reports.size());
        assertEquals(app.getPackageName(), reports.get(0).getString("package_name"));
        assertEquals("lenovo", reports.get(0).getString("brand"));
        assertTrue(SettingTools.readBoolean(app, Activation.KEY_ACTIVATION, false));
        assertFalse(Activation.checkAndRun(app, false));
    }

    @Test
    public void aTaskIsAwardedOnlyOnce() throws Exception {
        TestCloud.signIn("ann@example.com");
        HttpRequest.TaskResult first = HttpRequest.requestFinishedTask(app);
        assertEquals(HttpRequest.TaskResult.SUCCESS, first.result);
        assertEquals(1, first.awardType);
        assertEquals(HttpRequest.TaskResult.REPEAT, HttpRequest.requestFinishedTask(app).result);
    }

    @Test
    public void uploadConfigComesFromTheCloud() throws Exception {
        CloudServer server = TestCloud.signIn("ann@example.com");
        CommonApi.stored(server, CommonApi.NETDISK_CONFIG).put("appid", "app-7");
        // what AppdataTaskAdapter.prepareServerConfig and PolitService send
        String content = BaseNetWorker.doGet(app, Utility.getPhotoURIMaker(app, "v2/netdisk/config"));
        assertEquals("app-7", new JSONObject(content).getString("appid"));
    }

    private void readConfig() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ServerAppConfig.readConfigFromNetwork(app, done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
