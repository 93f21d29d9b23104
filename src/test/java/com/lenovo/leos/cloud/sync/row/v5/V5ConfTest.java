package com.lenovo.leos.cloud.sync.row.v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class V5ConfTest {

    @Test
    public void eulaAgreementIsKeptInTheSettingsFile() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(V5Conf.INSTANCE.isEulaAgreed(context));
        V5Conf.INSTANCE.setEulaAgreed(context, true);
        assertTrue(V5Conf.INSTANCE.isEulaAgreed(context));
        assertTrue(context.getSharedPreferences("sync_helper_preference", Context.MODE_PRIVATE)
                .getBoolean("lesync.V5.CFG.EULA.AGREE", false));
    }

    @Test
    public void resourcesComeFromTheAaptPackage() {
        assertEquals("Backup", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
