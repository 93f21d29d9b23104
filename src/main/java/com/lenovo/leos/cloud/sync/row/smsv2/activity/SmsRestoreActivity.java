/*
 * Reuses the tab and pager screen with the restore title and the restore versions of the three
 * fragments, and calls SmsUtil.restoreDefaultSmsApplication when destroyed.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.activity;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.restore.SmsRestoreContactFragment;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.restore.SmsRestoreContentFragment;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.restore.SmsRestoreTimeFragment;

import java.util.ArrayList;

public class SmsRestoreActivity extends SmsBackupActivity {

    @Override
    protected void initMaintopBar() {
        super.initMaintopBar();
        mainTopBar.setTitle(R.string.restore_sms);
    }

    @Override
    protected void initFragments() {
        fragments = new ArrayList<BaseFragment>();
        // Order must stay contact, time, content to match the tab indexes.
        fragments.add(new SmsRestoreContactFragment());
        fragments.add(new SmsRestoreTimeFragment());
        fragments.add(new SmsRestoreContentFragment());
    }

    @Override
    protected void onDestroy() {
        // Base teardown, including clearing the contact name cache, runs before the default SMS
        // application call.
        super.onDestroy();
        SmsUtil.restoreDefaultSmsApplication(this);
    }
}
