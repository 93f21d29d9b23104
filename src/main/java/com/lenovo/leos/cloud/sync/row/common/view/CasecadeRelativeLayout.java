/*
 * Relative layout that copies its own pressed state to each direct child after every touch event
 * it handles, so the children show pressed styling along with the parent.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class CasecadeRelativeLayout extends RelativeLayout {

	public CasecadeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CasecadeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CasecadeRelativeLayout(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The superclass handles the event first and its result is returned unchanged; children
		// then get whatever pressed state this view has at that moment.
		boolean ret = super.onTouchEvent(event);
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			child.setPressed(isPressed());
		}
		return ret;
	}

}
