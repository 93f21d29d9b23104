package com.lenovo.leos.cloud.sync.row.app.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;

import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.common.activity.sdcardHolder.SDCardHolder;
import com.lenovo.leos.cloud.sync.row.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.row.common.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.sync.row.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app part of the one-key SD-card backup and restore, as the SD-card screens start it through
 * SDCardHolder: apps installed in Robolectric's package manager, their APKs made by the build
 * (target/test-apks).
 */
@RunWith(RobolectricTestRunner.class)
public class AppSDcardTaskTest {
    private final Application app = TestApp.fresh();
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * The phone's root shell is not this machine's: the app installs as a system build (it holds
     * INSTALL_PACKAGES) and never reaches for su. The platform installer here answers without a
     * success status, so each APK then goes to the system installer screen.
     */
    @Before
    public void mountSdCardAsSystemBuild() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
    }

    @Test
    public void backsUpTwoAppsToTheSdCardAndRestoresThemThroughTheSystemInstaller() throws Exception {
        List<AppInfo> chosen = installTwoApps(null);
        assertEquals(0, run(true, new String[4], chosen).getInt("result"));

        // The versions list shows the backup with its app count; its folder holds info.mt and
        // the APKs under software/.
        List<FileReadFinishMessage> versions = SDCardBackupUtil.scanFileReadFinishMessages(app);
        assertEquals(1, versions.size());
        assertEquals("2", versions.get(0).getAppCount());
        File folder = new File(versions.get(0).getAppFileName());
        String meta = new String(Files.readAllBytes(new File(folder, "info.mt").toPath()), "UTF-8");
        assertEquals("local_catogary:app;local_time:" + versions.get(0).getTime() + ";local_number:2", meta);
        assertArrayEquals(Files.readAllBytes(apk("one").toPath()),
                Files.readAllBytes(new File(folder, "software/test.app.one3.apk").toPath()));

        // The phone lost both apps; the restore screen lists the backup's APKs and installs them.
        shadowOf(app.getPackageManager()).deletePackage("test.app.one");
        shadowOf(app.getPackageManager()).deletePackage("test.app.two");
        List<AppInfo> backedUp = new ArrayList<AppInfo>(new AppPackageFileReaderV2(folder.getPath()).readAppList(app));
        assertEquals(2, backedUp.size());
        assertNotNull(((LocalAppInfo) backedUp.get(0)).getIcon());
        assertEquals(0, run(false, new String[] { null, null, null, folder.getPath() }, backedUp).getInt("result"));
        assertEquals(new HashSet<String>(Arrays.asList(new File(folder, "software/test.app.one3.apk").getPath(),
                new File(folder, "software/test.app.two5.apk").getPath())), installerRequests());
    }

    @Test
    public void restoreSkipsAnApkSignedByAnotherKeyAndAnApkThatIsGone() throws Exception {
        List<AppInfo> chosen = installTwoApps(certificate());
        run(true, new String[4], chosen);
        String folder = SDCardBackupUtil.scanFileReadFinishMessages(app).get(0).getAppFileName();
        List<AppInfo> backedUp = new ArrayList<AppInfo>(new AppPackageFileReaderV2(folder).readAppList(app));
        assertTrue(new File(folder, "software/test.app.two5.apk").delete());

        // test.app.one is installed signed; its backup APK is not.
        assertEquals(0, run(false, new String[] { null, null, null, folder }, backedUp).getInt("result"));
        assertEquals(new HashSet<String>(), installerRequests());
    }

    @Test
    public void theBackupReaderListsOnlyApksInsideTheBackupsSoftwareFolder() throws Exception {
        File folder = new File(SDCardBackupUtil.getFileRoot(), "2020-01-01-1-APP-backup");
        new File(folder, "software").mkdirs();
        Files.copy(apk("one").toPath(), new File(folder, "software/test.app.one3.apk").toPath());
        Files.copy(apk("two").toPath(), new File(folder, "test.app.two5.apk").toPath());
        Files.write(new File(folder, folder.getName() + ".txt").toPath(), ("{\"data\":["
                + "{\"package_name\":\"test.app.one\",\"version_code\":3},"
                + "{\"package_name\":\"test.app.gone\",\"version_code\":1},"
                + "{\"package_name\":\"../test.app.two\",\"version_code\":5}]}").getBytes("UTF-8"));

        List<LocalAppInfo> apps = new AppPackageFileReaderV2(folder.getPath()).readAppList(app);
        assertEquals(1, apps.size());
        assertEquals("test.app.one", apps.get(0).getPackageName());
        assertEquals(3, apps.get(0).getVersionCode());
    }

    /**
     * Installs test.app.one (version 3, signed with the given certificate if any) and test.app.two
     * (version 5) and returns them as the backup screen lists them.
     */
    private List<AppInfo> installTwoApps(Signature signature) {
        install("one", 3, signature);
        install("two", 5, null);
        List<AppInfo> chosen = new ArrayList<AppInfo>();
        for (LocalAppInfo info : Devices.loadLocalApp(app, false)) {
            if (info.getPackageName().startsWith("test.app.")) {
                chosen.add(info);
            }
        }
        assertEquals(2, chosen.size());
        return chosen;
    }

    private void install(String name, int versionCode, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = "test.app." + name;
        info.versionCode = versionCode;
        info.signatures = signature == null ? null : new Signature[] { signature };
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk(name).getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static File apk(String name) {
        return new File("target/test-apks", name + ".apk");
    }

    /**
     * Any real certificate will do: the first of the JDK's trust store.
     */
    private static Signature certificate() throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        FileInputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts");
        try {
            store.load(in, null);
        } finally {
            in.close();
        }
        return new Signature(store.getCertificate(store.aliases().nextElement()).getEncoded());
    }

    /**
     * Starts the app task only, as the SD-card dialogs do, and returns its final bundle.
     */
    private Bundle run(boolean backup, String[] fileNames, List<AppInfo> apps) {
        final BlockingQueue<Bundle> finished = new LinkedBlockingQueue<Bundle>();
        SDCardHolder holder = new SDCardHolder();
        holder.setChecked(new boolean[] { false, false, false, true });
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(int status, int[] progressFactor, Bundle data) {
            }

            @Override
            public void onFinish(Bundle data) {
                if (data.getBoolean("task_isFinish")) {
                    finished.add(data);
                }
            }

            @Override
            public void onTransferProgress(int status, int[] progressFactor, Bundle data) {
            }
        };
        if (backup) {
            holder.startBackupTask(activity, fileNames, apps, listener);
        } else {
            holder.startRestoreTask(activity, fileNames, apps, listener);
        }
        // The install's answer and the installer request come through the main looper.
        return AppCloudTaskTest.waitFor(finished);
    }

    /**
     * The APKs handed to the system installer.
     */
    private Set<String> installerRequests() {
        Set<String> apks = new HashSet<String>();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            apks.add(intent.getData().getPath());
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        return apks;
    }
}
