/*
 * Reuses the tab and pager screen with the operate title and operate versions of the three
 * fragments, and logs when the system saves or restores its state.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.activity;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.operate.SmsOperateContactFragment;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.operate.SmsOperateContentFragment;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.operate.SmsOperateTimeFragment;

import java.util.ArrayList;

public class SmsOperateActivity extends SmsBackupActivity {
    @Override
    protected void initMaintopBar() {
        super.initMaintopBar();
        // Runs after the base setup so the operate title replaces the backup title on the top bar.
        mainTopBar.setTitle(R.string.operate_sms);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("SmsOperateActivity", "system kill the activity");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("SmsOperateActivity", "system restore the activity");
    }

    /**
     * Order must stay contact, time, content to match the tab indexes.
     */
    @Override
    public void initFragments() {
        fragments = new ArrayList<BaseFragment>();
        fragments.add(new SmsOperateContactFragment());
        fragments.add(new SmsOperateTimeFragment());
        fragments.add(new SmsOperateContentFragment());
    }
}
