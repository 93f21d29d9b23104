/*
 * A titled container of CombineCheckBox rows that can act as a single-choice group. The checkboxes
 * are read back from groupLayout, skipping its first two children, so indexes in
 * getCheckboxByIndex, getCheckboxs and getSelectedCheckboxs are offset by two. Registering this
 * view as the click listener of each inner CheckBox makes a click check only the box whose tag
 * matches and uncheck the others.
 */
package com.lenovo.leos.cloud.sync.row.combine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;

public class CombineView extends LinearLayout implements View.OnClickListener {
    private View rootView;
    private TextView tvTitle;
    private LinearLayout groupLayout;
    private List<CombineCheckBox> combineCheckboxs;
    private CombineCheckBox combineCheckbox;
    private List<CombineCheckBox> selectedBox;
    public static final int CHOICE_TYPE_SINGLE=1;
    public static final int CHOICE_TYPE_MULIT=2;
    private int choiceType=0;
    private int checkBoxCount=0;

    /**
     * Only the two-argument constructor inflates the layout and sets the default choice type and
     * lists.
     */
    public CombineView(Context context) {
        super(context);
        
    }

    public CombineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rootView = LayoutInflater.from(context).inflate(R.layout.combine_view,this);
        if(rootView!=null){
            tvTitle=(TextView) rootView.findViewById(R.id.tv_type);
            groupLayout=(LinearLayout) rootView.findViewById(R.id.rootlayout);
        }
        choiceType=CHOICE_TYPE_MULIT;
        combineCheckboxs=new ArrayList<CombineCheckBox>();
        selectedBox = new ArrayList<CombineCheckBox>();
    }
    /**
     * The boxes are added in array order, and their check mode is not changed.
     */
    public void addChildView(CombineCheckBox[] checkboxs){
        for (CombineCheckBox combineCheckBox : checkboxs) {
            groupLayout.addView(combineCheckBox);
        }
        
    }
    
    /**
     * In single mode a radio drawable is applied before adding. setChoiceType therefore has to be
     * called before the boxes are added.
     */
    public void addChildView(CombineCheckBox checkbox){
        if(choiceType==CHOICE_TYPE_SINGLE)
            checkbox.setCheckMode(true);
        groupLayout.addView(checkbox);
    }
    
    
    public void setTitle(CharSequence title){
        tvTitle.setText(title);
    }
    public void setChoiceType(int choiceType) {
       this.choiceType=choiceType;
    }
    public int getChoiceType(){
        return choiceType;
    }
    public CombineCheckBox getCheckboxByIndex(int index) {
        // Index 0 maps to child 2 of groupLayout.
        combineCheckbox = (CombineCheckBox) groupLayout.getChildAt(index+2);
        return combineCheckbox;
    }
    /**
     * The shared selectedBox list is refilled on each call, so earlier results change with it.
     */
    public List<CombineCheckBox> getSelectedCheckboxs(){
        selectedBox.clear();
        for (int i = 0;i< groupLayout.getChildCount()-2; i++) {
            CombineCheckBox checkbox=(CombineCheckBox) groupLayout.getChildAt(i+2);
            if(checkbox.isChecked())
        selectedBox.add(checkbox);
        }
        return selectedBox;
    }
    /**
     * The shared list is rebuilt on each call, and every child after the first two is cast to
     * CombineCheckBox.
     */
    public List<CombineCheckBox> getCheckboxs(){
        combineCheckboxs.clear();
        for (int i = 0; i < groupLayout.getChildCount()-2; i++) {
            CombineCheckBox checkbox=(CombineCheckBox) groupLayout.getChildAt(i+2);
            combineCheckboxs.add(checkbox);
        }
        return combineCheckboxs;
    }
    public void addChildCheckboxClickListener(CombineCheckBox[] checkboxs) {
        for (CombineCheckBox checkBox : checkboxs) {
            checkBox.getCheckBox().setOnClickListener(this);
        }
    }
    public void addChildCheckboxClickListener(CombineCheckBox checkbox){
        checkbox.getCheckBox().setOnClickListener(this);
    }
    /**
     * The box with the tag gets checked, and every other box gets the opposite. With checked set
     * to false, the matching box is unchecked and all others become checked.
     */
    public void updateSigleCheckedState(int checkboxTag,boolean checked){
        combineCheckboxs=getCheckboxs();
        for (CombineCheckBox combineCheckBox : combineCheckboxs) {
            if(combineCheckBox.getCheckboxTag()==checkboxTag)
                combineCheckBox.setChecked(checked);
            else
                combineCheckBox.setChecked(!checked);
        }
    }
    /**
     * The clicked view is an inner CheckBox, and its tag is the one set through setChecboxTag.
     */
    @Override
    public void onClick(View v) {
        combineCheckboxs=getCheckboxs();
        for (CombineCheckBox combineCheckBox : combineCheckboxs) {
            if(combineCheckBox.getCheckboxTag()==(Integer)v.getTag())
                combineCheckBox.setChecked(true);
            else
                combineCheckBox.setChecked(false);
        }
    }
    public void setCheckBoxCount(int count){
        checkBoxCount=count;
    }
    public int getCheckBoxCount(){
        return checkBoxCount;
    }
}
