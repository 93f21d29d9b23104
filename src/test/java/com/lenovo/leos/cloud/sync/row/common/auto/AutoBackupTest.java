package com.lenovo.leos.cloud.sync.row.common.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.TestDevice;
import com.lenovo.leos.cloud.sync.row.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** When the automatic backups start, and what they tell the user. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {

    private static final long HOUR = 60 * 60 * 1000L;

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TestDevice.idleOnWifi();
    }

    @Test
    public void theSmartContactBackupWaitsForSettingsTenContactsWifiAndItsInterval() throws Exception {
        TestCloud.signIn("ann@example.com");
        TestDevice.contacts(12);
        networkChanged();
        assertEquals(0, OperateLogTools.getLogCount(app));

        SettingTools.saveBoolean(app, "EASY_SYNC_SETTING_AUTO_SYNC", true);
        SettingTools.saveBoolean(app, "CONTACT_IS_AUTO_SYNC", true);
        TestDevice.contacts(9);
        networkChanged();
        assertEquals(0, OperateLogTools.getLogCount(app));

        TestDevice.contacts(12);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        networkChanged();
        assertEquals(0, OperateLogTools.getLogCount(app));

        // the terminal config's interval for contacts: a day
        TestDevice.idleOnWifi();
        SettingTools.saveLong(app, "LAST_CONTACT_AUTO_BACKUP_TIME", System.currentTimeMillis() - 23 * HOUR);
        networkChanged();
        assertEquals(0, OperateLogTools.getLogCount(app));

        // a contact backup is tried (the cloud stand-in has no contact endpoints yet: it fails)
        SettingTools.saveLong(app, "LAST_CONTACT_AUTO_BACKUP_TIME", System.currentTimeMillis() - 25 * HOUR);
        networkChanged();
        assertTrue(TestDevice.await(() -> OperateLogTools.getLogCount(app) == 1));
    }

    @Test
    public void theCycleBackupTellsASignedOutUserWhenItIsDue() throws Exception {
        TestCloud.start();
        TestDevice.contacts(3);
        SettingTools.saveInt(app, "CONTACT_AUTO_BACKUP_CYCLE_NEW", 24);
        SettingTools.saveLong(app, "AUTO_BACKUP_CONTACT_LAST_TIMER", System.currentTimeMillis() - 23 * HOUR);
        cycleAlarm();
        assertTrue(TestDevice.await(() -> SettingTools.readLong(app, "BACKUP_CONTACT_NOTIFICATION_LAST_TIMER", 0) != 0));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(AutoBackupReceiver2.CONTACT_NOTIFICATION_ID));

        SettingTools.saveLong(app, "AUTO_BACKUP_CONTACT_LAST_TIMER", System.currentTimeMillis() - 25 * HOUR);
        cycleAlarm();
        assertTrue(TestDevice.await(() -> shadowOf(notifications)
                .getNotification(AutoBackupReceiver2.CONTACT_NOTIFICATION_ID) != null));
        assertEquals(app.getString(R.string.contact_notify_autobackup_failed_login), shadowOf(shadowOf(notifications)
                .getNotification(AutoBackupReceiver2.CONTACT_NOTIFICATION_ID)).getContentText());
        // the next alarm tries again
        assertEquals(-1L, SettingTools.readLong(app, "AUTO_BACKUP_CONTACT_LAST_TIMER", 0));
    }

    @Test
    public void theOlderCycleBackupRetriesAFailedBackupFiveTimesThenTellsTheUser() throws Exception {
        // the cloud stand-in has no contact endpoints yet: every contact backup fails
        TestCloud.signIn("ann@example.com");
        TestDevice.contacts(3);
        SettingTools.saveInt(app, "CONTACT_AUTO_BACKUP_CYCLE_NEW", 24);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int retry = 1; retry <= 5; retry++) {
            TestDevice.broadcast(new Intent(app, AutoBackupReceiver.class));
            assertTrue(TestDevice.await(() -> SettingTools.readLong(app, "AUTO_BACKUP_CONTACT_LAST_TIMER", -1) == 0));
        }
        assertNull(shadowOf(notifications).getNotification(AutoBackupManager.CONTACT_NOTIFICATION_ID));

        TestDevice.broadcast(new Intent(app, AutoBackupReceiver.class));
        assertTrue(TestDevice.await(() -> shadowOf(notifications)
                .getNotification(AutoBackupManager.CONTACT_NOTIFICATION_ID) != null));
        assertEquals(app.getString(R.string.tip_auto_backup_contact_fail), shadowOf(shadowOf(notifications)
                .getNotification(AutoBackupManager.CONTACT_NOTIFICATION_ID)).getContentTitle());
    }

    private void networkChanged() throws Exception {
        TestApp.forget(FirstNotifyBroadcastReceiver.class, "lastReceiveTime");
        TestDevice.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestDevice.awaitBackgroundWork();
    }

    /** The receiver's own broadcast, an hour after the last one. */
    private void cycleAlarm() throws Exception {
        TestApp.forget(AutoBackupReceiver2.class, "lastReceiveTime");
        TestDevice.broadcast(new Intent(app, AutoBackupReceiver2.class));
    }
}
