package com.lenovo.leos.cloud.sync.row.onekey.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.PhoneContacts;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.onekey.holder.OnekeyHolder;
import com.lenovo.lsf.lenovoid.userauth.LocalUserStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.cloud.CloudServer;
import stub.cloud.ContactApi;

@RunWith(RobolectricTestRunner.class)
public class OnekeyMainActivityTest {

    private static void waitUntilShown(View view) throws InterruptedException {
        for (int i = 0; i < 500 && !view.isShown(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(view.isShown());
    }

    @Test
    public void backupButtonStartsTheChosenCloudBackup() throws Exception {
        OnekeyMainActivity activity = Robolectric.buildActivity(OnekeyMainActivity.class).setup().get();
        LocalUserStore.setUserName(activity, "ann");
        activity.findViewById(R.id.backup_button).performClick();
        waitUntilShown(activity.findViewById(R.id.cloudcontentProgress));

        // Only the call log: the phone holds none, so the task ends without reaching the cloud.
        activity.findViewById(R.id.contact_progress_layout).performClick();
        activity.findViewById(R.id.sms_progress_layout).performClick();
        activity.findViewById(R.id.one_key_cancel_button).performClick();
        assertTrue(TaskHoldersManager.getCurrent() instanceof OnekeyHolder);

        waitUntilShown(activity.findViewById(R.id.one_key_cloud_finished_view));
        assertTrue(activity.findViewById(R.id.dial_finish_layout).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.contact_finish_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sms_finish_layout).getVisibility());
        assertEquals(activity.getString(R.string.onekey_no_operate_backup),
                ((TextView) activity.findViewById(R.id.new_dial)).getText().toString());
    }

    @Test
    public void aContactRestoreThatChangesNothingSaysThereIsNothingToRestore() throws Exception {
        TestApp.fresh();
        CloudServer cloud = TestCloud.signIn("ann@example.com");
        ContactApi.book(cloud, "ann@example.com").add("Ann", "5550101");
        PhoneContacts.install().add("Ann", "5550101");
        OnekeyMainActivity activity = Robolectric.buildActivity(OnekeyMainActivity.class).setup().get();
        activity.findViewById(R.id.restore_button).performClick();
        waitUntilShown(activity.findViewById(R.id.cloudcontentProgress));

        activity.findViewById(R.id.sms_progress_layout).performClick();
        activity.findViewById(R.id.dial_progress_layout).performClick();
        activity.findViewById(R.id.one_key_cancel_button).performClick();
        waitUntilShown(activity.findViewById(R.id.one_key_cloud_finished_view));
        assertEquals(activity.getString(R.string.onekey_no_operate_restore),
                ((TextView) activity.findViewById(R.id.new_contact)).getText().toString());
    }
}
