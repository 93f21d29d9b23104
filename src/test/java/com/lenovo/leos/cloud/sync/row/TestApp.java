package com.lenovo.leos.cloud.sync.row;

import android.app.Application;

import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.smsv2.util.ContactNameCache;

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
        ContactNameCache.clear();
        // The counts' data source keeps the context it was first made with.
        try {
            Field counts = StatisticsInfoDataSource.class.getDeclaredField("single");
            counts.setAccessible(true);
            counts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return app;
    }
}
