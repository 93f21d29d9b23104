/*
 * A tab header bar with two or three tabs, built on demand. initInflater must run before the other
 * tab methods: it inflates the layout, finds the tab TextViews and the ScrollerLine indicator, and
 * sets tabCount from whether a third label was given. Tab clicks and clickTabState move the
 * indicator with snapToScreenOffset. The indicator reports the reached tab through
 * TimeScrollToTabListener, which notifies the registered OnSlideBarChangeListener and recolors the
 * tabs so the selected one uses v4_black and the rest v4_black_60. setClick gates tap handling,
 * while enableClick disables the views themselves.
 */
package com.lenovo.leos.cloud.sync.common.compnent.v4;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;

public class TopSlidebar extends LinearLayout implements View.OnClickListener {

	private TextView firstTab;
	private TextView secondTab;
	private TextView thirdTab;
	private ViewGroup root;
	private ScrollerLine scrollLine;
	private OnSlideBarChangeListener slideBarChangeListener;
	private ColorStateList textBlack;
	private ColorStateList textLightBlack;
	/**
	 * Stays 0 until initInflater sets it to 2 or 3. onClick and clickTabState do nothing while it
	 * is 0, which also keeps the modulo below from dividing by zero.
	 */
	private int tabCount;
	/**
	 * Starts true. When false, taps are ignored even though the tabs stay enabled and clickable.
	 */
	private boolean isClick = true;
	private Context context;

	public TopSlidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setTabtext(CharSequence firsttextStr, CharSequence secondtextStr) {
		setTabtext(firsttextStr, secondtextStr, null);
	}

	/**
	 * Needs initInflater first, or the tab fields are null. A null or empty third label keeps the
	 * old third text, and neither tabCount nor the third tab's visibility changes here.
	 */
	public void setTabtext(CharSequence firsttextStr, CharSequence secondtextStr, CharSequence thirdtextStr) {
		firstTab.setText(firsttextStr);
		secondTab.setText(secondtextStr);
		if (!TextUtils.isEmpty(thirdtextStr)) {
			thirdTab.setText(thirdtextStr);
		}
	}
	
	public void setThirdTabtext(CharSequence thirdtextStr){
		thirdTab.setText(thirdtextStr);
	}

	public void initInflater(CharSequence firsttextStr, CharSequence secondtextStr) {
		initInflater(firsttextStr, secondtextStr, null);
	}

	/**
	 * Each call inflates and adds another copy of the layout, and the tab fields then refer to the
	 * newest copy.
	 */
	public void initInflater(CharSequence firsttextStr, CharSequence secondtextStr, CharSequence thirdtextStr) {
		root = (ViewGroup) LayoutInflater.from(context).inflate(
				R.layout.v4_top_tab_bar, null);
		this.addView(root, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		scrollLine = (ScrollerLine) root.findViewById(R.id.scrollLine);
		scrollLine.setOnScrollToTabListener(new TimeScrollToTabListener());

		firstTab = ((TextView) root.findViewById(R.id.tab_first));
		firstTab.setText(firsttextStr);
		secondTab = ((TextView) root.findViewById(R.id.tab_second));
		secondTab.setText(secondtextStr);
		thirdTab = ((TextView) root.findViewById(R.id.tab_third));
		// A null or empty third label hides both the third tab and its scroll_third slot and sets
		// tabCount to 2. Otherwise both are shown and tabCount is 3.
		if (TextUtils.isEmpty(thirdtextStr)) {
			tabCount = 2;
			thirdTab.setVisibility(View.GONE);
			root.findViewById(R.id.scroll_third).setVisibility(View.GONE);
		} else {
			tabCount = 3;
			root.findViewById(R.id.scroll_third).setVisibility(View.VISIBLE);
			thirdTab.setVisibility(View.VISIBLE);
			thirdTab.setText(thirdtextStr);
		}

		firstTab.setOnClickListener(this);
		secondTab.setOnClickListener(this);
		thirdTab.setOnClickListener(this);
	}
	
	public void enableClick(boolean enabled) {
		thirdTab.setEnabled(enabled);
		secondTab.setEnabled(enabled);
		firstTab.setEnabled(enabled);
	}
	
	public void setClick(boolean isClick) {
		this.isClick = isClick;
	}

	@Override
	public void onClick(View v) {
		// The modulo keeps the offset within 0..tabCount-1. For example, with tabCount 2 the third
		// case would give 2 % 2 = 0.
		if(isClick && tabCount != 0) {
			switch (v.getId()) {
			case R.id.tab_first:
				scrollLine.snapToScreenOffset(tabCount, 0 % tabCount);
				break;
			case R.id.tab_second:
				scrollLine.snapToScreenOffset(tabCount, 1 % tabCount);
				break;
			case R.id.tab_third:
				scrollLine.snapToScreenOffset(tabCount, 2 % tabCount);
				break;
			}
		}
	}

	/**
	 * The indicator moves to position % tabCount, but the colors use the raw position. So position
	 * 3 with three tabs moves the indicator to slot 0, while no color case matches and the colors
	 * stay as they were.
	 */
	public void clickTabState(int position) {
		if(tabCount != 0) {
			scrollLine.snapToScreenOffset(tabCount, position % tabCount);
			doSetTabTextState(position);
		}
	}

	/**
	 * Both color lists are reloaded from resources on every call. Positions other than 0, 1 or 2
	 * leave every tab color unchanged.
	 */
	private void doSetTabTextState(int position) {
		textBlack = context.getResources().getColorStateList(R.color.v4_black);
		textLightBlack = context.getResources().getColorStateList(R.color.v4_black_60);
		switch (position) {
		case 0:
			firstTab.setTextColor(textBlack);
			secondTab.setTextColor(textLightBlack);
			thirdTab.setTextColor(textLightBlack);
			break;
		case 1:
			firstTab.setTextColor(textLightBlack);
			secondTab.setTextColor(textBlack);
			thirdTab.setTextColor(textLightBlack);
			break;
		case 2:
			firstTab.setTextColor(textLightBlack);
			secondTab.setTextColor(textLightBlack);
			thirdTab.setTextColor(textBlack);
			break;
		}
	}

	public static interface OnSlideBarChangeListener {
		void onSlideBarChanged(int position);
	}

	private class TimeScrollToTabListener implements ScrollerLine.OnScrollToTabListener {
		public void doAction(int tab) {
			changeTabState(tab);
		}
	}

	/**
	 * setOnSlideBarChangeListener must have been called before the indicator reports a tab,
	 * because the listener is invoked without a null check.
	 */
	private void changeTabState(int position) {
		slideBarChangeListener.onSlideBarChanged(position);
		doSetTabTextState(position);
	}

	public void setOnSlideBarChangeListener(
			OnSlideBarChangeListener slideBarChangeListener) {
		this.slideBarChangeListener = slideBarChangeListener;
	}
	
	/**
	 * Puts the indicator back on the first slot through setDefaultScreen. Tab colors are not
	 * touched here.
	 */
	public void clearPosition(){
		scrollLine.setDefaultScreen(0);
	}
}
