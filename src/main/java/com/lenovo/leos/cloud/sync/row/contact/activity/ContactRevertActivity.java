/*
 * Hosts the recycle bin screen, a ViewPager of fragments (here a single RecycleBinFragment) under
 * a two-sided tab toggle. The pager adapter is built up front but attached only after login
 * succeeds; a failed login reports the error and closes the screen. Fragments report their display
 * state through OnStateChangeListener, and onStateChanged swaps between the pager and the loading,
 * network error and blank panels. The error panel's refresh button reloads the fragment on the
 * current page, and its settings button opens network settings.
 */
package com.lenovo.leos.cloud.sync.row.contact.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.layout.TabToggleButton;
import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.common.activity.IOSActivity;
import com.lenovo.leos.cloud.sync.row.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.row.contact.adapter.ContactFragmentPageAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContactRevertActivity extends IOSActivity implements OnStateChangeListener {
    /**
     * Assigned before loginAuthenticator below; field initializers run in order, so the
     * authenticator receives this activity.
     */
    private Activity mContext = this;
    private TabToggleButton mToggleButton;
    private ViewPager mViewPager;
    private ContactFragmentPageAdapter adapter;
    /**
     * Starts at STATE_NOT_INIT, so the first state reported always passes the change check in
     * onStateChanged.
     */
    private int currentState = STATE_NOT_INIT;
    
    LoginAuthenticator loginAuthenticator = new LoginAuthenticator(mContext);
    
    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.contact_revert_layout);
        setTitle(R.string.recycle_bin);
        
        mToggleButton = (TabToggleButton)findViewById(R.id.contact_revert_tab);
        mViewPager = (ViewPager)findViewById(R.id.revert_view_pager);
        ImageView blankImage = (ImageView) findViewById(R.id.blank_bg);
        blankImage.setImageResource(R.drawable.img_recycle_bin_empty);
        // The loading panel starts hidden and reappears only through onStateChanged with
        // STATE_LOADING.
        findViewById(R.id.app_loading_tab).setVisibility(View.GONE);
        
        View.OnClickListener networkButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // One listener serves both error-panel buttons. Any id other than the settings
                // button counts as refresh, which asks the fragment on the current page to load
                // its data again.
                if(v.getId() == R.id.app_list_set) {
                    Networks.opentNetworkSettingActivity(mContext);
                } else {
                    BaseFragment fragment = (BaseFragment) adapter.getItem(mViewPager.getCurrentItem());
                    fragment.initPageData();
                }
			}
		};
        findViewById(R.id.app_list_set).setOnClickListener(networkButtonListener);
        findViewById(R.id.app_list_refresh).setOnClickListener(networkButtonListener);
        
        mToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mViewPager != null) {
					// The left half selects page 0; any other click target selects page 1.
					if(v.getId() == R.id.tab_toggle_left) {
						mViewPager.setCurrentItem(0);
					} else {
						mViewPager.setCurrentItem(1);
					}
				}
			}
		});
        initFragments();
        loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback(){
            @Override
            public void onSuccess(String accountName ,String imei) {
                // The adapter is attached only here, so the pager creates no page before login
                // succeeds.
                mViewPager.setAdapter(adapter);
                mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }
                    @Override
                    public void onPageSelected(int position) {
                        // Keeps the toggle in step with swipes and lets the newly shown fragment
                        // react to being entered.
                        mToggleButton.setButtonSelected(position);
                        BaseFragment fragment = (BaseFragment) adapter.getItem(position);
                        if(fragment != null) {
                            fragment.onPageEntered();
                        }
                    }
                });
                mViewPager.setCurrentItem(0);

            }
            
            @Override
            public void onServerUnReachable() {
            }
            
            @Override
            public void onFail(int errorCode, String errorMsg) {
                processAuthFail(errorCode, errorMsg);
                // The screen closes after processAuthFail has reported the failure.
                finish() ;
            }
        });
       
    }
    
    private void initFragments() {
        List<BaseFragment> fragments = getFragments();
        adapter = new ContactFragmentPageAdapter(getSupportFragmentManager(), fragments);
    }

    private List<BaseFragment> getFragments(){
        List<BaseFragment> fragments = new ArrayList<BaseFragment>();
        fragments.add(RecycleBinFragment.newInstance());
        return fragments;
    }

	@Override
	public void onUpdateCount() {
		
	}
	
	@Override
	public void onUpdateCount(int newCount) {
		
	}
	 
	@Override
	public void onStateChanged(int newState) {
	    Log.d("##########", "state:" + newState);
	    // A repeated report of the current state is ignored.
	    if(currentState != newState) {
	        currentState = newState;
	        View applicationLoadingTab = findViewById(R.id.app_loading_tab);
	        View applicationGroupErrorTab = findViewById(R.id.app_group_error_tab);
	        View blankTab = findViewById(R.id.app_blank_tab);
	        TextView blankInfo = (TextView)findViewById(R.id.blank_info);
	        
	        // Everything is hidden first, then the switch shows the one panel for the new state.
	        // No case shows the toggle button again. States without a case, such as
	        // STATE_INTO_LOADING, leave every panel hidden.
	        applicationGroupErrorTab.setVisibility(View.GONE);
	        applicationLoadingTab.setVisibility(View.GONE);
	        blankTab.setVisibility(View.GONE);
	        
	        mToggleButton.setVisibility(View.GONE);
	        mViewPager.setVisibility(View.GONE) ;
	        switch (newState) {
	        case STATE_NORMAL:
	            mViewPager.setVisibility(View.VISIBLE);
	            Log.d("State", "STATE_NORMAL");
	            break;
	        case STATE_LOADING: //正在加载
	            mViewPager.setVisibility(View.GONE) ;
	            applicationLoadingTab.setVisibility(View.VISIBLE);
	            break;
	        case STATE_NETWORK_ERROR:
	            applicationGroupErrorTab.setVisibility(View.VISIBLE);
	            break;
	        case STATE_AUTH_ERROR:
	            blankTab.setVisibility(View.VISIBLE);
	            // Auth errors reuse the blank panel with a failure message.
	            blankInfo.setText(R.string.photo_authorization_failure);
	            break;
	        case STATE_EMPTY:
	            blankTab.setVisibility(View.VISIBLE);
	            blankInfo.setText(R.string.recycle_bin_empty_tip);
	            break;
	        }
	    }
	}

    @Override
    public void onFragmentUpdate() {
        
    }
}
