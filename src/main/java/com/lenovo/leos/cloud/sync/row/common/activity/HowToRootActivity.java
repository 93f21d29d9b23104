/*
 * Shows a static help page about rooting under a top bar with the root title, a left button that
 * finishes the activity and a hidden right button. Every sync hook of the base class is left
 * empty, so the page starts no task and loads no statistics or account name.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.os.Bundle;
import android.view.View;

import com.lenovo.leos.cloud.sync.row.R;

public class HowToRootActivity extends SingleTaskActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_to_root_layout);
        initMainTopBar();
    }

    @Override
    protected void initLeftForMainTopBar() {
        _mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
            public void onClick(View clickTarget) {
                HowToRootActivity.this.finish();
            }
        }, R.string.top_bar_left_button);
        // The right button is hidden as part of the left-button setup, so it stays hidden once the
        // top bar is initialised.
        _mainTopBar.unvisibilityRightButton();
    }

    @Override
    protected void initMainTopBarTitle() {
        _mainTopBar.setTitle(R.string.konw_about_root);
    }

    @Override
    protected void setCustomContentView() {
    }

    @Override
    protected void initSyncButton() {
    }

    @Override
    protected void initStatisticsData() {
    }

    @Override
    protected void refreshCloudData() {
    }


    @Override
    protected void showAccountName(String userName) {
    }

}
