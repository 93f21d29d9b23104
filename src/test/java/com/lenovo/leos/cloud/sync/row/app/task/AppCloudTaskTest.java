package com.lenovo.leos.cloud.sync.row.app.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.row.Phone;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.app.adapter.GroupListAdapter;
import com.lenovo.leos.cloud.sync.row.app.biz.AppBackupContext;
import com.lenovo.leos.cloud.sync.row.app.biz.AppRegainContext;
import com.lenovo.leos.cloud.sync.row.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.Status;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.userauth.LocalUserStore;
import com.lenovo.pilot.CallbackData;
import com.lenovo.pilot.PilotOss;
import com.lenovo.pilot.PilotOssCloud;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stub.cloud.AppApi;
import stub.cloud.CloudServer;

/**
 * The cloud side of the app module as the app's pages drive it through AppTaskHolder: the lists
 * loaded by the holders, backup, restore and delete, and the dashboard's count of apps in the
 * cloud. Apps are installed in Robolectric's package manager, their APKs made by the build.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCloudTaskTest {
    private static final String PHOTO_REALM = "photo.cloud.lps.lenovo.com";
    private final Application app = TestApp.fresh();
    private CloudServer server;

    @Before
    public void signInWithRoomOnThePhone() throws Exception {
        server = TestCloud.signIn("ann@example.com");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    @Test
    public void backsUpTwoInstalledAppsToTheCloudAndTheDashboardCountsThem() throws Exception {
        install("one", 3);
        install("two", 5);
        assertEquals(0, backUp("test.app.one", "test.app.two").getInt("result"));

        Map<String, AppApi.Apk> apks = server.state(null, AppApi.APKS, HashMap::new);
        assertArrayEquals(Files.readAllBytes(apk("one").toPath()), apks.get("test.app.one/3").bytes);
        assertArrayEquals(Files.readAllBytes(apk("two").toPath()), apks.get("test.app.two/5").bytes);
        assertEquals("{test.app.one=[3], test.app.two=[5]}", links().toString());
        assertEquals(2, server.<Map<String, byte[]>>state(null, AppApi.ICONS, HashMap::new).size());
        // As the backup page does once apps are backed up.
        assertCloudCountAfter("2", () -> StatisticsInfoDataSource.getInstance(app).reloadAppData());
    }

    @Test
    public void restoreDownloadsTheBackedUpApkAndLeavesItToBeInstalled() throws Exception {
        install("one", 3);
        backUp("test.app.one");
        shadowOf(app.getPackageManager()).deletePackage("test.app.one");

        AppTaskHolder holder = AppTaskHolder.getRegainTaskHolder();
        assertEquals(0, load(holder));
        List<ListItem> updatable = holder.getRegainContext().getGroupById(AppRegainContext.GROUP_UPDATEABLE);
        assertEquals(1, updatable.size());
        // Its row on the restore page shows the icon the backup uploaded.
        final BlockingQueue<Object> icons = new LinkedBlockingQueue<Object>();
        new GroupListAdapter(app, holder.getRegainContext().getGroupById(AppRegainContext.GROUP_UPDATEABLE),
                R.array.app_regain_states, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        icons.add(msg.obj);
                    }
                }, null).getView(0, null, new ListView(app));
        assertEquals(updatable.get(0), waitFor(icons));
        assertNotNull(((CloudAppInfo) updatable.get(0)).getIcon());

        Bundle done = run(holder, false, updatable);
        assertEquals(0, done.getInt("result"));
        assertEquals(1, done.getInt("countOfAdd"));
        assertArrayEquals(Files.readAllBytes(apk("one").toPath()),
                Files.readAllBytes(Devices.getDownloadFile("test.app.one").toPath()));
        // Neither a root shell nor a system build here: the APK waits in "not installed".
        assertEquals("test.app.one",
                holder.getRegainContext().getGroupById(AppRegainContext.GROUP_NOT_INSTALL).get(0).getPackageName());
    }

    @Test
    public void deletingACloudBackupUnlinksItAndTheDashboardCountFollows() throws Exception {
        install("one", 3);
        install("two", 5);
        backUp("test.app.one", "test.app.two");

        AppTaskHolder holder = AppTaskHolder.getDeleteTaskHolder();
        assertEquals(0, load(holder));
        List<ListItem> one = chosen(holder.getRegainContext().getGroupById(AppRegainContext.GROUP_UPDATEABLE),
                "test.app.one");
        final Bundle[] done = new Bundle[1];
        assertCloudCountAfter("1", () -> done[0] = run(holder, false, one));
        assertEquals(app.getString(R.string.document_delete_success, 1) + app.getString(R.string.app_count)
                + app.getString(R.string.onekey_module_app), done[0].getString("message"));
        assertEquals("{test.app.two=[5]}", links().toString());
    }

    @Test
    public void anApkTheCloudHoldsIsLinkedNotSentAgainAndThenListedAsBackedUp() throws Exception {
        install("one", 3);
        backUp("test.app.one");
        AppApi.Apk kept = server.<Map<String, AppApi.Apk>>state(null, AppApi.APKS, HashMap::new).get("test.app.one/3");
        LocalUserStore.setUserName(app, "bob@example.com");

        AppTaskHolder holder = AppTaskHolder.getBackupTaskHolder();
        assertEquals(0, load(holder));
        List<ListItem> unbackedUp = chosen(holder.getBackupContext().getGroupById(AppBackupContext.GROUP_UNBACKUP),
                "test.app.one");
        assertEquals(Status.EXISTS, ((LocalAppInfo) unbackedUp.get(0)).getStatus());
        assertEquals(0, run(holder, true, unbackedUp).getInt("result"));
        assertSame(kept, server.<Map<String, AppApi.Apk>>state(null, AppApi.APKS, HashMap::new).get("test.app.one/3"));
        assertEquals("{test.app.one=[3]}", server.state("bob@example.com", AppApi.LINKS, TreeMap::new).toString());

        assertEquals(0, load(holder));
        chosen(holder.getBackupContext().getGroupById(AppBackupContext.GROUP_BACKUPED), "test.app.one");
        assertEquals(0, holder.getBackupContext().getGroupById(AppBackupContext.GROUP_UNBACKUP).size());
    }

    @Test
    public void theRestoreListOffersNewerCloudVersionsAndApksAlreadyDownloaded() throws Exception {
        install("one", 3);
        install("two", 5);
        backUp("test.app.one", "test.app.two");
        // The phone went back to an older two and lost one, whose APK it still holds.
        install("two", 4);
        shadowOf(app.getPackageManager()).deletePackage("test.app.one");
        Files.copy(apk("one").toPath(), Devices.getDownloadFile("test.app.one").toPath());

        AppTaskHolder holder = AppTaskHolder.getRegainTaskHolder();
        assertEquals(0, load(holder));
        List<ListItem> updatable = chosen(holder.getRegainContext().getGroupById(AppRegainContext.GROUP_UPDATEABLE),
                "test.app.two");
        assertEquals(5, updatable.get(0).getVersionCode());
        chosen(holder.getRegainContext().getGroupById(AppRegainContext.GROUP_NOT_INSTALL), "test.app.one");
    }

    @Test
    public void withoutAnAccountTheCloudListsAnswerUnauthorizedAndTheCountStaysEmpty() throws Exception {
        LocalUserStore.setUserName(app, null);
        assertEquals(401, load(AppTaskHolder.getBackupTaskHolder()));
        assertEquals(401, load(AppTaskHolder.getRegainTaskHolder()));
        assertEquals(401, load(AppTaskHolder.getDeleteTaskHolder()));
        assertCloudCountAfter("", () -> StatisticsInfoDataSource.getInstance(app).reloadAppData());
    }

    /**
     * App data reaches the cloud through the object storage, packed by the phone's root shell: the
     * data of one is put there as that backup leaves it.
     */
    @Test
    public void appDataInTheCloudIsDeletedWithItsAppAndOnlyARootedPhoneRestoresIt() throws Exception {
        install("one", 3);
        backUp("test.app.one");
        PilotOss storage = PilotOssCloud.CreateOssCloud(null);
        storage.loginByLenovoST("", "", "", PHOTO_REALM, LenovoIDApi.getStData(app, PHOTO_REALM), "vip", "lecloud");
        CallbackData callback = new CallbackData();
        Map<String, String> values = new HashMap<String, String>();
        values.put("callback_packageName", "test.app.one");
        values.put("callback_versionCode", "3");
        callback.setData(values);
        byte[] data = "the data of one".getBytes("UTF-8");
        storage.createObject("appdata", null, null).putObject(new ByteArrayInputStream(data),
                "application/octet-stream", 0, data.length, callback, null);

        // Restoring data takes the root shell: the restore page of this phone offers none.
        AppTaskHolder regain = AppTaskHolder.getRegainTaskHolder();
        assertEquals(0, load(regain));
        assertEquals(0, regain.getRegainContext().getGroupById(AppRegainContext.GROUP_DATA_APP).size());

        AppTaskHolder delete = AppTaskHolder.getDeleteTaskHolder();
        assertEquals(0, load(delete));
        Bundle done = run(delete, false, delete.getRegainContext().getGroupById(AppRegainContext.GROUP_DATA_APP),
                AppTaskHolder.APP_DATA_BACKUP_MOD);
        assertEquals(app.getString(R.string.document_delete_success, 1) + app.getString(R.string.app_count)
                + app.getString(R.string.onekey_module_app) + app.getString(R.string.and)
                + app.getString(R.string.onekey_module_app_data), done.getString("message"));
        assertEquals("{}", links().toString());
        assertEquals(0, load(delete));
        assertEquals(0, delete.getRegainContext().getGroupById(AppRegainContext.GROUP_DATA_APP).size());
    }

    private Map<String, ?> links() {
        return server.state("ann@example.com", AppApi.LINKS, TreeMap::new);
    }

    /**
     * The backup page: its list from the cloud's backup check, then a backup of the apps named.
     */
    private Bundle backUp(String... packageNames) throws Exception {
        AppTaskHolder holder = AppTaskHolder.getBackupTaskHolder();
        assertEquals(0, load(holder));
        return run(holder, true,
                chosen(holder.getBackupContext().getGroupById(AppBackupContext.GROUP_UNBACKUP), packageNames));
    }

    private static List<ListItem> chosen(List<ListItem> group, String... packageNames) {
        List<ListItem> chosen = new ArrayList<ListItem>();
        for (ListItem item : group) {
            if (Arrays.asList(packageNames).contains(item.getPackageName())) {
                chosen.add(item);
            }
        }
        assertEquals(packageNames.length, chosen.size());
        return chosen;
    }

    /** What the holder's page is told once its list is loaded: 0 ok, 1 failed, 401 unauthorized. */
    private int load(AppTaskHolder holder) throws Exception {
        final BlockingQueue<Integer> answers = new LinkedBlockingQueue<Integer>();
        holder.loadData(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(msg.what);
            }
        });
        return waitFor(answers);
    }

    /** Starts the holder's task on items as the page's button does, and returns its final bundle. */
    private Bundle run(AppTaskHolder holder, boolean backup, List<ListItem> items, String... mode) throws Exception {
        final BlockingQueue<Bundle> finished = new LinkedBlockingQueue<Bundle>();
        ProgressListener page = new ProgressListener() {
            @Override
            public void onProgress(int status, int[] progressFactor, Bundle data) {
            }

            @Override
            public void onFinish(Bundle data) {
                finished.add(data);
            }

            @Override
            public void onTransferProgress(int status, int[] progressFactor, Bundle data) {
            }
        };
        Object[] params = mode.length == 0 ? new Object[] { items, page } : new Object[] { items, page, mode[0] };
        if (backup) {
            holder.startBackupTask(app, params);
        } else {
            holder.startRestoreTask(app, params);
        }
        return waitFor(finished);
    }

    /** Runs action, then waits until the dashboard's statistics show expected apps in the cloud. */
    private void assertCloudCountAfter(String expected, ThrowingRunnable action) throws Exception {
        final BlockingQueue<String> counts = new LinkedBlockingQueue<String>();
        StatisticsInfoDataSource source = StatisticsInfoDataSource.getInstance(app);
        source.addDataChangeListener("test",
                data -> counts.add(String.valueOf(data.get(StatisticsInfoDataSource.DATA_KEY_APP_REMOTE))));
        try {
            action.run();
            String count = null;
            // Other loads (of the local count) notify too.
            for (int i = 0; i < 20 && !expected.equals(count); i++) {
                count = waitFor(counts);
            }
            assertEquals(expected, count);
        } finally {
            source.removeDataChangeListener("test");
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Answers come through the main looper: the first one, once what came with it has run. */
    static <T> T waitFor(BlockingQueue<T> queue) {
        Phone.until(() -> !queue.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return queue.poll();
    }

    private void install(String name, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "test.app." + name;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk(name).getAbsolutePath();
        info.applicationInfo.icon = android.R.drawable.ic_dialog_info;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static File apk(String name) {
        return new File("target/test-apks", name + ".apk");
    }
}
