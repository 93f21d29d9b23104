package com.lenovo.leos.cloud.sync.row;

import android.app.Application;

import com.lenovo.leos.cloud.sync.row.app.AppBackupService;
import com.lenovo.leos.cloud.sync.row.app.NewIconCache;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.row.common.auto.AutoBackupContact;
import com.lenovo.leos.cloud.sync.row.common.auto.AutoBackupReceiver2;
import com.lenovo.leos.cloud.sync.row.common.auto.AutoBackupSms;
import com.lenovo.leos.cloud.sync.row.common.auto.FirstNotifyBroadcastReceiver;
import com.lenovo.leos.cloud.sync.row.common.auto.backup.AutoBackupTask;
import com.lenovo.leos.cloud.sync.row.common.auto.backup.AutoTaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.service.AutoTaskService;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.service.ForceUpgradeService;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.service.SplashPhotoService;
import com.lenovo.leos.cloud.sync.row.common.userlog.UserLogDao;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.sync.row.smsv2.util.ContactNameCache;
import com.lenovo.lps.sus.SUS;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

/**
 * The app as a test sees it. Robolectric makes a new Application for each test while the app's
 * singletons keep the first one: re-point them here (add a line for each singleton a test finds).
 */
public final class TestApp {

    private TestApp() {
    }

    /** This test's application, with the singletons pointing at it and the screens marked up. */
    public static Application fresh() {
        Application app = RuntimeEnvironment.getApplication();
        Devices.sApplicationContext = app;
        // As when SplashScreenActivity runs: with no screen up, the app ends its process
        // (System.exit) once its background work is done, and that would end the test JVM.
        AppInitWork.getInstance(app).setUiRuning(true);
        AppInitWork.getInstance(app).setStartMainActivity(false);
        // A fresh process: the singletons that keep a context, the task holders, the throttles,
        // the contacts' sid store and the count of background work start over.
        forget(SplashPhotoService.class, "splashPhotoService");
        forget(AutoTaskService.class, "selfTaskService");
        forget(ForceUpgradeService.class, "selfTaskService");
        forget(AutoBackupTask.class, "instance");
        forget(AutoBackupContact.class, "autoBackupContact");
        forget(AutoBackupSms.class, "autoBackupSms");
        forget(StatisticsInfoDataSource.class, "single");
        forget(TaskHoldersManager.class, "currentTaskHolder");
        forget(AutoTaskHoldersManager.class, "currentTaskHolder");
        forget(UserLogDao.class, "userLogDao");
        forget(PrivateContactData.class, "db");
        forget(FirstNotifyBroadcastReceiver.class, "lastReceiveTime");
        forget(AutoBackupReceiver2.class, "lastReceiveTime");
        forget(AppBackupService.class, "service");
        forget(NewIconCache.class, "iconPath");
        forget(NewIconCache.class, "lruCache");
        forget(SUS.class, "downloadDir");
        ((AtomicInteger) forget(ApplicationUtil.class, "backgroundTaskCount")).set(0);
        // Built now on this app, so that a loader an earlier test left running finds it and does
        // not build it on that test's app.
        StatisticsInfoDataSource.getInstance(app);
        PrivateContactData.clearData(app);
        PrivateContactData.setContactChecksumMap(null);
        OperationEnableTimer.clearEnable();
        ContactNameCache.clear();
        return app;
    }

    /** Sets a static field back to its start (0 or null) and returns what it held. */
    public static Object forget(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            Object held = field.get(null);
            if (!(held instanceof AtomicInteger)) {
                field.set(null, field.getType() == long.class ? (Object) 0L : null);
            }
            return held;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
