/*
 * View flipper whose children are rebuilt from a BaseAdapter, one view per item. A null adapter
 * leaves the existing children untouched.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ViewFlipper;

public class CustomerViewFlipper extends ViewFlipper {

	private BaseAdapter mAdapter;

	public CustomerViewFlipper(Context context) {
		this(context, null);
	}

	public CustomerViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
		notifyDataChange();
	}

	public void notifyDataChange() {
		drawView();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		drawView();
	}

    /**
     * Replaces the children with one view per adapter item; runs on setAdapter, notifyDataChange
     * and every attach to a window.
     */
    private void drawView(){
        if (mAdapter != null) {
            // Clearing first keeps the child count equal to the adapter count across repeated
            // redraws.
            removeAllViews();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // No convert view is passed, so the adapter builds each item anew; a three-item
                // adapter yields exactly three children.
                addView(mAdapter.getView(i, null, this));
            }
        }
    }
}
