package com.lenovo.leos.cloud.sync.row.contact.adapter;

import android.support.v4.app.FragmentManager;

import com.lenovo.leos.cloud.sync.row.contact.activity.BaseFragment;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.SmsFragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the contact recycle-bin screen: the same one-page-per-fragment adapter the SMS screens use.
 */
public class ContactFragmentPageAdapter extends SmsFragmentPagerAdapter {

    public ContactFragmentPageAdapter(FragmentManager fm, List<BaseFragment> fragments) {
        super(fm, fragments);
    }
}
