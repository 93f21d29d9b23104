/*
 * Shows a checkable list whose adapter a subclass builds off the UI thread in doLoad. onCreate
 * wires the top bar, the list with a loading empty view, and the button area. It then starts
 * LoadDataTask right away if the permission check is done or the device is below API 23; otherwise
 * checkPermissionsFinish starts it. The task swaps the empty view between the loading and error
 * tabs and reports the outcome to onLoaded. SelectionAdapter draws SelectItem rows and toggles an
 * item's checked flag when its row is clicked, keeping the selection state in the items
 * themselves.
 */
package com.lenovo.leos.cloud.sync.row.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;

import java.util.Arrays;
import java.util.List;

/**
 * 带有可勾选列表的Activity, 子类只需重写：
 * 1、doLoad，获取数据
 */

public abstract class SelectionActivity<T>  extends SyncReaperActivity {
    /**
     * Assigned in onCreate; both setTitle overrides use it, so they need onCreate to have run
     * first.
     */
    protected MainTopBar topBar;
    
    private ListView mListView;//listView的id在v4_selection_layout.xml中
    protected View buttonDiv;
    protected Button button;
    
    /**
     * Holds the most recent load task; initLoadTask replaces it on each call.
     */
    private LoadDataTask mLoadDataTask;

	/**
	 * Keeps the window title and the visible top bar title in step.
	 */
	@Override
    public void setTitle(CharSequence title) {
    	super.setTitle(title);
    	this.topBar.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
    	super.setTitle(titleId);
    	this.topBar.setTitle(titleId);
    }

    
    public ListView getList() {
    	return mListView;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.v4_selection_layout);
        
        this.topBar = (MainTopBar) this.findViewById(R.id.mainTopBar);
        this.topBar.initInflater();
        this.topBar.setOnClickLeftListener(true, new View.OnClickListener() {
            public void onClick(View v) {
                SelectionActivity.this.finish();
            }
        }, 0);
        
        // The layout's own title bar is hidden because the top bar shows the title.
        this.findViewById(R.id.title_bar).setVisibility(View.GONE);
        
        this.mListView = (ListView) this.findViewById(R.id.selection_list);
        View emptyView = this.findViewById(R.id.app_loading_tab);
        // Until an adapter is set, the list shows this loading view in its place.
        this.mListView.setEmptyView(emptyView);
        
        this.buttonDiv = this.findViewById(R.id.operation_layout);
        this.button = (Button) this.buttonDiv.findViewById(R.id.backupButton);
        // Runtime permissions only exist from API 23, so older devices load at once; on newer
        // ones, if the check is still running, checkPermissionsFinish starts the load instead.
        if (isCheckPermissionFinish) {
            initLoadTask();
        } else if (Build.VERSION.SDK_INT < 23) {
            initLoadTask();
        }
    }

    @Override
    protected void checkPermissionsFinish() {
        // Runs when the permission check ends; this is the path that starts the load when onCreate
        // did not.
        super.checkPermissionsFinish();
        initLoadTask();
    }

    protected void initLoadTask() {
        // A new task object is made per call, as an AsyncTask instance can be executed only once.
        this.mLoadDataTask = new LoadDataTask();
        this.mLoadDataTask.execute(this);
    }


    /**
     * 在后台线程加载数据，返回列表的Adapter
     */
    protected abstract ArrayAdapter<T> doLoad(Context context);


    @SuppressWarnings("rawtypes")
    public class LoadDataTask extends AsyncTask<Context, Void, ArrayAdapter<?>> {
        @SuppressWarnings("unchecked")
        @Override
        protected ArrayAdapter<?> doInBackground(Context... params) {
            // Only the first argument is used; initLoadTask passes the activity itself.
            Context ctx = params[0];
            // doLoad runs here on a background thread, so it must not touch views.
            return doLoad(ctx);
        }

        @Override
        protected void onPostExecute(ArrayAdapter<?> result) {
            // A null adapter means the load failed. The list then stays without an adapter, and
            // its empty view switches from the loading tab to the error tab. onLoaded gets true on
            // success and false on failure.
            if (result != null) {
                mListView.setAdapter(result);
                onLoaded(true);
            } else {
                View emptyView2 = SelectionActivity.this.findViewById(R.id.app_group_error_tab);
                mListView.setEmptyView(emptyView2);
                onLoaded(false);
            }
        }

        @Override
        protected void onPreExecute() {
            // Resets the empty view to the loading tab before each load, so a load after a failure
            // shows loading again instead of the error tab.
            View emptyView2 = SelectionActivity.this.findViewById(R.id.app_loading_tab);
            mListView.setEmptyView(emptyView2);
        }
    }
    
    /**
     * Hook called on the UI thread after each load with its outcome; empty by default.
     */
    protected void onLoaded(boolean blist) {	//让子类可以方便的重载
    }
    
    /**
     * Rows are read as SelectItem, so T must be SelectItem or a subclass; any other type fails
     * with a ClassCastException in getView.
     */
    public class SelectionAdapter extends ArrayAdapter<T> implements View.OnClickListener {
        private LayoutInflater inflater;//因为需要在getView里面使用，所以设成私有成员变量
        private int layoutId;
        
        public SelectionAdapter(Context context, List<T> objects) {
            super(context, R.layout.v4_selection_row, //getView中具体来inflate, 本参数没用
                    R.id.item_name, objects);
            this.inflater = LayoutInflater.from(context);
            this.layoutId = R.layout.v4_selection_row;
        }

        public SelectionAdapter(Context context, T[] objects) {
            // Arrays.asList gives a fixed-size list, so add or remove on this adapter throws
            // UnsupportedOperationException.
            this(context, Arrays.asList(objects));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(layoutId, parent, false);
                // The listener is set only when a row is first inflated; recycled rows keep it.
                convertView.setOnClickListener(this);
            }
            //get data
            SelectItem item = (SelectItem) this.getItem(position);
            this.updateRow(convertView, item);
            
            //row click reads the item from the tag
            convertView.setTag(item);
            return convertView;
        }
        
        private void updateRow(View convertView, SelectItem item) {
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.item_checkbox);
            cb.setChecked(item.checked);
            
            TextView nameView = (TextView) convertView.findViewById(R.id.item_name);
            // titleId is a string resource id, so the setText(int) overload looks up the text.
            nameView.setText(item.titleId);
            
            TextView countView = (TextView) convertView.findViewById(R.id.item_count);
            // A count of 5 is shown as (5).
            countView.setText(String.format("(%d)", item.count));
            
            // Rows with a count of 0 are disabled, so taps on them don't toggle the item.
            convertView.setEnabled(item.count > 0);
        }
        
        @Override
        public void onClick(View v) {
            SelectItem item = (SelectItem) v.getTag();
            if (item != null) {
                // The flag lives on the item, not the view, so it survives row recycling;
                // updateRow redraws the checkbox at once.
                item.checked = !item.checked;
                updateRow(v, item);
            }
        }
    }     
}
