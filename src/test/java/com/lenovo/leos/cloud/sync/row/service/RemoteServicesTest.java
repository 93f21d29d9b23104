package com.lenovo.leos.cloud.sync.row.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;

import com.lenovo.leos.cloud.sync.row.Phone;
import com.lenovo.leos.cloud.sync.row.PhoneContacts;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.TestDevice;
import com.lenovo.leos.cloud.sync.row.aidl.IRemoteTaskCallback;
import com.lenovo.leos.cloud.sync.row.aidl.IRemoteTaskService;
import com.lenovo.leos.cloud.sync.row.common.auto.AutoSyncService;
import com.lenovo.leos.cloud.sync.row.common.auto.BackupDiffInfo;
import com.lenovo.leos.cloud.sync.row.common.auto.EasySyncServiceProxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.cloud.CloudServer;
import stub.cloud.ContactApi;

/** The two services that other apps bind: the contact diff and the remote contact task. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServicesTest {

    private static final String USER = "ann@example.com";

    private Application app;
    private CloudServer cloud;
    private PhoneContacts contacts;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        cloud = TestCloud.signIn(USER);
        contacts = PhoneContacts.install();
        contacts.add("Ann", "5550101");
        contacts.add("Bob", "5550102");
        contacts.add("Cid", "5550103");
    }

    /** A finished contact task saves its state in the background: done before the next test. */
    @After
    public void tearDown() throws Exception {
        TestDevice.awaitBackgroundWork();
    }

    @Test
    public void anotherAppGetsTheContactDiff() throws Exception {
        Intent bind = new Intent("com.lenovo.leos.cloud.sync.row.AUTO_SYNC").setPackage(app.getPackageName());
        IBinder binder = Robolectric.buildService(AutoSyncService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AutoSyncService.class), binder);
        List<BackupDiffInfo> answers = new CopyOnWriteArrayList<>();
        EasySyncServiceProxy.queryBackupResult(otherApp(), new EasySyncServiceProxy.EasySyncCallback() {
            @Override
            public void onFinish(BackupDiffInfo info) {
                answers.add(info);
            }

            @Override
            public void onFail(String error) {
            }
        });
        Phone.until(() -> !answers.isEmpty());
        // never backed up: every contact on the phone is new
        assertEquals(3, answers.get(0).opAdd);
    }

    @Test
    public void anotherAppBacksUpThenRestoresContactsAndHearsProgressAndResults() throws Exception {
        ContactApi.Book book = ContactApi.book(cloud, USER);
        book.add("Zoe", "5550199");
        Intent bind = new Intent().setClassName(app.getPackageName(), RemoteTaskService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(RemoteTaskService.class, bind).create().get().onBind(bind));
        List<IBinder> bound = new CopyOnWriteArrayList<>();
        otherApp().bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound.add(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Phone.until(() -> !bound.isEmpty());
        IRemoteTaskService service = IRemoteTaskService.Stub.asInterface(bound.get(0));
        List<Integer> progress = new CopyOnWriteArrayList<>();
        List<String> finished = new CopyOnWriteArrayList<>();
        service.registerCallback(new IRemoteTaskCallback.Stub() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }

            @Override
            public void onFinish(String message) {
                finished.add(message);
            }
        });

        service.startTask(1);
        Phone.until(() -> finished.size() == 1);
        assertEquals("3 added", finished.get(0).trim());
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertEquals(4, book.live().size());

        // a second task on the same bind, once the first has ended
        contactTaskEnded();
        service.startTask(2);
        Phone.until(() -> finished.size() == 2);
        assertEquals("1 added", finished.get(1).trim());
        assertEquals(4, contacts.ids().size());
    }

    /** Waits for the contact task's thread: the task holder's last step follows the callbacks. */
    private static void contactTaskEnded() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Contact#")) {
                thread.join();
            }
        }
    }

    /** Another app on the phone, as EasySyncServiceProxy sees its context. */
    private Context otherApp() {
        ApplicationInfo info = new ApplicationInfo(app.getApplicationInfo());
        info.packageName = "com.example.dialer";
        return new ContextWrapper(app) {
            @Override
            public ApplicationInfo getApplicationInfo() {
                return info;
            }
        };
    }
}
