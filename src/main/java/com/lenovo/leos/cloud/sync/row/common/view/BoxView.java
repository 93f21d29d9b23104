/*
 * Grid of tool entries whose titles and icons come from two parallel resource arrays. Each cell is
 * tagged with its position and reports clicks to this view, which maps positions 0 to 4 to
 * activities or the app market and logs a user action for each. Position 1 first reads the local
 * combine count and shows a toast instead when it is "0". The handler and processAuthFail show the
 * network dialog for specific codes, and both cast the context to Activity.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.combine.activitys.CombineContactMainActivity;
import com.lenovo.leos.cloud.sync.row.common.AllInOneActivity;
import com.lenovo.leos.cloud.sync.row.common.SdcardActivity;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.icc.activity.IccContactActivity;
import com.lenovo.leos.cloud.sync.row.v5.V5ConfKt;

/**
 * 应用宝盒
 */
public class BoxView extends LinearLayout implements View.OnClickListener {

    /**
     * Position of the only cell that keeps its "new" badge; the adapter hides the badge everywhere
     * else.
     */
    private static final int NEW_ITEM_SIM = 10;

    private Context mContext;
    private GridView grid;

    /**
     * Only this constructor, which layout inflation uses, sets mContext and builds the grid; the
     * one-argument constructor produces an empty layout.
     */
    public BoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView();
    }

    public BoxView(Context context) {
        super(context);
    }

    private void initView() {
        View v = inflate(mContext, R.layout.box_view, null);
        // -1 is MATCH_PARENT for both width and height, so the inflated layout fills this view.
        addView(v, -1, -1);
        grid = (GridView) findViewById(R.id.box);
        // Passing this as the listener sends every cell click to onClick.
        grid.setAdapter(new BoxAdapter(mContext, this));
    }

    protected void processAuthFail(final int errCode, final String errMsg) {
        // Posted so that the dialog is shown on the UI thread even when this is called from
        // another thread; only errCode 1 has a visible effect.
        post(new Runnable() {
            @Override
            public void run() {
                if (errCode == 2) {
                }
                if (errCode == 1) {
                    // Needs mContext to be an Activity; otherwise the cast fails.
                    Utility.getNetDialog((Activity)mContext).show();
                } else if (!TextUtils.isEmpty(errMsg)) {
                }
            }
        });
    }

    protected void openActivity(Class<?> c) {
        mContext.startActivity(new Intent(this.getContext(), c));
    }

    /**
     * Shows the network dialog for message what 2 and ignores all other codes.
     */
    private Handler updateVersionHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    Utility.getNetDialog((Activity)mContext).show();
                    break;
            }
        }

    };

    @Override
    public void onClick(View v) {
        // The tag is the cell position set in BoxAdapter.getView; a view with no tag is ignored.
        Integer pos = (Integer) v.getTag();
        if (pos != null) {
            switch (pos) {
                case 0:
                    openActivity(AllInOneActivity.class);
                    ReaperUtil.trackUserAction("onekeyBtn", "boxMain");
                    break;

                case 1:
                    String combineNumStr = StatisticsInfoDataSource.getInstance(mContext).getLocalCombineNumber();
                    // The toast appears only when the stored count is "0". A null or empty string
                    // opens the merge screen, because isEmpty rules it out before the "" test is
                    // reached.
                    if (!TextUtils.isEmpty(combineNumStr) && ("0".equals(combineNumStr) || "".equals(combineNumStr))) {
                        Toast.makeText(mContext, R.string.combine_empty_toast, Toast.LENGTH_SHORT).show();
                    } else {
                        openActivity(CombineContactMainActivity.class);
                        ReaperUtil.trackUserAction("combineContactBtn", "boxMain");
                    }
                    break;
                case 2:
                    openActivity(SdcardActivity.class);
                    ReaperUtil.trackUserAction("sdcardBtn","boxMain");
                    break;
                case 3:
                    openActivity(IccContactActivity.class);
                    ReaperUtil.trackUserAction("simCardBtn", "boxMain");
                    break;
                case 4:
                    ReaperUtil.trackUserAction("boxCheckUpdateBtn", "boxMain");
                    V5ConfKt.openGPMarket(mContext);
                    break;
            }
        }
    }

    /**
     * Adapter with one cell per title; icons are read at the same index, so the image array must
     * be at least as long as the title array.
     */
    public class BoxAdapter extends BaseAdapter {

        private String[] titles;
        private int[] imgs;
        private View.OnClickListener mClickListener;

        public BoxAdapter(Context context, View.OnClickListener mClickListener) {
            // 实例化变量
            TypedArray t = context.getResources().obtainTypedArray(R.array.box_item_titles);
            // Titles are copied out so the TypedArray can be recycled immediately.
            titles = new String[t.length()];
            for (int i = 0; i < t.length(); i++) {
                titles[i] = t.getString(i);
            }
            t.recycle();

            t = context.getResources().obtainTypedArray(R.array.box_item_img);

            imgs = new int[t.length()];
            for (int i = 0; i < t.length(); i++) {
                // An entry with no resource id falls back to 0.
                imgs[i] = t.getResourceId(i, 0);
            }
            t.recycle();

            this.mClickListener = mClickListener;
        }

        public void setClickListener(View.OnClickListener clickListener) {
            this.mClickListener = clickListener;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int position) {
            // There are no item objects; each cell is driven by its position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as it is and refilled by updateView.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.box_item, null);
            }
            updateView(position, convertView);
            // Tag and listener are set on every bind, so a recycled view carries its new position.
            convertView.setTag(Integer.valueOf(position));
            convertView.setOnClickListener(mClickListener);
            return convertView;
        }

        private void updateView(int position, View convertView) {
            // 设置控件
            convertView.setContentDescription(titles[position]);
            TextView tx = (TextView) convertView.findViewById(R.id.item);
            tx.setText(titles[position]);
            tx.setContentDescription(titles[position]);
            ImageView img = (ImageView) convertView.findViewById(R.id.item_img);
            img.setImageResource(imgs[position]);
            img.setContentDescription(titles[position]);
            // Only hides the badge; at position 10 the badge keeps whatever visibility the view
            // already has.
            if (position != NEW_ITEM_SIM) {
                convertView.findViewById(R.id.item_new).setVisibility(View.GONE);
            }
        }
    }
}
