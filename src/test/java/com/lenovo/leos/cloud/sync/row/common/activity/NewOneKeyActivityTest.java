package com.lenovo.leos.cloud.sync.row.common.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lenovo.leos.cloud.sync.row.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewOneKeyActivityTest {

    @Test
    public void backupAndRestoreButtonsOpenTheirSdcardTasks() {
        NewOneKeyActivity activity = Robolectric.buildActivity(NewOneKeyActivity.class).setup().get();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission request of the screen's start
        }
        activity.findViewById(R.id.backupOnekeyBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent backup = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnekeyBackupActivity.class.getName(), backup.getComponent().getClassName());
        assertEquals(1, backup.getIntExtra("operationType", 0));

        activity.findViewById(R.id.restoreOnekeyBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restore = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnekeyRestoreActivity.class.getName(), restore.getComponent().getClassName());
        assertEquals(2, restore.getIntExtra("operationType", 0));
    }
}
