package com.lenovo.leos.cloud.sync.row.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.lenovo.leos.cloud.sync.row.Phone;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestPhone;
import com.lenovo.leos.cloud.sync.row.common.activity.OnekeyBackupActivity;
import com.lenovo.leos.cloud.sync.row.common.activity.OnekeyBackupOutsideActivity;
import com.lenovo.leos.cloud.sync.row.common.activity.OnekeyRestoreActivity;
import com.lenovo.leos.cloud.sync.row.common.activity.OnekeyRestoreOutsideActivity;
import com.lenovo.leos.cloud.sync.row.common.activity.RestoreConfirmActivity;
import com.lenovo.leos.cloud.sync.row.common.activity.RestoreConfirmOutsideActivity;
import com.lenovo.leos.cloud.sync.row.common.view.Dialogs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SdcardTest {

    private static final Uri CALLS = Uri.parse("content://call_log/calls");
    private static final Uri SMS = Uri.parse("content://sms");

    @Before
    public void phoneWithCallsMessagesAndAStorageCard() {
        TestApp.fresh();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestPhone phone = TestPhone.install();
        long now = System.currentTimeMillis();
        phone.call("5550001", 1, now, 30);
        phone.call("5550002", 2, now, 30);
        phone.sms("5550001", "Hello", 1, now);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
    }

    @Test
    public void backUpToTheStorageThenRestoreTheListedVersion() {
        Phone.tapBoxItem(2);
        SdcardActivity sdcard = Phone.openStarted(SdcardActivity.class);

        Phone.click(sdcard, R.id.backup_button);
        List<String> report = run(Phone.openStarted(OnekeyBackupActivity.class), "(2)");
        assertTrue(report.toString(), report.contains("Call log: 2 saved to the storage"));
        assertTrue(report.contains("Messages: 1 saved to the storage"));

        TestPhone.install();  // a phone without calls and messages
        Phone.click(sdcard, R.id.restore_button);
        ListView versions = versions(Phone.openStarted(OnekeyRestoreActivity.class));
        assertEquals(1, versions.getCount());
        versions.performItemClick(versions.getChildAt(0), 0, 0);
        report = run(Phone.openStarted(RestoreConfirmActivity.class), "(2)");
        assertTrue(report.toString(), report.contains("Call log: 2 new "));
        assertEquals(2, count(CALLS));
        assertEquals(1, count(SMS));
    }

    @Test
    public void theBackupScreenListsAnInstalledAppUnderAppsAndTicksIt() {
        PackageInfo one = new PackageInfo();
        one.packageName = "test.app.one";
        one.versionCode = 3;
        one.applicationInfo = new ApplicationInfo();
        one.applicationInfo.packageName = one.packageName;
        one.applicationInfo.sourceDir = new File("target/test-apks/one.apk").getAbsolutePath();
        shadowOf(Phone.app().getPackageManager()).installPackage(one);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        OnekeyBackupActivity backup = Phone.open(OnekeyBackupActivity.class);
        ExpandableListView items = (ExpandableListView) backup.findViewById(R.id.app_list);
        Phone.until(() -> Phone.texts(items).contains("(2)"));

        View apps = Phone.find(items, backup.getString(R.string.navigation_app));
        assertTrue(items.performItemClick(apps, items.getPositionForView(apps), 0));
        Phone.until(() -> Phone.texts(items).contains("test.app.one"));
        Phone.find(items, "test.app.one").findViewById(R.id.item_layout).performClick();
        Phone.until(() -> ((CheckedTextView) Phone.find(items, "test.app.one")
                .findViewById(R.id.app_checkbox)).isChecked());
    }

    @Test
    public void anotherAppBacksUpAndRestoresThroughTheOutsideScreens() {
        OnekeyBackupOutsideActivity backup = Phone.open(OnekeyBackupOutsideActivity.class,
                Phone.fromAnotherApp("SDCARD_ONEKEY_BACKUP", OnekeyBackupOutsideActivity.class));
        run(backup, "(2)");
        assertEquals(Activity.RESULT_OK, shadowOf(backup).getResultCode());
        assertEquals(0, shadowOf(backup).getResultIntent().getIntExtra("calllog", -1));
        assertEquals(0, shadowOf(backup).getResultIntent().getIntExtra("sms", -1));

        Phone.app().getContentResolver().delete(CALLS, null, null);
        ListView versions = versions(Phone.open(OnekeyRestoreOutsideActivity.class,
                Phone.fromAnotherApp("SDCARD_ONEKEY_RESTORE", OnekeyRestoreOutsideActivity.class)));
        versions.performItemClick(versions.getChildAt(0), 0, 0);
        run(Phone.openStarted(RestoreConfirmOutsideActivity.class), "(2)");
        assertEquals(2, count(CALLS));
    }

    @Test
    public void aLongPressDeletesAVersion() {
        run(Phone.open(OnekeyBackupActivity.class), "(2)");
        File[] files = new File(Environment.getExternalStorageDirectory(),
                "data/com.lenovo.leos.cloud.sync.row/backup").listFiles();
        assertEquals(2, files.length);

        OnekeyRestoreActivity restore = Phone.open(OnekeyRestoreActivity.class);
        ListView versions = versions(restore);
        versions.getOnItemLongClickListener().onItemLongClick(versions, versions.getChildAt(0), 0, 0);
        Dialogs.LenovoDialog confirm = (Dialogs.LenovoDialog) ShadowDialog.getLatestDialog();
        confirm.getButtonById(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.until(() -> restore.findViewById(R.id.no_backup_layout).getVisibility() == View.VISIBLE);
        Phone.until(() -> !files[0].exists() && !files[1].exists());
    }

    @Test
    public void anEmptyKindCannotBeTickedAndNothingTickedStartsNothing() {
        OnekeyBackupActivity backup = Phone.open(OnekeyBackupActivity.class);
        ExpandableListView items = (ExpandableListView) backup.findViewById(R.id.app_list);
        Phone.until(() -> Phone.texts(items).contains("(2)"));
        Phone.find(items, backup.getString(R.string.onekey_module_contact)).findViewById(R.id.item_row).performClick();
        assertFalse(((CheckBox) Phone.find(items, backup.getString(R.string.onekey_module_contact))
                .findViewById(R.id.item_checkbox)).isChecked());
        Phone.click(backup, R.id.backupButton);
        assertEquals(backup.getString(R.string.muti_choose_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPhoneWithAStorageCardAsksWhereToBackUpAndCanWriteToTheCard() throws Exception {
        File card = RuntimeEnvironment.getTempDirectory().create("card").toFile();
        volume(Environment.getExternalStorageDirectory(), false);
        volume(card, true);
        OnekeyBackupActivity backup = Phone.open(OnekeyBackupActivity.class);
        ExpandableListView items = (ExpandableListView) backup.findViewById(R.id.app_list);
        Phone.until(() -> Phone.texts(items).contains("(2)"));
        Phone.find(items, backup.getString(R.string.onekey_module_calllog)).findViewById(R.id.item_row).performClick();
        Phone.click(backup, R.id.backupButton);

        View choice = ShadowDialog.getLatestDialog().findViewById(R.id.comfirm_layout);
        RadioGroup places = (RadioGroup) choice.findViewById(R.id.location_radio_group);
        assertEquals(2, places.getChildCount());
        Phone.find(places, backup.getString(R.string.sdcard_external_storage) + " (1 MB free)").performClick();
        choice.findViewById(R.id.button1).performClick();
        View report = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Phone.until(() -> report.findViewById(R.id.handle_title).getVisibility() == View.GONE);
        File backups = new File(card, "data/com.lenovo.leos.cloud.sync.row/backup");
        assertEquals(1, backups.list().length);
    }

    /** A storage volume of the phone at path, with room on it. */
    private static void volume(File path, boolean removable) {
        ShadowStatFs.registerStats(path, 1000, 500, 500);
        shadowOf(Phone.app().getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                path.getName(), path, path.getName(), Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsRemovable(removable).build());
    }

    /** Ticks messages and call log on a backup or restore screen, starts it and gives the report. */
    private static List<String> run(Activity screen, String loaded) {
        ExpandableListView items = (ExpandableListView) screen.findViewById(R.id.app_list);
        Phone.until(() -> Phone.texts(items).contains(loaded));
        Phone.find(items, screen.getString(R.string.navigation_sms)).findViewById(R.id.item_row).performClick();
        Phone.find(items, screen.getString(R.string.onekey_module_calllog)).findViewById(R.id.item_row).performClick();
        Phone.click(screen, R.id.backupButton);
        boolean restore = screen instanceof RestoreConfirmActivity;
        if (restore) {
            // messages go back only while the app is the default SMS app: it asks for the role first
            ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
            Phone.agreeToSmsAppChange();
            Phone.click(screen, R.id.backupButton);
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        View report = progress.getWindow().getDecorView();
        Phone.until(() -> report.findViewById(R.id.handle_title).getVisibility() == View.GONE);
        List<String> texts = Phone.texts(report);
        progress.findViewById(R.id.button1).performClick();
        if (restore) {
            Phone.agreeToSmsAppChange();  // the role goes back before the report closes
            progress.findViewById(R.id.button1).performClick();
        }
        Phone.until(screen::isFinishing);
        Phone.wait(3);
        return texts;
    }

    private static ListView versions(OnekeyRestoreActivity restore) {
        ListView versions = (ListView) restore.findViewById(R.id.version_list);
        Phone.until(() -> versions.getChildCount() > 0);
        return versions;
    }

    private static int count(Uri uri) {
        try (Cursor cursor = Phone.app().getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
