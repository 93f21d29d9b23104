/*
 * Shows the FAQ screen: an expandable list filled by FaqListAdapter under a top bar with the
 * problem title, whose left button finishes the activity. The sync hooks of the base class are
 * overridden with empty bodies, so this screen starts no task, loads no statistics and shows no
 * account name.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.lenovo.leos.cloud.sync.row.R;

public class CommonProblemActivity extends AbstractSyncActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initMainTopBar and the list lookup so both find their views in
        // it.
        setContentView(R.layout.setting_common_problem_layout);
        initMainTopBar();
        ExpandableListView mListView = (ExpandableListView) findViewById(R.id.faq_list);
        mListView.setAdapter(new FaqListAdapter(this, mListView));
        // A null indicator removes the default expand and collapse arrow from each group row.
        mListView.setGroupIndicator(null);
    }

    @Override
    protected void initMainTopBarTitle() {
        super.initMainTopBarTitle();
        _mainTopBar.setTitle(R.string.problem_title);
        _mainTopBar.visibilityLeftButton();
    }

    @Override
    protected void initLeftForMainTopBar() {
        super.initLeftForMainTopBar();
        _mainTopBar.setOnClickLeftListener(false, new View.OnClickListener() {
            public void onClick(View v) {
                CommonProblemActivity.this.finish();
            }
        }, R.string.top_bar_left_button);
    }

    @Override
    protected void setCustomContentView() {
    }

    @Override
    protected void initSyncButton() {
    }

    @Override
    protected void startTask(String id, String lpsust) {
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
