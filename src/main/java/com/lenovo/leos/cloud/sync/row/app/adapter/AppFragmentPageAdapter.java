/*
 * Pages through a list of fragments supplied by setFragments, which must be called before the
 * pager asks for getItem or getCount. When the list is replaced, fragments the FragmentManager
 * already holds under the pager's generated tags are swapped for the new ones at the same
 * positions. notifyDataSetChanged then asks each BaseFragment to reload its data.
 */
package com.lenovo.leos.cloud.sync.row.app.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.fragment.BaseFragment;

import java.util.List;

public class AppFragmentPageAdapter extends FragmentPagerAdapter{
	private FragmentManager fm;
	private List<Fragment> fragments;
	
	public AppFragmentPageAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.fm = fm;
	}

	@Override
	public Fragment getItem(int i) {
		return fragments.get(i);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		for (Fragment f : fragments) {
			if(f instanceof BaseFragment){
				try {
					((BaseFragment)f).reloadAndUpdate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setFragments(List<Fragment> fragments){
		this.fragments = fragments;
		// Any failure while swapping fragments is swallowed, so the new list is still kept.
		try {
			clearCacheFragment();
		} catch (Exception e) {}
	}
	
	private void clearCacheFragment(){
		if(hasFragments()){
			FragmentTransaction ft = fm.beginTransaction();
			for (int i = 0; i < fragments.size(); i++) {
				Fragment f = fm.findFragmentByTag(makeFragmentName(i));
				// Only positions that already have a tagged fragment are swapped; other positions
				// are left for the pager to create through getItem.
				if(f != null) {
					ft.remove(f);
					ft.add(R.id.app_view_pager, fragments.get(i), makeFragmentName(i));
				}
			}
			ft.commitAllowingStateLoss();
			// Runs the committed transaction at once, so the reload below sees the swapped
			// fragments.
			fm.executePendingTransactions();
			notifyDataSetChanged();
		}
	}
	private boolean hasFragments(){
		return null != fragments && fragments.size() > 0;
	}
	
	private String makeFragmentName(long position) {
		// Matches the "android:switcher:<viewId>:<position>" tag format that FragmentPagerAdapter
		// gives its fragments.
		return "android:switcher:" + R.id.app_view_pager + ":" + position;
	}
}
