/*
 * A search-box text field that, on construction, applies a selector background, a hint color and
 * dip-based padding (4dp on three sides, 5dp at the bottom). On API level 12 and above it also
 * swaps the text cursor drawable by writing a non-public field through reflection. setPaddingLeft
 * changes only the left inset and reapplies the same other three values.
 */
package com.lenovo.leos.cloud.sync.common.compnent.v4;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.R;

import java.lang.reflect.Field;

/**
 * 搜索框样式自定义 <BR>
 * 搜索框EditText，替换原有的搜索框
 */
public class BlueBorderEditText extends EditText {
	private Context context;
	
	public BlueBorderEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		initStyle();
	}
	
	
	/**
	 * Recomputes the same 4dp top and right and 5dp bottom insets used by initStyle, so only the
	 * left edge differs afterwards.
	 */
	public void setPaddingLeft(int left){
		int padding = ApplicationUtil.dip2px(context, 4);
		int padding_bottom = ApplicationUtil.dip2px(context, 5);
		setPadding(left, padding,padding, padding_bottom);
	}
	
	private void initStyle(){
		this.setBackgroundResource(R.drawable.v4_edittext_selector);
		// 设置默认的提示字符串颜色
		setHintTextColor(getResources().getColor(
				R.color.v4_searchbar_hint_text));
		int padding = ApplicationUtil.dip2px(context, 4);
		int padding_bottom = ApplicationUtil.dip2px(context, 5);

		setPadding(padding, padding,
				padding, padding_bottom);

		// The field is looked up two superclass levels above the runtime class, which is TextView
		// for a direct instance. Any lookup or access failure is printed, and the default cursor
		// stays.
		if (Build.VERSION.SDK_INT >= 12) {
			try {
				Field mEditor = this.getClass().getSuperclass().getSuperclass()
						.getDeclaredField("mCursorDrawableRes");
				mEditor.setAccessible(true);
				mEditor.set(this, R.drawable.v4_edittext_cursor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
