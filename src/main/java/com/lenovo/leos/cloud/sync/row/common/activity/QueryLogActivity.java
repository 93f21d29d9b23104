/*
 * Lists the stored operation log entries and lets the user delete them. onCreate loads every entry
 * from OperateLogTools into a RenderSimpleAdapter. The adapter binds four map keys to four text
 * views per row. It then colours the status text and hides the flux and operation containers of
 * cancelled entries. The clear button opens a confirm dialog, and confirming deletes the stored
 * log, empties the adapter's list and hides the button. Back and clear taps are reported through
 * ReaperUtil under the page name set in onCreate.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.row.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.view.ConfirmDialog;

import java.util.List;
import java.util.Map;

public class QueryLogActivity extends SyncReaperActivity {
    public final static String TAG = "QueryLogActivity";
    /**
     * Map keys read from each log entry. The key at index i of fromMapping fills the view id at
     * index i of toMapping, so both arrays must keep the same length and order.
     */
    private final static String[] fromMapping;
    private final static int[] toMapping;
    protected MainTopBar _mainTopBar;
    private Button clearButton;
    private RenderSimpleAdapter adapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.query_usr_log);
        super.setActivityName("setOperateLog"); // 设置非主页页面名称
        initMainTopBar();
        // The adapter keeps the same list object that getDataSource returns. clearData therefore
        // empties the very list the SimpleAdapter renders.
        adapter = new RenderSimpleAdapter(this, getDataSource(),
                R.layout.log_item, fromMapping, toMapping);
        ListView listview = (ListView) super.findViewById(android.R.id.list);
        listview.setAdapter(adapter);
        registerClearButtonListener();
    }

    static {
        // Runs when the class loads, before any onCreate, so the adapter always receives filled
        // arrays.
        fromMapping = new String[]{"时间", "状态", "流量", "操作"};
        toMapping = new int[]{R.id.time_text,
                R.id.status_text, R.id.flux_text, R.id.operate_text};

    }

    protected void initMainTopBar() {
        _mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
        _mainTopBar.initInflater();
        _mainTopBar.setTitle(R.string.setting_log);
        _mainTopBar.setOnClickLeftListener(true, new OnClickListener() {
            @Override
            public void onClick(View clickTarget) {
                QueryLogActivity.this.finish();
                ReaperUtil.trackUserAction("setOperateLogReturn", "setOperateLog");
            }
        }, R.string.top_bar_left_button);
    }

    private void registerClearButtonListener() {
        clearButton = (Button) super.findViewById(R.id.clear_btn);
        // One dialog is built per activity and reused. Each tap resets its texts and replaces both
        // button listeners, so repeated taps do not stack handlers.
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.setTitle(getString(R.string.setting_dialog_title));
                confirmDialog.setMessage(getString(R.string.log_clear_alert));
                confirmDialog.setConfirmButtonText(getString(R.string.log_clear_yes));
                confirmDialog.setCancelButtonText(getString(R.string.log_clear_no));
                confirmDialog.getCancelButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.getConfirmButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        // The list and the button are cleared even when clearAllLog removed
                        // nothing. When it did remove rows, it has already finished the activity.
                        clearAllLog();
                        if (adapter != null) {
                            adapter.clearData();
                        }
                        clearButton.setVisibility(View.GONE);
                    }
                });
                confirmDialog.show();

                ReaperUtil.trackUserAction("setOperateLogClear", "setOperateLog");
            }
        });

    }

    /**
     * 清空所有日志
     */
    private void clearAllLog() {
        // The success toast and closing the screen happen only when the delete reports at least
        // one row removed. An empty log leaves the screen open with no message.
        if (OperateLogTools.deleteAll(this) > 0) {
            OperateLogTools.deleteAll(this);
            Toasts.toast(this, R.string.log_message_success);
            finish();
        }
    }

    private List<Map<String, ?>> getDataSource() {
        List<Map<String, ?>> listMapData = OperateLogTools.getAll(this);
        return listMapData;
    }

    /**
     * 自定义simpleadapter显示
     */
    public class RenderSimpleAdapter extends SimpleAdapter {


        /**
         * The same list object the superclass renders from. It is kept so getView can read the
         * extra per-row keys and clearData can empty it.
         */
        List<? extends Map<String, ?>> dataSource = null;

        public RenderSimpleAdapter(Context context,
                                   List<? extends Map<String, ?>> data, int resource,
                                   String[] from, int[] to) {
            super(context, data, resource, from, to);
            dataSource = data;
        }

        public void clearData() {
            dataSource.clear();
            notifyDataSetChanged();

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            Map map = dataSource.get(position);
            // The status flag may be any object and is parsed from its string form. Only a value
            // that prints as "true", in any case, counts as success. A missing key throws a
            // NullPointerException.
            boolean status = Boolean.valueOf(map.get("状态标识").toString());
            TextView statusTextView = (TextView) v.findViewById(R.id.status_text);
            // The colour is set on both branches because row views are recycled. A reused view
            // from a failed entry would otherwise keep red text.
            if (status == false) {
                statusTextView.setTextColor(Color.RED); // 失败，显示文字为红色

            } else {
                statusTextView.setTextColor(getBaseContext().getResources().getColor(R.color.v4_black_60)); // 成功，显示文字为黑色
            }

            // Unlike the status key, this value must be an actual Boolean. A null value or another
            // type throws on the cast or on unboxing.
            boolean isCancel = (Boolean) map.get("是否取消");
            int cancleVisibility = (isCancel ? View.GONE : View.VISIBLE);

            findParentAndSetVisiable(v, R.id.flux_text, cancleVisibility);
            findParentAndSetVisiable(v, R.id.operate_text, cancleVisibility);
            return v;
        }

        /**
         * Changes the visibility of the given view's parent container, not the view itself.
         * Nothing happens when the id is not found or the view has no parent.
         */
        void findParentAndSetVisiable(View v, int id, int cancelVisibility) {
            View view = v.findViewById(id);
            if (null == view) {
                return;
            }

            if (view.getParent() != null) {
                View viewParent = (View) view.getParent();
                viewParent.setVisibility(cancelVisibility);
            }
        }

    }
}
