package com.lenovo.leos.cloud.sync.row.common.auto.configure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.TestDevice;
import com.lenovo.leos.cloud.sync.row.common.auto.FirstNotifyBroadcastReceiver;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.service.SplashPhotoService;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.cloud.CloudServer;
import stub.cloud.CommonApi;

/** The terminal config that a network change fetches, at most every 12 hours: the splash image. */
@RunWith(RobolectricTestRunner.class)
public class SplashImageTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestApp.fresh();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TestDevice.idleOnWifi();
    }

    @Test
    public void theSplashImageOfTheConfigIsDownloadedAndRenewedAfter12Hours() throws Exception {
        CloudServer server = TestCloud.start();
        for (String name : new String[] {"spring", "summer"}) {
            server.route("poster/" + name + ".jpg", false, call -> call.bytes(name.getBytes(StandardCharsets.UTF_8)));
        }
        JSONObject bootImage = CommonApi.stored(server, CommonApi.TERMINAL_CONFIG).getJSONObject("boot_image")
                .put("start", "20200101").put("end", "20991231").put("url", server.root() + "poster/spring.jpg");
        networkChanged();
        assertEquals("spring", splashImage());

        bootImage.put("url", server.root() + "poster/summer.jpg");
        networkChanged();
        assertEquals("spring", splashImage());

        SettingTools.saveLong(app, PosterDownloadRun.REQUEST_BEGIN_TIME,
                System.currentTimeMillis() - PosterDownloadRun.mainPhotoIntervalTime);
        networkChanged();
        assertEquals("summer", splashImage());
    }

    private void networkChanged() throws Exception {
        TestApp.forget(FirstNotifyBroadcastReceiver.class, "lastReceiveTime");
        TestDevice.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestDevice.awaitBackgroundWork();
    }

    private String splashImage() throws Exception {
        return new String(Files.readAllBytes(SplashPhotoService.getMainPhotoUrlPath(app).toPath()),
                StandardCharsets.UTF_8);
    }
}
