/*
 * Works as a segmented toggle of left, right and optional middle buttons, which this layout wires
 * to itself after inflation. It forwards each click to the outside listener and then restyles when
 * the clicked button differs from the last one. The chosen button is disabled with white text. Two
 * selectors choose a button by index in different orders, and text setters also copy each label
 * into the content description. After every restyle, an accessibility event is sent when
 * accessibility is on.
 */
package com.lenovo.leos.cloud.sync.row.app.layout;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.UI;

public class TabToggleButton extends LinearLayout implements View.OnClickListener {
	private Button btnLeft;
	private Button btnRight;
	private View.OnClickListener mListener;
	private int currentId;
	private Button btnMiddle;

	public TabToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabToggleButton(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The middle button is optional; findViewById leaves it null when the layout has none.
		btnLeft = (Button) findViewById(R.id.tab_toggle_left);
		btnRight = (Button) findViewById(R.id.tab_toggle_right);
		btnMiddle = (Button) findViewById(R.id.tab_toggle_middle);
		// A missing left or right button throws here; the exception is printed and the remaining
		// listeners are skipped.
		try {
			btnLeft.setOnClickListener(this);
			btnRight.setOnClickListener(this);
			if(btnMiddle != null){
				btnMiddle.setOnClickListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Overrides the View method, so the layout itself gets no click listener; only the child
	 * clicks are forwarded.
	 */
	public void setOnClickListener(OnClickListener lsn) {
		this.mListener = lsn;
	}

	@Override
	public void onClick(View v) {
		if(this.isEnabled()){
			// Unlike TabToggleBackupButton, the listener runs before restyling, so it still sees
			// the previous enabled states and the old currentId.
			if (mListener != null) {
				mListener.onClick(v);
			}
			// isEnabled is checked again because the listener may have disabled this layout, which
			// then skips the restyle. currentId is still updated below.
			if (currentId != v.getId() && this.isEnabled()) {
				switchButton(v);
			}
			this.currentId = v.getId();
		}
		
	}

	/**
	 * The order here is 0 left, 1 right, 2 middle, while setButtonSelectedV2 uses 0 left, 1
	 * middle, 2 right. Neither calls the listener, and other values do nothing.
	 */
	public void setButtonSelected(int arg) {
		switch(arg){
		case 0:
			switchButton(btnLeft);
			break;
		case 1:
			switchButton(btnRight);
			break;
		case 2:
			if(btnMiddle != null){
				switchButton(btnMiddle);
			}
			break;
		default:
			break;
		}
	}
	
	public void setButtonSelectedV2(int arg) {
		switch(arg){
		case 0:
			switchButton(btnLeft);
			break;
		case 1:
			if(btnMiddle != null){
				switchButton(btnMiddle);
			}
			break;
		case 2:
			switchButton(btnRight);
			break;
		default:
			break;
		}
	}

	public void updateButtonText(String left, String right) {
		if (UI.inMainThread()) {
			btnLeft.setText(left);
			// The content description mirrors the label so accessibility services read the same
			// text.
			btnLeft.setContentDescription(left);
			btnRight.setText(right);
			btnRight.setContentDescription(right);
		}
	}

	public void setButtonText(String left, String middle, String right) {
		if (UI.inMainThread()) {
			btnLeft.setText(left);
			btnLeft.setContentDescription(left);
			btnRight.setText(right);
			btnRight.setContentDescription(right);
			// The middle button must exist here; unlike the other methods, there is no null check.
			btnMiddle.setText(middle);
			btnMiddle.setContentDescription(middle);
		}
	}
	
	protected void switchButton(View v) {
		Resources res = getResources();
		this.currentId = v.getId();
		if (v.equals(btnLeft)) {
			btnLeft.setEnabled(false);
			btnLeft.setTextColor(res.getColor(R.color.white));

			btnRight.setEnabled(true);
			btnRight.setTextColor(res.getColor(R.color.top_bar_font));
			if(btnMiddle != null){
				btnMiddle.setEnabled(true);
				btnMiddle.setTextColor(res.getColor(R.color.top_bar_font));
			}
		} else if (v.equals(btnMiddle)) {
			if(btnMiddle != null){
				btnMiddle.setEnabled(false);
				btnMiddle.setTextColor(res.getColor(R.color.white));
			}
			
			btnRight.setEnabled(true);
			btnRight.setTextColor(res.getColor(R.color.top_bar_font));

			btnLeft.setEnabled(true);
			btnLeft.setTextColor(res.getColor(R.color.top_bar_font));
		} else {
			btnLeft.setEnabled(true);
			btnLeft.setTextColor(res.getColor(R.color.top_bar_font));
			
			if(btnMiddle != null){
				btnMiddle.setEnabled(true);
				btnMiddle.setTextColor(res.getColor(R.color.top_bar_font));
			}

			btnRight.setEnabled(false);
			btnRight.setTextColor(res.getColor(R.color.white));
		}
		// When accessibility is enabled, a pooled event of type 32 is obtained and sent with no
		// other fields set, so services hear of the selection change.
		AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService("accessibility");

	    if (accessibilityManager.isEnabled())
	    {
	      AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain(32);
	      accessibilityManager.sendAccessibilityEvent(accessibilityEvent);
	    }
	    
	}
}
