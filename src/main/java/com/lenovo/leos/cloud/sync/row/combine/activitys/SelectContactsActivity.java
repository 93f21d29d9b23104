/*
 * Lets the user tick contacts in a list and returns the ticked ones to the caller. onCreate builds
 * the list from the items field through SelectContactAdapter, whose mChecked flags line up with
 * items by position. The confirm listener turns those flags into a result of at least two
 * contacts, and the top bar's back button cancels instead. On destroy, a result with code 233
 * carrying the whole list is set.
 */
package com.lenovo.leos.cloud.sync.row.combine.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.combine.model.CheckItem;
import com.lenovo.leos.cloud.sync.row.combine.model.SelectContactAdapter;
import com.lenovo.leos.cloud.sync.row.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.row.combine.util.MergerContactDaoFactory;
import com.lenovo.leos.cloud.sync.row.common.activity.SingleTaskActivity;

import java.util.ArrayList;

/**
 * 选择联系人列表的activity
 */
public class SelectContactsActivity extends SingleTaskActivity {

    //确定按钮
    private Button comfirmButton;


    private MergeContactDao mergeContactDao;

    private SelectContactAdapter adapter;
    
    private ListView contactListView;
    private ArrayList<CheckItem> items = new ArrayList<CheckItem>();

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_contacts_layout);
        initMainTopBar();
        contactListView = (ListView) findViewById(R.id.contact_list);
        // Runs before the adapter is built, because the adapter is handed this same items list.
        getAllContacts();
        adapter = new SelectContactAdapter(this, items);
        contactListView.setAdapter(adapter);
        comfirmButton = (Button) findViewById(R.id.comfirm_button);
        comfirmButton.setOnClickListener(comfirmListener);
    }

    private void getAllContacts() {
        mergeContactDao = MergerContactDaoFactory.getMergeContactDao(this);
    }

    //确定按钮，用于返回选中的联系人，至少需选中两个
    private OnClickListener comfirmListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Walks mChecked by index and picks items.get(i), so both must keep the same length
            // and order. Two or more picks finish with RESULT_OK under the "items" key; fewer show
            // a toast and keep the screen open.
            ArrayList<CheckItem> cItems = new ArrayList<CheckItem>();
            for(int i=0;i<adapter.mChecked.size();i++){
                if(adapter.mChecked.get(i)){
                    cItems.add(items.get(i));
                }
            }
            if(cItems.size()>1){
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("items", cItems);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }else{
                Toast.makeText(SelectContactsActivity.this, R.string.at_least_select_two, Toast.LENGTH_SHORT).show();
            }
            
        }
    };

    /**
     * Sets result code 233 with every item, checked or not, under the same "items" key that the
     * confirm path uses.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("items", items);
        setResult(233,intent);
    }

    @Override
    protected void initMainTopBarTitle() {
        _mainTopBar.setTitle(R.string.select_contacts);
    }




    @Override
    protected void setCustomContentView() {
    }

    @Override
    protected void initLeftForMainTopBar() {
        _mainTopBar.setOnClickLeftListener(true, new OnClickListener() {
            public void onClick(View v) {
              // The back button sets RESULT_CANCELED with no data before finishing.
              setResult(Activity.RESULT_CANCELED);
              finish();
            }
          }, R.string.app_operate_btn_text_return);
    }


    @Override
    protected void initMainTopBar() {
        super.initMainTopBar();
    }

    @Override
    protected void refreshCloudData() {
    }

    @Override
    protected void initStatisticsData() {
    }

    @Override
    protected void showAccountName(String syncAccountName) {
    }

    @Override
    protected void initSyncButton() {
    }

}
