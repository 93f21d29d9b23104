/*
 * A LinearLayout-based top bar that inflates a layout holding a title text view and a right-hand
 * text button, then exposes setters for their text, accessibility descriptions, visibility, click
 * handlers and backgrounds. Within this class the two view fields are assigned only by
 * initInflater, so it must be called before the other methods touch them. The "left button"
 * methods act on the title view itself. Every text setter also copies its text into the view's
 * content description, so screen readers announce the same text that is shown.
 */
package com.lenovo.leos.cloud.sync.row.common.compnent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.message.Builder;
import com.lenovo.leos.cloud.sync.row.R;

public class MainTopBar extends LinearLayout {

	/**
	 * The title view, which also serves as the left clickable element for the left-listener,
	 * left-background and left-click methods.
	 */
	protected TextView _titleView;

	protected TextView _rightButton;

	/**
	 * The constructor does not inflate anything; the owner has to call one of the initInflater
	 * overloads afterwards.
	 */
	public MainTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initInflater() {
		initInflater(R.layout.main_top_bar);
	}

	public void initInflater(int resLayout) {
		// Inflating with a null parent drops the root's own layout params, so the params passed to
		// addView (full width, content height) decide its size.
		View mainTop = LayoutInflater.from(getContext()).inflate(resLayout,
				null);
		addView(mainTop, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		if (mainTop != null) {
			// The lookup runs on this bar, so it searches the newly added child tree; if the
			// layout lacks these ids the fields stay null.
			_titleView = (TextView) findViewById(R.id.title);
			_rightButton = (TextView) findViewById(R.id.right_text_btn);
		}
	}

	/**
	 * The right text comes from a string resource, and the same string becomes the content
	 * description. Passing visi false leaves the current visibility unchanged rather than hiding
	 * the button, and a null listener keeps any listener already set.
	 */
	public void setOnClickRightListener(boolean visi,
			View.OnClickListener onClickListener, int resText) {
		_rightButton.setText(resText);
		if (visi) {
			visibilityRightButton();
		}
		if (onClickListener != null) {
			_rightButton.setOnClickListener(onClickListener);
		}
		_rightButton.setContentDescription(getResources().getString(resText));
	}

	public void setOnClickLeftListener(boolean visi,
			View.OnClickListener onClickListener, int resText) {
		if (visi) {
			visibilityLeftButton();
		}
		// A null listener leaves the title's existing click listener in place.
		if (onClickListener != null) {
			_titleView.setOnClickListener(onClickListener);
		}
	}
	
	public void setOnClickLeftListener(boolean visi,
			View.OnClickListener onClickListener, int resText, int resId) {
		// The drawable goes in the first (left) compound slot of the title at its intrinsic size,
		// and the rest of the setup is delegated to the three-argument overload.
		Drawable topDrawable = getResources().getDrawable(resId);
		_titleView.setCompoundDrawablesWithIntrinsicBounds(topDrawable, null, null, null);
		setOnClickLeftListener(visi, onClickListener, resText);
	}

	public void setOnClickRightListener(boolean visi,
			View.OnClickListener onClickListener) {
		if (visi) {
			visibilityRightButton();
		}
		if (onClickListener != null) {
			_rightButton.setOnClickListener(onClickListener);
		}
	}

	public CharSequence getTitle() {
		return _titleView.getText();
	}

	public void setTitle(int resTitle) {
		setTitle(getResources().getString(resTitle));
	}

	public void setTitle(CharSequence title) {
		// The converted string is used both for display and for the content description, so the
		// two never differ.
		String finalStr = Builder.toUpperCaseFirst(title);
		_titleView.setText(finalStr);
		_titleView.setContentDescription(finalStr);
	}

	public void setLeftButtonText(String title) {
		// This is routed through setTitle, so left text gets the same first-letter conversion.
		setTitle(title);
	}

	public void setRightButtonText(CharSequence title) {
		_rightButton.setText(title);
		_rightButton.setContentDescription(title);
	}
	
	public void setRightContentDescription(CharSequence contentDescription) {
		_rightButton.setContentDescription(contentDescription);
	}

	public void visibilityRightButton() {
		_rightButton.setVisibility(View.VISIBLE);
	}

	public void visibilityLeftButton() {

	}

	public void unvisibilityRightButton() {
		// GONE removes the button from layout, so the bar no longer reserves its space.
		_rightButton.setVisibility(View.GONE);
	}

	public void unvisibilityLeftButton() {
	}

	public int getLeftButtonVisibility() {
		return _titleView.getVisibility();
	}

	public void visibilityText() {

	}

	public void unvisibilityText() {

	}

	public void unvisibilityBgSmooth() {
	
	}

	public void visibileBgSmooth() {
		
	}

	public void showButtons() {
		// Delegates to the per-button visibility methods, so a subclass overriding those changes
		// these too.
		visibilityLeftButton();
		visibilityRightButton();
	}

	public void hiddenButtons() {
		unvisibilityLeftButton();
		unvisibilityRightButton();
	}

	public void enableRightButton(boolean enable) {
		_rightButton.setEnabled(enable);
	}

	public void performClickRightButton() {
		_rightButton.performClick();
	}
	
	public void performClickLeftButton() {
		_titleView.performClick();
	}

	public void setRightButtonBackground() {

	}
	
	public void setRightButtonBackground(int resource) {
		
	}

	public TextView getRightButton() {
		return _rightButton;
	}
	
	void fixBackgroundRepeatChild(View view) {
    }
	
	public static void fixBackgroundRepeat(View view) {
    }

	public void setLeftButtonBackground(int resource) {
		_titleView.setBackgroundResource(resource);
	}

	/**
	 * This overload resolves the resource once for display and again to get the description
	 * string.
	 */
	public void setRightButtonText(int resId) {
		_rightButton.setText(resId);
		_rightButton.setContentDescription(getResources().getString(resId));
	}
	
	public void setRightButtonText(String rightTxt) {
		_rightButton.setText(rightTxt);
		_rightButton.setContentDescription(rightTxt);
	}
}
