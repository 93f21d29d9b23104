package com.lenovo.leos.cloud.sync.row.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lenovo.leos.cloud.sync.row.Phone;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.TestCloud;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app-wide gate against double taps, as the one-key cloud screen's buttons meet it. */
@RunWith(RobolectricTestRunner.class)
public class TapGateTest {

    @Test
    public void aSecondTapWithinTwoSecondsStartsNothingALaterOneDoes() throws Exception {
        TestApp.fresh();
        TestCloud.signIn("ann@example.com");
        AllInOneActivity screen = Phone.open(AllInOneActivity.class);
        Phone.click(screen, R.id.backup_button);
        Phone.click(screen, R.id.backup_button);
        Phone.until(() -> started(screen).contains("backup"));
        Phone.wait(2);
        Phone.click(screen, R.id.restore_button);

        Phone.until(() -> started(screen).contains("restore"));
        assertEquals("[backup, restore]", started(screen).toString());
    }

    private final List<String> seen = new ArrayList<>();

    /** The modes of the selection screens started so far. */
    private List<String> started(AllInOneActivity screen) {
        Intent next;
        while ((next = shadowOf(screen.getApplication()).getNextStartedActivity()) != null) {
            assertEquals(CloudSelectionActivity.class.getName(), next.getComponent().getClassName());
            seen.add(next.getBooleanExtra("backup", true) ? "backup" : "restore");
        }
        return seen;
    }
}
