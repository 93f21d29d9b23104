/*
 * A clickable tile that shows an icon, a name and a description, inflated in the constructor with
 * its own selector background. A SyncExecuteOnClickListener, created during inflation, receives
 * every click; callers give it a Handler, and optionally a module value, through
 * setSyncButtonHandler. onTouchEvent copies this view's pressed state onto its children so that
 * their drawables follow the press. The single fill methods return this so they can be chained,
 * while fillFeaturePart sets all three parts and their descriptions at once.
 */
package com.lenovo.leos.cloud.sync.row.common.compnent;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.SyncExecuteOnClickListener;

public class SyncButton extends RelativeLayout {
    
    private ImageView _featureIcon;
    private TextView _featureName;
    private TextView _featureDesc;
    private Context _context;
    
    private SyncExecuteOnClickListener syncButtonOnClick;
    
    public SyncButton(Context context, AttributeSet attrs) {
        super(context,attrs);
        _context = context;
        initInflater();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass runs first, so isPressed already reflects this event when it is copied to
        // the children.
        boolean result = super.onTouchEvent(event);
        int count = getChildCount();
        // Each direct child gets the same pressed flag, including the inflated tile root with its
        // selector background.
        for (int index = 0; index < count; index++) {
            View child = getChildAt(index);
            child.setPressed(isPressed());
        }
        return result;
    }
    
    private void initInflater() {
        View syncButton = LayoutInflater.from(_context).inflate(R.layout.sync_button_layout, null);
        addView(syncButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        syncButton.setBackgroundResource(R.drawable.v4_main_button_selector);
        _featureIcon = (ImageView)syncButton.findViewById(R.id.featurnIcon);
        _featureName = (TextView)syncButton.findViewById(R.id.featureName);
        _featureDesc = (TextView)syncButton.findViewById(R.id.featureDesc);
        // The listener is created once per button here, so setSyncButtonHandler only forwards
        // values to this same instance.
        syncButtonOnClick = new SyncExecuteOnClickListener();
        setOnClickListener(syncButtonOnClick);
    }
    
    public SyncButton fillFeatureIcon(int resId) {
        _featureIcon.setImageResource(resId);
        return this;
    }
    
    public SyncButton fillFeatureName(int resId) {
        _featureName.setText(resId);
        return this;
    }
    
    public SyncButton fillFeatureDesc(int resId) {
        _featureDesc.setText(resId);
        return this;
    }
    
    public void fillFeaturePart(int resIdIcon, int resIdName, int resIdDesc) {
        _featureIcon.setImageResource(resIdIcon);
        _featureName.setText(resIdName);
        _featureDesc.setText(resIdDesc);
        Resources res = getResources();
        _featureName.setContentDescription(res.getString(resIdName));
        _featureDesc.setContentDescription(res.getString(resIdDesc));
        // The whole button is described by the description text rather than the name.
        setContentDescription(res.getString(resIdDesc));
    }
    
    public void setSyncButtonHandler(Handler syncButtonHandler) {
    	syncButtonOnClick.setHandler(syncButtonHandler);
    }
    
    public void setSyncButtonHandler(
			Handler syncButtonHandler, int moduleValue) {
    	syncButtonOnClick.setHandler(syncButtonHandler);
    	syncButtonOnClick.setModuleValue(moduleValue);
    }
	
	/**
	 * Holds the three resource ids in the same order as fillFeaturePart's arguments, e.g. new
	 * Field(icon, name, desc) then fillFeaturePart(f.icon, f.name, f.desc).
	 */
	public static class Field {
		public int icon;
		public int name;
		public int desc;

		public Field(int featureIcon, int featureName, int featureDesc) {
			this.icon = featureIcon;
			this.name = featureName;
			this.desc = featureDesc;
		}
	}
}
