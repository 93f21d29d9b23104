package com.lenovo.leos.cloud.sync.row.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.Phone;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.SYNCitApplication;
import com.lenovo.leos.cloud.sync.row.TestPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestApp.fresh();
    }

    @Test
    public void launcherLeadsThroughTheEulaToTheFourPagesWithTheirCounts() throws Exception {
        TestPhone phone = TestPhone.install();
        long now = System.currentTimeMillis();
        phone.call("5550001", 1, now, 30);
        phone.call("5550002", 2, now, 30);
        phone.sms("5550001", "Hello", 1, now);
        assertTrue(Phone.app() instanceof SYNCitApplication);

        Activity splash = Phone.launch();
        assertTrue(splash instanceof SplashScreenActivity);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.eula_pan).getVisibility());
        Phone.click(splash, R.id.enter_btn);
        Phone.grantPermissions(splash);
        Phone.wait(2);
        MainActivity2 main = Phone.openStarted(MainActivity2.class);

        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        Phone.click(main, R.id.navigationSms);
        assertEquals(MainActivity2.SMS_PAGER, pager.getCurrentItem());
        Phone.until(() -> "1".equals(localCount(pager, R.string.backup_sms)));
        Phone.click(main, R.id.navigationCalllog);
        assertEquals(MainActivity2.CALLLOG_PAGER, pager.getCurrentItem());
        Phone.until(() -> "2".equals(localCount(pager, R.string.backup_calllog)));
        Phone.click(main, R.id.navigationBox);
        assertEquals(MainActivity2.BOX_PAGER, pager.getCurrentItem());
    }

    @Test
    public void eulaAgreementIsKeptAndThePolicyLinkOpensTheBrowser() throws Exception {
        Activity declined = Phone.launch();
        declined.onBackPressed();
        assertTrue(declined.isFinishing());

        Activity splash = Phone.launch();
        TextView policy = (TextView) splash.findViewById(R.id.policy_txt);
        Spanned text = (Spanned) policy.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(policy);
        Intent browser = Phone.started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https", browser.getData().getScheme());

        Phone.click(splash, R.id.enter_btn);
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        assertEquals(View.GONE, Phone.launch().findViewById(R.id.eula_pan).getVisibility());
    }

    @Test
    public void launchExtrasChooseTheFirstPageAndABackWithoutTheExitDialog() {
        Intent intent = new Intent(Phone.app(), MainActivity2.class)
                .putExtra(MainActivity2.DEFAULT_ITEM, "smsMain")
                .putExtra(MainActivity2.IS_SHOW_FINISH_DLG, false);
        MainActivity2 main = Phone.open(MainActivity2.class, intent);
        assertEquals(MainActivity2.SMS_PAGER, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backOffersToLeaveTheAppOrToOpenItsStorePage() {
        Activity settings = Phone.open(SyncSettingActivity.class);
        ActivityController<MainActivity2> screen = Robolectric.buildActivity(MainActivity2.class,
                new Intent(Phone.app(), MainActivity2.class)).setup();
        MainActivity2 main = screen.get();
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());

        exit.findViewById(R.id.ll_exit_checkupdate).performClick();
        Intent store = Phone.started();
        assertEquals("market", store.getData().getScheme());
        assertEquals("com.android.vending", store.getPackage());

        exit.findViewById(R.id.ll_exit).performClick();
        assertTrue(main.isFinishing());
        screen.pause();
        Phone.until(settings::isFinishing);
    }

    /** The local count on the page whose backup button reads backupTitle. */
    private static String localCount(ViewPager pager, int backupTitle) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (Phone.texts(page).contains(page.getContext().getString(backupTitle))) {
                return ((TextView) page.findViewById(R.id.number_local)).getText().toString();
            }
        }
        return null;
    }
}
