/*
 * Shows a dialog that neither back nor an outside touch can dismiss, whose body is a layout
 * holding a RadioGroup. Callers add styled radio buttons one at a time, each tagged with a path,
 * and later read the checked button and its tag.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lenovo.leos.cloud.sync.row.R;

public class RadioGroupDialog extends Dialogs.LenovoDialog{

	 LinearLayout rootView;
	 RadioGroup radioGroup;
	    
	public RadioGroupDialog(Context context, int theme) {
		super(context, theme);
		setCancelable(false);
        setCanceledOnTouchOutside(false);
	}

	public RadioGroupDialog(Context context){
		this(context, 0);
	}
	
	/**
	 * Inflates the body and keeps rootView and radioGroup; addRadioButton depends on both being
	 * set here.
	 */
	@Override
	protected void initBodyView(Context context) {
		rootView = (LinearLayout)getInflater().inflate(R.layout.radio_dialog_layout, null);
		radioGroup = (RadioGroup)rootView.findViewById(R.id.location_radio_group);
		setContentView(rootView);
	}

	/**
	 * Does nothing when the body has not been built, so calls before initBodyView are silently
	 * dropped. Each button gets margin_m of left padding beside its drawable and margin_l margins
	 * on all sides.
	 */
	public void addRadioButton(String text, String path, boolean checked){
		if(rootView != null && radioGroup != null){
			Resources resources = getContext().getResources();
			int val = resources.getDimensionPixelSize(R.dimen.margin_m);
			final RadioButton newRadioButton = new RadioButton(getContext());
			newRadioButton.setButtonDrawable(R.drawable.v4_radio);
			newRadioButton.setPadding(val, 0, 0, 0);
			newRadioButton.setTextColor(resources.getColor(R.color.v4_black_60));
			newRadioButton.setText(text);
			val = resources.getDimensionPixelSize(R.dimen.margin_l);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(val, val, val, val);
			radioGroup.addView(newRadioButton, params);
			// Checking after addView lets the RadioGroup uncheck any button checked earlier, so
			// only one stays checked.
			newRadioButton.setChecked(checked);
			// The path is kept as the tag so it can be read back from
			// getCheckedRadioButton().getTag().
			newRadioButton.setTag(path);
		}
	}
	
	/**
	 * With nothing checked the group reports id -1, and the lookup finds no button.
	 */
	public RadioButton getCheckedRadioButton(){
		int id = radioGroup.getCheckedRadioButtonId();
		return (RadioButton)radioGroup.findViewById(id);
	}
}
