/*
 * Turns two or three child buttons into one segmented toggle. After inflation it finds the left,
 * right and optional middle buttons by id and routes their clicks through itself. A click on a
 * button other than the last one restyles the group first and then goes to the outside listener.
 * The selected button is disabled with white text. setButtonSelected picks a button by index
 * without notifying the listener, and currentId is shared with onClick.
 */
package com.lenovo.leos.cloud.sync.row.app.layout;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.UI;

public class TabToggleBackupButton extends LinearLayout implements View.OnClickListener {
	private Button btnLeft;
	private Button btnRight;
	private View.OnClickListener mListener;
	private int currentId;
	private Button btnMiddle;

	public TabToggleBackupButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabToggleBackupButton(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The lookups run after inflation so the children exist. The middle button is optional and
		// stays null when the layout has none.
		btnLeft = (Button) findViewById(R.id.tab_toggle_left);
		btnRight = (Button) findViewById(R.id.tab_toggle_right);
		btnMiddle = (Button) findViewById(R.id.tab_toggle_middle);
		// Left and right are required. If either is missing, the exception is printed and the
		// listeners after it are not attached.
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
	 * This overrides View.setOnClickListener, so clicks on the layout itself are not registered.
	 * Only the child buttons' clicks reach this listener, through onClick.
	 */
	public void setOnClickListener(OnClickListener lsn) {
		this.mListener = lsn;
	}

	@Override
	public void onClick(View v) {
		if(this.isEnabled()){
			// currentId starts at 0, so the first click always restyles. setButtonSelected updates
			// currentId through switchButton.
			if (currentId != v.getId()) {
				switchButton(v);
			}
			if (mListener != null) {
				mListener.onClick(v);
			}
			this.currentId = v.getId();
		}
	}

	/**
	 * 0: 左, 1: 中, 2: 右
	 */
	public void setButtonSelected(int arg) {
		// Here index 1 means middle, and a layout without a middle button ignores it. Other values
		// do nothing.
		switch(arg){
		case 0:
			switchButton(btnLeft);
			break;
		case 1:
			if (btnMiddle != null) {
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
		// Off the main thread the call is dropped, not posted.
		if (UI.inMainThread()) {
			btnLeft.setText(left);
			btnRight.setText(right);
		}
	}

	protected void switchButton(View v) {
		Resources res = getResources();
		// Recorded first, so a later onClick on the same button skips restyling.
		this.currentId = v.getId();
		// The chosen button is disabled so it cannot be clicked again, and every other present
		// button is re-enabled with the top_bar_font color. Any view that is neither left nor
		// middle falls through to the right-button branch.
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
	}
}
