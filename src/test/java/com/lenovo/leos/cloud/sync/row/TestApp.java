package com.lenovo.leos.cloud.sync.row;

import android.app.Application;

import com.lenovo.leos.cloud.sync.row.app.AppBackupService;
import com.lenovo.leos.cloud.sync.row.app.NewIconCache;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.PrivateContactData;

import java.lang.reflect.Field;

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
        // A fresh process: the statistics, the app module's service and icon cache, the contacts'
        // sid store and the tap gate start over with this application.
        forget(StatisticsInfoDataSource.class, "single");
        forget(AppBackupService.class, "service");
        forget(NewIconCache.class, "iconPath");
        forget(NewIconCache.class, "lruCache");
        PrivateContactData.clearData(app);
        PrivateContactData.setContactChecksumMap(null);
        OperationEnableTimer.clearEnable();
        return app;
    }

    /** Empties the static field name of owner. */
    public static void forget(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
