package com.lenovo.leos.cloud.sync.row.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.common.view.v4.SettingItemBase;
import com.lenovo.leos.cloud.sync.row.Phone;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.TestApp;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.view.ConfirmDialog;
import com.lenovo.lsf.lenovoid.ui.PsLoginActivity;
import com.lenovo.lsf.lenovoid.userauth.LocalUserStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SettingsTest {

    @Before
    public void setUp() {
        TestApp.fresh();
    }

    @Test
    public void eachRowOpensItsScreenOrFlipsItsSwitch() {
        MainActivity2 main = Phone.open(MainActivity2.class);
        main.findViewById(R.id.right_text_btn).performClick();
        Activity settings = Phone.openStarted(SyncSettingActivity.class);

        assertEquals(WifiAutoSyncActivity.class.getName(), open(settings, R.string.wifi_auto_sync_setting));
        assertEquals(CommonProblemActivity.class.getName(), open(settings, R.string.setting_common_problem));
        assertEquals(UserAdviceActivity.class.getName(), open(settings, R.string.setting_advice));
        assertEquals(AboutActivity.class.getName(), open(settings, R.string.setting_about));
        assertEquals(PsLoginActivity.class.getName(), open(settings, R.string.sync_setting_account));
        tap(settings, R.string.setting_privacy_statement);
        Intent policy = Phone.started();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https", policy.getData().getScheme());

        assertTrue(SettingTools.readBoolean(settings, "AUTO_CONTACT_PHOTO", true));
        tap(settings, R.string.sync_setting_autocontactphoto);
        assertFalse(SettingTools.readBoolean(settings, "AUTO_CONTACT_PHOTO", true));
        tap(settings, R.string.sync_setting_autocontactphoto);
        assertTrue(SettingTools.readBoolean(settings, "AUTO_CONTACT_PHOTO", true));
    }

    @Test
    public void wlanChoicesAreKeptWhenLeavingTheScreen() {
        ActivityController<WifiAutoSyncActivity> screen = Robolectric.buildActivity(WifiAutoSyncActivity.class).setup();
        SettingItemBase contacts = (SettingItemBase) screen.get().findViewById(R.id.contact_setting_aotu_sync_wifi);
        assertFalse(contacts.isChecked());
        contacts.performClick();
        screen.pause().stop();
        assertTrue(SettingTools.readBoolean(screen.get(), "CONTACT_IS_AUTO_SYNC", false));
        assertTrue(SettingTools.readBoolean(screen.get(), "EASY_SYNC_SETTING_AUTO_SYNC", false));
        assertTrue(((SettingItemBase) Phone.open(WifiAutoSyncActivity.class)
                .findViewById(R.id.contact_setting_aotu_sync_wifi)).isChecked());
    }

    @Test
    public void operationLogIsShownAfterSignInAndCanBeClearedTillItIsEmpty() {
        LocalUserStore.setUserName(Phone.app(), "ann");
        TaskInfo backup = new TaskInfo(2);
        backup.operationType = 1;
        backup.result = 0;
        backup.countOfAdd = 2;
        OperateLogTools.save(Phone.app(), Messagebuilder.newMessageBuilder(Phone.app()).buildUserLog(backup, null));

        tap(Phone.open(SyncSettingActivity.class), R.string.setting_log);
        QueryLogActivity log = Phone.openStarted(QueryLogActivity.class);
        ListView entries = (ListView) log.findViewById(android.R.id.list);
        assertEquals(1, entries.getCount());
        assertTrue(Phone.texts(entries).toString().contains("back up ( call log ) succeeded"));

        Phone.click(log, R.id.clear_btn);
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getConfirmButton().performClick();
        assertTrue(log.isFinishing());
        assertEquals(Phone.app().getString(R.string.log_message_success), ShadowToast.getTextOfLatestToast());
        tap(Phone.open(SyncSettingActivity.class), R.string.setting_log);
        Phone.until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(Phone.app().getString(R.string.log_message_alert), ShadowToast.getTextOfLatestToast());
        assertEquals(null, Phone.started());
    }

    @Test
    public void faqAnswersOpenUnderTheirQuestions() {
        CommonProblemActivity faq = Phone.open(CommonProblemActivity.class);
        ExpandableListView list = (ExpandableListView) faq.findViewById(R.id.faq_list);
        String answer = faq.getResources().getStringArray(R.array.frequency_answer)[1];
        assertFalse(Phone.texts(list).contains(answer));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Phone.until(() -> Phone.texts(list).contains(answer));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheStorePage() {
        AboutActivity about = Phone.open(AboutActivity.class);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        Phone.click(about, R.id.update_version_layout);
        Intent store = Phone.started();
        assertEquals("market", store.getData().getScheme());
        Phone.click(about, R.id.contact_us_layout);
        assertEquals("mailto", Phone.started().getData().getScheme());
    }

    /** Taps the settings row labelled label. */
    private static void tap(Activity settings, int label) {
        ListView rows = (ListView) settings.findViewById(R.id.settingListview);
        String text = settings.getString(label);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.setting_feature_text);
            if (title != null && title.getText().toString().equalsIgnoreCase(text)) {
                row.findViewById(R.id.items).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row and gives the screen it opened. */
    private static String open(Activity settings, int label) {
        tap(settings, label);
        return Phone.started().getComponent().getClassName();
    }
}
