package com.lenovo.leos.cloud.sync.row.common.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.lenovo.leos.cloud.sync.row.Phone;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.TestDevice;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.auto.LenovoUserStatusReceiver.LsfUserStatusObservable;
import com.lenovo.leos.cloud.sync.row.common.auto.LenovoUserStatusReceiver.LsfUserStatusObserver;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.PrivateContactData;
import com.lenovo.lsf.lenovoid.userauth.LocalUserStore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the app does on the system's and the sign-in service's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

    private Application app;
    /** What the app's sign-in observers heard. */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        TestCloud.start();
    }

    @Test
    public void anInstalledAppIsCountedOnTheMainScreen() throws Exception {
        int installed = Devices.getLocalAppCount(app, false);
        File apk = File.createTempFile("game", ".apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(game);

        TestDevice.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        Phone.until(() -> String.valueOf(installed + 1).equals(StatisticsInfoDataSource.getInstance(app)
                .getStatisticsData().get(StatisticsInfoDataSource.DATA_KEY_APP_LOCAL)));
    }

    @Test
    public void clearingTheContactsDataDropsTheBackupRecord() throws Exception {
        PrivateContactData.setContactSid(app, 1, "sid-1", "ann@example.com");
        PrivateContactData.persist(app);
        SettingTools.saveBoolean(app, "contact_backup_flag", true);

        TestDevice.broadcast(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED,
                Uri.parse("package:com.android.providers.contacts")));
        Phone.until(() -> !SettingTools.readBoolean(app, "contact_backup_flag", true));
        assertFalse(PrivateContactData.containsContactSid(app, "ann@example.com"));
    }

    @Test
    public void anotherAccountStartsWithAutoSyncOff() throws Exception {
        LsfUserStatusObserver.getInstance().addObservable(new LsfUserStatusObservable() {
            @Override
            public void onLsfLogin() {
                heard.add("login");
            }

            @Override
            public void onLsfLogout() {
                heard.add("logout");
            }
        });
        signIn("ann@example.com");
        SettingTools.saveBoolean(app, "CONTACT_IS_AUTO_SYNC", true);
        SettingTools.saveLong(app, "LAST_SMS_AUTO_BACKUP_TIME", 5L);
        signIn(null);
        signIn("ann@example.com");
        assertTrue(SettingTools.readBoolean(app, "CONTACT_IS_AUTO_SYNC", false));

        signIn("bob@example.com");
        assertEquals(List.of("login", "logout", "login", "login"), heard);
        assertFalse(SettingTools.readBoolean(app, "CONTACT_IS_AUTO_SYNC", true));
        Phone.until(() -> SettingTools.readLong(app, "LAST_SMS_AUTO_BACKUP_TIME", -1L) == 0L);
        assertEquals(-1L, SettingTools.readLong(app, "contact_restore_server_version", 0L));
    }

    /** Signs userName in (out: null) on the sign-in stand-in, which tells the app by a broadcast. */
    private void signIn(String userName) throws Exception {
        LocalUserStore.setUserName(app, userName);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        int before = heard.size();
        TestDevice.broadcast(sent.get(sent.size() - 1));
        Phone.until(() -> heard.size() > before && (userName == null
                || userName.equals(SettingTools.readString(app, "EASY_SYNC_LAST_LOGIN_USERNAME", null))));
    }
}
