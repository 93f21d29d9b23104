package com.lenovo.leos.cloud.sync.row.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The two services that other apps bind: the contact diff and the remote contact task. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServicesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        TestCloud.signIn("ann@example.com");
        TestDevice.contacts(3);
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
        assertTrue(TestDevice.await(() -> !answers.isEmpty()));
        // never backed up: every contact on the phone is new
        assertEquals(3, answers.get(0).opAdd);
    }

    @Test
    public void anotherAppRunsAContactBackupAndHearsTheResult() throws Exception {
        IRemoteTaskService service = IRemoteTaskService.Stub.asInterface(
                Robolectric.buildService(RemoteTaskService.class).create().get().onBind(new Intent()));
        List<String> finished = new CopyOnWriteArrayList<>();
        service.registerCallback(new IRemoteTaskCallback.Stub() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFinish(String message) {
                finished.add(message);
            }
        });
        service.startTask(1);
        // the result only: the cloud stand-in has no contact endpoints yet, so the backup fails
        assertTrue(TestDevice.await(() -> !finished.isEmpty()));
        assertEquals(1, finished.size());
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
