package com.lenovo.leos.cloud.sync.row.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.common.activity.MainActivity2;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.row.common.auto.FirstNotifyBroadcastReceiver;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app module's local jobs: the dashboard's count of installed apps, renewed when an app is
 * installed, and the cleaning of old downloaded APKs and icons when the phone is unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCountAndCacheTest {
    private final Application app = TestApp.fresh();

    @Test
    public void anInstalledAppUpdatesTheDashboardsCountOfUserAppsWhoseApkIsThere() throws Exception {
        install("test.app.one", "target/test-apks/one.apk", 0);
        install("test.app.two", "target/test-apks/two.apk", 0);
        install("test.app.system", "target/test-apks/one.apk", ApplicationInfo.FLAG_SYSTEM);
        install("test.app.moved", "target/test-apks/gone.apk", 0);

        final BlockingQueue<String> counts = new LinkedBlockingQueue<String>();
        StatisticsInfoDataSource source = StatisticsInfoDataSource.getInstance(app);
        source.getStatisticsData().remove(StatisticsInfoDataSource.DATA_KEY_APP_LOCAL);
        source.addDataChangeListener("test", new StatisticsInfoDataSource.DataChangeListener() {
            @Override
            public void onDataChange(Map<String, String> data) {
                String count = data.get(StatisticsInfoDataSource.DATA_KEY_APP_LOCAL);
                if (count != null) {
                    counts.add(count);
                }
            }
        });
        try {
            new PackageChangeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:test.app.two")));
            // This app itself and the two test apps.
            assertEquals("3", counts.poll(10, TimeUnit.SECONDS));
        } finally {
            source.removeDataChangeListener("test");
        }
    }

    @Test
    public void unlockingThePhoneCleansOldDownloadedApksAndIcons() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Devices.getExternalAppDataDirectory();
        downloads.mkdirs();
        File old = write(new File(downloads, "test.app.one.apk"));
        old.setLastModified(System.currentTimeMillis() - 73 * 3600 * 1000L);
        File recent = write(new File(downloads, "test.app.two.apk"));
        File icon = write(NewIconCache.getIconPath(app, "test.app.one"));

        // A screen of the app is on top; the first-backup prompt was shown lately.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, MainActivity2.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        SettingTools.saveLong(app, "show_firstNotify_time", System.currentTimeMillis());
        // With a screen open the app does not end its process once the background work is done.
        AppInitWork work = AppInitWork.getInstance(app);
        boolean uiRunning = work.isUiRuning();
        work.setUiRuning(true);
        try {
            int before = ApplicationUtil.getBackgroundTaskCount();
            new FirstNotifyBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
            for (int i = 0; i < 200 && ApplicationUtil.getBackgroundTaskCount() != before; i++) {
                Thread.sleep(50);
            }
            assertEquals(before, ApplicationUtil.getBackgroundTaskCount());
        } finally {
            work.setUiRuning(uiRunning);
        }
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertFalse(icon.exists());
    }

    private void install(String packageName, String apk, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = new File(apk).getAbsolutePath();
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        return file;
    }
}
