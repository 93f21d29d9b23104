package com.lenovo.leos.cloud.sync.row.common.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.Phone;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.view.AutoUpdateDialog;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/** The version check of the main screen's start, and the download that another app asks for. */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {

    private static final File PUBLISHED = new File(System.getProperty("java.io.tmpdir"), "sus-published");
    private static final byte[] APK = "the published apk".getBytes(StandardCharsets.UTF_8);

    private Application app;

    @Before
    public void setUp() {
        app = TestApp.fresh();
        unpublishAll();
    }

    /** Other tests and the start find nothing published. */
    @After
    public void unpublishAll() {
        PUBLISHED.mkdirs();
        for (File file : PUBLISHED.listFiles()) {
            file.delete();
        }
    }

    @Test
    public void theMainScreenPromptsForANewerPublishedVersionAndInstallsItsDownload() throws Exception {
        publish("1-1.0");
        publish("2-2.0");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 50);
        Files.write(new File(PUBLISHED, app.getPackageName() + "-2-2.0.apk.txt").toPath(), "faster".getBytes());
        startMainScreen();
        Phone.until(() -> ShadowDialog.getLatestDialog() instanceof AutoUpdateDialog);
        AutoUpdateDialog prompt = (AutoUpdateDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) prompt.findViewById(R.id.SUS_versiondescribe)).getText().toString();
        assertTrue(text, text.contains("2.0") && text.contains("faster"));
        prompt.findViewById(R.id.update_button).performClick();
        File installed = installRequested();
        assertEquals(app.getPackageName() + "-2-2.0.apk", installed.getName());
        assertArrayEquals(APK, Files.readAllBytes(installed.toPath()));
    }

    @Test
    public void theMainScreenShowsNoPromptWhenNothingNewerIsPublished() throws Exception {
        publish("1-1.0");
        startMainScreen();
        String answer = "VersionUpdate onUpdateNotification eventType:SUS_QUERY_RESP"
                + " param:{\"RES\":\"LATESTVERSION\"}";
        Phone.until(() -> ShadowLog.getLogsForTag("devuser").stream().anyMatch(log -> log.msg.startsWith(answer)));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AutoUpdateDialog);
    }

    @Test
    public void anotherAppsDownloadRequestEndsInTheInstallRequest() throws Exception {
        File published = publish("3-3.0");
        JSONObject params = new JSONObject()
                .put("DownloadURL", URLEncoder.encode(published.toURI().toString(), "UTF-8"))
                .put("Size", String.valueOf(APK.length)).put("FileName", "update.apk")
                .put("PackageId", "p3").put("ChannelKey", "c");
        Phone.open(AutoDownloadUpdate.class,
                new Intent(app, AutoDownloadUpdate.class).putExtra("params", params.toString()));
        assertArrayEquals(APK, Files.readAllBytes(installRequested().toPath()));
    }

    /** Publishes a version ("<code>-<name>") of this app on the update service. */
    private File publish(String version) throws Exception {
        File file = new File(PUBLISHED, app.getPackageName() + "-" + version + ".apk");
        Files.write(file.toPath(), APK);
        return file;
    }

    /** Starts the main screen signed in, with the auto-sync question answered, so it checks for updates. */
    private void startMainScreen() throws Exception {
        TestCloud.signIn("ann@example.com");
        SettingTools.saveBoolean(app, "EASY_SYNC_SETTING_AUTO_SYNC", true);
        Phone.open(MainActivity2.class);
    }

    /** The file of the system's install request that the app makes. */
    private static File installRequested() {
        Intent[] install = new Intent[1];
        Phone.until(() -> {
            Intent started = Phone.started();
            if (started != null && "application/vnd.android.package-archive".equals(started.getType())) {
                install[0] = started;
            }
            return install[0] != null;
        });
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        return new File(install[0].getData().getPath());
    }
}
