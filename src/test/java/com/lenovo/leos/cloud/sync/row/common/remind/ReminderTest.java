package com.lenovo.leos.cloud.sync.row.common.remind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.PhoneContacts;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.TestDevice;
import com.lenovo.leos.cloud.sync.row.common.activity.NotifyAcitvity;
import com.lenovo.leos.cloud.sync.row.common.activity.SplashScreenActivity;
import com.lenovo.leos.cloud.sync.row.common.auto.FirstNotifyBroadcastReceiver;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Backup reminders and the first-notify prompt, as the phone's unlock broadcast brings them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        TestCloud.signIn("ann@example.com");
        TestDevice.idleOnWifi();
        PhoneContacts contacts = PhoneContacts.install();
        contacts.add("Ann", "5550101");
        contacts.add("Bob", "5550102");
        contacts.add("Cid", "5550103");
    }

    @Test
    public void aReminderShowsWhenDueAndNotBefore() throws Exception {
        SettingTools.saveBoolean(app, "show_firstNotify", false);
        SettingTools.saveString(app, "CONTACT_LAST_SYNC_USER", "ann@example.com");
        SettingTools.saveLong(app, "show_NotifySystem_time", System.currentTimeMillis() - 13 * DAY);
        unlockAfterADay();
        assertNull(shadowOf(app).getNextStartedActivity());

        SettingTools.saveLong(app, "show_NotifySystem_time", System.currentTimeMillis() - 15 * DAY);
        unlockAfterADay();
        Intent reminder = shadowOf(app).getNextStartedActivity();
        assertEquals(NotifyAcitvity.class.getName(), reminder.getComponent().getClassName());
        assertEquals(app.getString(R.string.remind_message_contact_backup), reminder.getStringExtra("notify_Text"));

        // the user takes it: the app opens on the contacts page and the first prompt is done
        Robolectric.buildActivity(NotifyAcitvity.class, reminder).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(reminder.getStringExtra("notify_Text"),
                ((TextView) dialog.findViewById(R.id.lenovo_dialog_message_id)).getText().toString());
        dialog.findViewById(R.id.button1).performClick();
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("contactMain", SettingTools.readString(app, "DEFAULT_ITEM", null));
        assertFalse(SettingTools.readBoolean(app, "show_firstNotify", true));
    }

    @Test
    public void theFirstPromptComesOnceAMonthUntilTaken() throws Exception {
        SettingTools.saveLong(app, "show_firstNotify_time", System.currentTimeMillis() - 29 * DAY);
        unlockAfterADay();
        assertNull(shadowOf(app).getNextStartedActivity());

        SettingTools.saveLong(app, "show_firstNotify_time", System.currentTimeMillis() - 31 * DAY);
        unlockAfterADay();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(NotifyAcitvity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(app.getString(R.string.remind_message_never_backup), prompt.getStringExtra("notify_Text"));
    }

    /** The phone unlocked, a day after the last reminder check and past the receiver's 30 s window. */
    private void unlockAfterADay() throws Exception {
        SettingTools.saveLong(app, RemindCheck.NAME, System.currentTimeMillis() - 2 * DAY);
        TestApp.forget(FirstNotifyBroadcastReceiver.class, "lastReceiveTime");
        TestDevice.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TestDevice.awaitBackgroundWork();
    }
}
