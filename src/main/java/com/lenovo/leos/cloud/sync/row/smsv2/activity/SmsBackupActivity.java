/*
 * Hosts a three-page SMS selection screen (by contact, by time, by content) in a ViewPager kept in
 * step with a tab bar: tab clicks and slides move the pager, and page changes move the tab
 * highlight and hide the keyboard. onCreate calls initMaintopBar, builds the tab bar, then calls
 * initFragments before giving the pager its adapter, so subclasses swap the title and fragment set
 * by overriding those two hooks. The contact name cache is cleared when the activity is destroyed.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lenovo.leos.cloud.sync.common.compnent.v4.TopSlidebar;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.SmsContactFragment;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.SmsContentFragment;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.SmsFragmentPagerAdapter;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.SmsTimeFragment;
import com.lenovo.leos.cloud.sync.row.smsv2.util.ContactNameCache;

import java.util.ArrayList;
import java.util.List;

public class SmsBackupActivity extends FragmentActivity implements
        TopSlidebar.OnSlideBarChangeListener{

    /**
     * Page indexes, which must match the order fragments are added in initFragments.
     */
    private static final int TAB_CONTACT = 0;
    private static final int TAB_TIME = 1;
    private static final int TAB_CONTENT = 2;

    /**
     * Offscreen limit of two pages each side, so with three pages all fragments stay alive and
     * keep their state while switching tabs.
     */
    private static final int TOTAL_PAGE = 2;

    protected MainTopBar mainTopBar;

    protected ViewPager viewPager;

    protected TopSlidebar mToggleButton;

    protected List<BaseFragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_backup_layout);
        initMaintopBar();
        mToggleButton = (TopSlidebar) findViewById(R.id.sms_tab);
        CharSequence contactTitle = getResources().getString(R.string.sms_choose_contact);
        CharSequence timeTitle = getResources().getString(R.string.sms_choose_time);
        CharSequence contentTitle = getResources().getString(R.string.sms_choose_content);

        mToggleButton.initInflater(contactTitle, timeTitle, contentTitle);
        mToggleButton.setOnSlideBarChangeListener(this);
        // viewPager is assigned further down, which works because clicks only arrive after
        // onCreate has finished.
        mToggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.tab_toggle_left) { // 按联系人
                    viewPager.setCurrentItem(TAB_CONTACT);
                } else if (id == R.id.tab_toggle_middle) { // 按日期
                    viewPager.setCurrentItem(TAB_TIME);
                } else if (id == R.id.tab_toggle_right) { // 按关键词
                    viewPager.setCurrentItem(TAB_CONTENT);
                }
            }
        });

        viewPager = (ViewPager) findViewById(R.id.sms_view_pager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                // Keeps the tab highlight in step when the page is changed by swiping.
                mToggleButton.clickTabState(page);
                hideKeyboard();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });
        // Fragments must exist before the adapter is built from them.
        initFragments();
        viewPager.setAdapter(new SmsFragmentPagerAdapter(getSupportFragmentManager(),fragments));
        viewPager.setOffscreenPageLimit(TOTAL_PAGE);
    }


    protected void initFragments() {
        fragments = new ArrayList<BaseFragment>();
        fragments.add(new SmsContactFragment());
        fragments.add(new SmsTimeFragment());
        fragments.add(new SmsContentFragment());
    }


    /**
     * The back button finishes the activity and clears the current task holder; subclasses call
     * this first and then replace the title.
     */
    protected void initMaintopBar() {
        mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
        mainTopBar.initInflater();
        mainTopBar.setTitle(R.string.backup_sms);
        mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SmsBackupActivity.this.finish();
                TaskHoldersManager.clearCurrentTask();
            }
        }, R.string.lesync_common_top_bar_left_button);
        if (mainTopBar != null) {
            // Copies the top bar title into the activity title.
            setTitle(mainTopBar.getTitle());
        }
    }

    /**
     * 隐藏软键盘
     */
    protected final void hideKeyboard() {
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly; nothing is done
        // when no view has focus.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View currView = getCurrentFocus();
        if (inputMethodManager != null && currView != null) {
            inputMethodManager.hideSoftInputFromWindow(currView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onSlideBarChanged(int tabState) {
        // Animates to the page matching the tab index from the slide bar.
        viewPager.setCurrentItem(tabState, true);
    }

    @Override
    protected void onDestroy() {
        ContactNameCache.clear();
        super.onDestroy();
    }

}
