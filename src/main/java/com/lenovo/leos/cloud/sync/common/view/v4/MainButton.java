/*
 * A compound button that inflates its title, description and icon layout into itself, fills those
 * views from XML attributes, and turns clicks into Handler messages. Clicks do nothing until
 * setHandler supplies a Handler. From then on, each click sends a message whose what is the
 * clicked view's id and whose obj is the tag set by setHandler.
 */
package com.lenovo.leos.cloud.sync.common.view.v4;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;

public class MainButton extends LinearLayout implements View.OnClickListener{
    private TextView titleView, descView;
    private ImageView iconView;
    private Handler handler;
    
    public MainButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.v4_main_button, this);
        this.setBackgroundResource(R.drawable.v4_main_button_selector);
        // initView must run before initAttrs, because initAttrs writes into the child views that
        // initView looks up.
        initView();
        initAttrs(context, attrs);
        setOnClickListener(this);
    }
    
    private void initView() {
        titleView = (TextView)this.findViewById(R.id.title);
        descView = (TextView)this.findViewById(R.id.desc);
        iconView = (ImageView)this.findViewById(R.id.icon);
    }
    
    private void initAttrs(Context context, AttributeSet attrs) {
        // Values are read by index from the MainButton styleable, and the array is recycled once
        // all three views are filled.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MainButton);
        titleView.setText(a.getString(2));
        descView.setText(a.getString(0));
        iconView.setImageDrawable(a.getDrawable(1));
        a.recycle();
    }
    
    public void setText(int titleResId, int descResId) {
        titleView.setText(titleResId);
        descView.setText(descResId);
    }
    
    public void setIcon(int iconResId) {
        iconView.setImageResource(iconResId);
    }
    
    /**
     * Attaching a handler also makes the button visible and stores szCongroupUUID as the tag that
     * onClick copies into the message.
     */
    public void setHandler(Handler handler, String szCongroupUUID){
        this.handler = handler;
        this.setVisibility(View.VISIBLE);
        this.setTag(szCongroupUUID);
    }

    @Override
    public void onClick(View v) {
    	if(null != handler) {
	    	// Using the view id as the message code lets one handler tell several buttons apart; a
	    	// null tag leaves obj unset.
	    	Message m = handler.obtainMessage(v.getId());
	    	if(v.getTag() != null) {
	    	    m.obj = v.getTag();
	    	}
	    	handler.sendMessage(m);
    	}
    }
}
