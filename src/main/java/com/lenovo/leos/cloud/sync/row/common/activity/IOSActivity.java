/*
 * Base FragmentActivity that places every subclass's content under a shared header layout.
 * onCreate inflates the header as the root, binds its back button to finish, then calls
 * onCreateBody, where the overrides turn the subclass's setContentView calls into views appended
 * to that root. It also tiles the header's background bitmap and logs the setup time when
 * debugging is on. Unless tracking is turned off, it reports page resume and pause under a short
 * activity name. Toast and auth-failure helpers are shared with subclasses.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

public abstract class IOSActivity extends FragmentActivity
    implements View.OnClickListener, Toasts.Toastable {
    public Button backButton;
    private View body;
    private LinearLayout root;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long d = System.currentTimeMillis();
        // Runs with the application context before the page-tracking calls in onResume.
        ReaperUtil.checkOrInit(getApplicationContext());
        root = (LinearLayout) this.getLayoutInflater().inflate(R.layout.ios_header, null);
        android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // super is called because this class's own two-argument overload appends to root instead
        // of setting the window content. Every later setContentView therefore lands inside root,
        // after the header.
        super.setContentView(root, params); // header add end;
        backButton = (Button) findViewById(R.id.backButton);
        // bind to close
        backButton.setOnClickListener(this);
        // root is assigned before this call, so setContentView calls made from a subclass's
        // onCreateBody have a parent to add to.
        onCreateBody(savedInstanceState);
        // Only the header's bg_smooth view is adjusted. A missing view or a background that is not
        // a bitmap is left as it is.
        fixMainTopBarBackgroundRepeat(root.findViewById(R.id.bg_smooth));
        if (Devices.debug) {
            Log.d("IOSActivity", "Use: " + (System.currentTimeMillis() - d)
                    + "ms");
        }
    }

    @Override
    public void setTitle(int title) {
        super.setTitle(title);
        TextView titleView = (TextView) findViewById(R.id.main_title_id);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * override the function
     * 
     * @see android.app.Activity#setContentView(int)
     */
    public void setContentView(int layoutResID) {
        // Keeps the inflated view as body for getBodyView. It is inflated without a parent, so its
        // size comes from getChildParams, not from the root element of the XML.
        body = this.getLayoutInflater().inflate(layoutResID, null);
        setContentView(body);
    }

    @Override
    public void setContentView(View view) {
        android.widget.LinearLayout.LayoutParams params = getChildParams();
        setContentView(view, params);
    }

    /**
     * Subclasses can override this to change how body views added through setContentView(View) or
     * setContentView(int) are sized. The default fills the root in both directions.
     */
    protected LinearLayout.LayoutParams getChildParams() {
        android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return params;
    }

    
    @Override
    public void setContentView(View view,
            android.view.ViewGroup.LayoutParams params) {
        root.addView(view, params);
    }

    protected abstract void onCreateBody(Bundle savedInstanceState);

    /**
     * Returns null when the body was added only through the View overloads, since only
     * setContentView(int) records it.
     */
    public View getBodyView() {
        return this.body;
    }

    /**
     * Both overloads ignore a missing id or a null view.
     */
    public void setVisibility(int viewId, int visibility) {
        View view = findViewById(viewId);
        if (view != null)
            view.setVisibility(visibility);
    }

    public void setVisibility(View view, int visibility) {
        if (view != null)
            view.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backButton) {
            finish();
        }
    }

    @Override
    public void toast(int resId, int duration) {
        Toast.makeText(this, resId, duration).show();
    }

    @Override
    public void toast(String text, int duration) {
        Toast.makeText(this, text, duration).show();
    }

    /**
     * Posted with runOnUiThread. Only errCode 1 shows anything, and that is the network dialog.
     */
    protected void processAuthFail(final int errCode, final String errMsg) {
        final FragmentActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errCode == 2) {
                }
                if (errCode == 1) {
                    Utility.getNetDialog(activity).show();
                } else if (!TextUtils.isEmpty(errMsg)) {
                }
            }
        });
    }
    
    /**
     * When false, onResume and onPause skip page tracking. It must be set before onResume to
     * affect the first resume.
     */
    private boolean autoReaper = true;
    
    public void setAutoReaper(boolean autoReaper) {
        this.autoReaper = autoReaper;
    }
    
    private String activityName;
    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }
    /**
     * Computes the name once from the class name and caches it, so "a.b.MainActivity" gives
     * "MainActivity". A class name without a dot yields an empty name, and a name set by
     * setActivityName is used as it is.
     */
    private String getActivityName() {
        if (TextUtils.isEmpty(activityName)) {
            String calssName = this.getClass().getName();
            if (!TextUtils.isEmpty(calssName)) {
                int idx = calssName.lastIndexOf('.');
                if (idx != -1) {
                    activityName = calssName.substring(idx + 1);
                } else {
                    activityName = "";
                }
            } else {
                activityName = "";
            }
        }
        return activityName;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (autoReaper) {
            ReaperUtil.trackPageResume(getActivityName());
        }
    }
    
    @Override
    protected void onPause() {
        // The pause is reported before super.onPause, mirroring the resume report made after
        // super.onResume.
        if (autoReaper) {
            ReaperUtil.trackPagePause(getActivityName());
        }
        super.onPause();
    }
    
    private static void fixMainTopBarBackgroundRepeat(View view) {
        if(view != null) {
            Drawable bg = view.getBackground();
            if (bg != null && bg instanceof BitmapDrawable) {
                BitmapDrawable bmp = (BitmapDrawable) bg;
                // mutate gives this drawable its own state, so changing the tile mode does not
                // alter other drawables loaded from the same resource.
                bmp.mutate(); // make sure that we aren't sharing state anymore
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }
    
}
