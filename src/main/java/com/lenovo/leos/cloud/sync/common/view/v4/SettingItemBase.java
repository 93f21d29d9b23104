/*
 * A setting row whose look comes from XML attributes. The constructor reads them first, picks the
 * background, inflates the base layout, then shows the icon, the check mark or arrow, the content
 * and note text and the divider as the attributes ask. The CheckedTextView holds the checked
 * state, and the Checkable methods pass through to it. setEnabled switches the content color
 * between the attribute or black color and a dimmed one. setTipText shows or hides the tip line at
 * runtime.
 */
package com.lenovo.leos.cloud.sync.common.view.v4;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;

/**
 * 基本设置项：ImageView + Stateful TextView + Divider，可展示内容、提示和备注文字，
 * 右侧可显示勾选图标或跳转图标
 */
public class SettingItemBase extends RelativeLayout implements Checkable {
    /**
     * Sizes are read as plain integers and later passed to setTextSize, which treats them as sp;
     * zero means no size was given and the layout's size stays.
     */
    private int mContentSize;
    private int mNoteSize;
    /**
     * Zero means no color attribute was given; a fully transparent color also reads as zero and is
     * handled the same way.
     */
    private int mContentColor;
    private int mNoteColor;
    private ImageView mIconImg;
    private View mDividerView;
    private CheckedTextView mPrimaryCtv;
    private Drawable mDrawableBackground;
    private Drawable mDrawableCheck;
    private Drawable mDrawableIcon;
    private boolean mShowMore;
    private boolean mShowDivier;
    /**
     * Minimum height of the content area, taken from the attribute or else the list_item_height
     * dimension.
     */
    private int mContentHeight;

    private TextView mContentTextView;

    private TextView mTipTextView;

    private CharSequence mContentText;

    private CharSequence mNoteText;

    private TextView mNoteTextView;

    private CharSequence mTipText;

    private LinearLayout mContentLayout;

    public SettingItemBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before inflating so the background choice just below can use them.
        initFromAttributes(context, attrs);
        if (mDrawableBackground != null) {
            setBackgroundDrawable(mDrawableBackground);
        } else {
            setBackgroundResource(R.drawable.v4_setting_item_bg_selector);
        }

        // The layout is attached to this RelativeLayout; every findViewById that follows depends
        // on it.
        View.inflate(getContext(), R.layout.v4_setting_layout_item_base, this);
        mIconImg = (ImageView) findViewById(R.id.setting_item_icon);
        mDividerView = (View) findViewById(R.id.setting_item_divider);
        mPrimaryCtv = (CheckedTextView) findViewById(R.id.checked_text_view);
        mContentTextView = (TextView) findViewById(R.id.content_textview);
        mTipTextView = (TextView) findViewById(R.id.tip_textview);

        mNoteTextView = (TextView) findViewById(R.id.note_textview);
        mContentLayout = (LinearLayout) findViewById(R.id.setting_item_layout);

        setGravity(Gravity.CENTER_VERTICAL);
        // A check mark drawable takes precedence: when both it and the arrow flag are set, only
        // the check mark is shown.
        if (mDrawableCheck != null) {
            mPrimaryCtv.setCheckMarkDrawable(mDrawableCheck);
            mPrimaryCtv.setVisibility(View.VISIBLE);
        } else if (mShowMore) {
            mPrimaryCtv.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.v4_arrow_right_gray), null);
            mPrimaryCtv.setVisibility(View.VISIBLE);
        }
        // setContentText ignores null, so without a content attribute the layout's own text stays.
        setContentText(mContentText);
        if (mContentColor != 0) {
            mContentTextView.setTextColor(mContentColor);
        }
        if (mContentSize != 0){
            mContentTextView.setTextSize(mContentSize);
        }
      
        // For null or empty note text the note view is hidden and an empty string is stored, so
        // getNoteText returns "" rather than null.
        setNoteText(mNoteText);
        if (mNoteColor != 0) {
            mNoteTextView.setTextColor(mNoteColor);
        }
        if(mNoteSize != 0){
            mNoteTextView.setTextSize(mNoteSize);
        }
        if (mDrawableIcon != null) {
            mIconImg.setImageDrawable(mDrawableIcon);
            mIconImg.setVisibility(View.VISIBLE);
        }
        // The divider shows by default, because its attribute defaults to true.
        mDividerView.setVisibility(mShowDivier ? View.VISIBLE : View.GONE);
        mContentLayout.setMinimumHeight(mContentHeight);
    }

    /**
     * 设置呈现或隐藏状态，可带平移动画
     *
     * @param visible 是否呈现
     * @param isAnimate 是否使用动画
     */
    public void setIconVisible(boolean visible, boolean isAnimate) {
        // Nothing happens until the icon view exists. Despite the method name, it toggles this
        // whole item's visibility. The current visibility is checked first, so a repeated call
        // neither replays the 240 ms animation nor changes state. The slide spans the item's own
        // width: in from the left on show, out to the right on hide.
        if (mIconImg != null) {
            if (visible) {
                if (getVisibility() != View.VISIBLE) {
                    if (isAnimate) {
                        TranslateAnimation translateAnimation = new TranslateAnimation(-getWidth(), 0, 0, 0);
                        translateAnimation.setDuration(240);
                        startAnimation(translateAnimation);
                    }
                    setVisibility(View.VISIBLE);
                }
            } else {
                if (getVisibility() != View.INVISIBLE) {
                    if (isAnimate) {
                        TranslateAnimation translateAnimation = new TranslateAnimation(0, getWidth(), 0, 0);
                        translateAnimation.setDuration(240);
                        startAnimation(translateAnimation);
                    }
                    // INVISIBLE keeps the item's space in the layout, unlike GONE.
                    setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Re-enabling restores the attribute color when one was given, else v4_black; disabling
        // always uses v4_black_40.
        if (enabled) {
            if (mContentColor != 0) {
                mContentTextView.setTextColor(mContentColor);
            } else {
                mContentTextView.setTextColor(getResources().getColor(R.color.v4_black));
            }
        } else {
            mContentTextView.setTextColor(getResources().getColor(R.color.v4_black_40));
        }
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        // Indexes into the SettingItem styleable. Defaults are no arrow, divider on, and zero for
        // colors and sizes.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        mShowMore = ta.getBoolean(6, false);
        mDrawableCheck = ta.getDrawable(2);
        mDrawableIcon = ta.getDrawable(3);
        mDrawableBackground = ta.getDrawable(0);
        mContentText = ta.getString(7);
        mNoteText = ta.getString(10);
        mShowDivier = ta.getBoolean(5, true);
        mContentColor = ta.getColor(8, 0);
        mNoteColor = ta.getColor(11, 0);
        mContentSize = ta.getInt(9, 0);
        mNoteSize = ta.getInt(12, 0);
        // getDimension returns pixels; the fallback list_item_height dimension is also in pixels,
        // truncated to int.
        mContentHeight = (int) ta.getDimension(4,(int)getResources().getDimension(R.dimen.list_item_height));
        ta.recycle();
    }

    private void setNoteText(CharSequence noteText) {
        if (noteText==null || noteText.length()==0) {
            mNoteText = "";
            mNoteTextView.setVisibility(View.GONE);
        } else {
            mNoteText = noteText;
            mNoteTextView.setVisibility(View.VISIBLE);
            mNoteTextView.setText(mNoteText);
        }
    }
    
    /**
     * Null or empty text hides the tip line and stores an empty string; other text is shown and
     * kept.
     */
    public void setTipText(CharSequence tipText) {
        if (tipText==null || tipText.length()==0) {
            mTipText = "";
            mTipTextView.setVisibility(View.GONE);
        } else {
            mTipText = tipText;
            mTipTextView.setVisibility(View.VISIBLE);
            mTipTextView.setText(mTipText);
        }
    }

    public String getNoteText() {
        return mNoteText != null ? mNoteText.toString() : "";
    }

    private void setContentText(CharSequence text) {
        if (text != null) {
            mContentText = text;
            mContentTextView.setText(text);
        }
    }
    
    @Override
    public void setChecked(boolean checked) {
        // The CheckedTextView is touched only when the state actually changes.
        if (checked != mPrimaryCtv.isChecked()) {
            mPrimaryCtv.setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
    	 return mPrimaryCtv.isChecked();
    }

    @Override
    public void toggle() {
        mPrimaryCtv.toggle();
    }

}
