package com.lenovo.leos.cloud.sync.row.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.common.activity.AutoDownloadUpdate;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** An update download that another app or a notification starts by its parameters. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest {

    @Test
    public void theDownloadGoesToTheUpdateServiceOnlyWithASize() throws Exception {
        Application app = TestApp.fresh();
        JSONObject params = new JSONObject().put("DownloadURL", URLEncoder.encode("https://updates.test/sync.apk", "UTF-8"))
                .put("Size", "").put("FileName", "sync.apk").put("PackageId", "7").put("ChannelKey", "row");
        download(params);
        assertNull(ShadowToast.getTextOfLatestToast());

        // the update service stand-in starts no download and says so
        download(params.put("Size", "2048"));
        assertEquals(app.getString(R.string.version_update_message2), ShadowToast.getTextOfLatestToast());
    }

    private void download(JSONObject params) {
        Robolectric.buildActivity(AutoDownloadUpdate.class, new Intent().putExtra("params", params.toString()))
                .setup();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
