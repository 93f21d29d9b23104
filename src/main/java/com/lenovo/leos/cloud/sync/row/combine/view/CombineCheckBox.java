/*
 * A compound row that pairs a CheckBox with a label and a second "extra" text, inflated from
 * combine_checkbox in the one-argument constructor. The row listens to its own CheckBox, so every
 * check change recolors the label, and a tap on the label is passed to the box through
 * performClick. The methods below read from and write to the views found in that constructor, so
 * they depend on it having run.
 */
package com.lenovo.leos.cloud.sync.row.combine.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;

public class CombineCheckBox extends LinearLayout implements CompoundButton.OnCheckedChangeListener,View.OnClickListener{
    private CheckBox checkBox;
    private TextView textView;
    private TextView cbText;
    
    public CombineCheckBox(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.combine_checkbox, this);
        textView=(TextView) this.findViewById(R.id.tv_phone);
        cbText=(TextView) this.findViewById(R.id.cbtext);
        checkBox=(CheckBox) this.findViewById(R.id.cb);
        checkBox.setTextColor(Color.GRAY);
        checkBox.setOnCheckedChangeListener(this);
        cbText.setOnClickListener(this);
    }
    public CombineCheckBox(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    /**
     * The tag must be set before getCheckboxTag is called, because unboxing a missing tag throws.
     */
    public void setChecboxTag(int tag){
        checkBox.setTag(tag);
    }
    public int getCheckboxTag(){
        return (Integer)checkBox.getTag();
    }
    /**
     * Only the inner CheckBox is affected, and the label still forwards taps through performClick.
     */
    public void setClickable(boolean isClickable){
        checkBox.setClickable(isClickable);
    }
    public void setExtra(String extra) {
        textView.setText(extra);
    }
    /**
     * Text longer than 18 characters is cut to its first 18 and followed by "...". A 25-character
     * name therefore shows as 21 characters, while null, empty and short text pass through
     * unchanged.
     */
    public void setText(String text) {
        if(!TextUtils.isEmpty(text)&&text.length()>18){
            text=text.substring(0, 18);
            text+="...";
        }
        cbText.setText(text);
    }
    public String getText(){
        return cbText.getText().toString();
    }
    public void setChecked(boolean isChecked){
        checkBox.setChecked(isChecked);
    }
    public boolean isChecked(){
        return checkBox.isChecked();
    }
    /**
     * A hidden extra uses INVISIBLE, so it keeps its space and the row width stays stable.
     */
    public void setExtraVisibility(boolean isVisible){
        if(isVisible)
            textView.setVisibility(View.VISIBLE);
        else
            textView.setVisibility(View.INVISIBLE);
    }
    public void setExtraAttr(Context context){
        
    }
    public CheckBox getCheckBox(){
        return checkBox;
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked)
            cbText.setTextColor(getResources().getColor(R.color.v4_black));
        else
            cbText.setTextColor(getResources().getColor(R.color.v4_black_40));
    }
    /**
     * Single mode clears the extra text and uses the radio drawable. Multi mode only swaps the
     * drawable back and leaves the extra text as it is.
     */
    public void setCheckMode(boolean single){
        Log.d("butnet", "setCheckMode "+single);
        if(single){
            textView.setText("");
            checkBox.setButtonDrawable(R.drawable.v4_radio);
        }else{
            checkBox.setButtonDrawable(R.drawable.v4_checkbox_square);
        }
    }
    @Override
    public void onClick(View v) {
        checkBox.performClick();
    }
}
