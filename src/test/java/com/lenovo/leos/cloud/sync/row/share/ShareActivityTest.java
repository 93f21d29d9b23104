package com.lenovo.leos.cloud.sync.row.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.row.share.activity.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the share screen for the way at index, types the text and taps Share. */
    private ShareActivity share(int index, String text) {
        Intent intent = new Intent(app, ShareActivity.class).putExtra("share_mod_index", index);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the permission request of the screen's start
        }
        ((EditText) activity.findViewById(R.id.share_text)).setText(text);
        ((MainTopBar) activity.findViewById(R.id.share_mainTopBar)).performClickRightButton();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void smsShareOpensTheComposerWithTheText() {
        ShareActivity activity = share(4, "  Back up with me  ");
        Intent compose = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        assertEquals("smsto:", compose.getDataString());
        assertEquals("Back up with me", compose.getStringExtra("sms_body"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void weixinShareSaysWeChatIsNotInstalled() {
        share(3, "Back up with me");
        assertEquals(app.getString(R.string.share_weixin_not_installed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void weiboWithoutSavedTokenReportsTheAuthFailureAndQzoneHandsTheTextOn() throws Exception {
        share(1, "Back up with me");
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.weibo_error_auth_faild), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        share(2, "Back up with me");
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Back up with me", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void blankTextIsNotShared() {
        ShareActivity activity = share(4, "   ");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.share_pls_input_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
    }
}
