/*
 * Shows one group of similar contacts as a vertical block. The constructor inflates
 * check_group_layout into this view, setItems adds one CheckItemLayout row per CheckItem, and
 * getCheckedSet reports the checked ids for a merge. The item list and the row list grow in step,
 * so one index names both a model and its row. All rows share one listener that copies any toggle
 * to the whole group, and clearItem empties both lists before the block is reused.
 */
package com.lenovo.leos.cloud.sync.row.combine.activitys;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.combine.model.CheckItem;
import com.lenovo.leos.cloud.sync.row.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.row.combine.util.MergerContactDaoFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 *对应相似通讯录的LinearLayout，list中的每一项都会被设定为一个对象
 */
public class MyCheckGroupLayout extends LinearLayout {
    public static int combineReturn = 456;
    //用于区分不同的分组
    private int groupId;
    //相似通讯录分组中的联系人选项列表
    private ArrayList<CheckItem> checkItemList = new ArrayList<CheckItem>();
    //联系人分组id列表
    private ArrayList<Integer> ids = new ArrayList<Integer>();
    private ArrayList<CheckItemLayout> checkLayoutList = new ArrayList<CheckItemLayout>();
    //相似联系人分组显示用到的linearlayout
    private LinearLayout groupLayout;
    //合并相似联系人的button
    private Button combineButton;
    //不合并相似联系人的button
    private Button ignoreButton;
    private Context context;
    private MergeContactDao mergeContactDao;
    public MyCheckGroupLayout(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout directly to this view, so the lookups
        // below search its children.
        View view = inflater.inflate(R.layout.check_group_layout, this);
        groupLayout = (LinearLayout) view.findViewById(R.id.gourp_layout);
        combineButton = (Button) view.findViewById(R.id.combine_button);
        ignoreButton = (Button) view.findViewById(R.id.do_not_combine_button);
        this.context = context;
        mergeContactDao = MergerContactDaoFactory.getMergeContactDao(context);
        
        // showButtons later reveals only the combine button, so the ignore button stays hidden.
        ignoreButton.setVisibility(View.GONE);
    }

    public void hideCheckboxes() {
    }

    public int getGroupId() {
        return groupId;
    }
    
    public void setGroupId(int i){
        this.groupId = i;
    }

    /**
     * The row is filled from ci before it is attached, and only items already marked finished get
     * the finished look.
     */
    public void setItems(CheckItem ci) {
        CheckItemLayout checkItemLayout = new CheckItemLayout(context, checkedChangeListener);
        checkItemLayout.initItemMessage(ci);
        groupLayout.addView(checkItemLayout);
        checkItemList.add(ci);
        checkLayoutList.add(checkItemLayout);
        if (ci.isFinish()) {
            checkItemLayout.showFinished();
        }
    }

    /**
     * Adds the ids of items whose stored flag equals 1, but only while fewer than 21 are held, so
     * at most 21 come back. Zero or one id yields null: checked ids 5 and 9 give {5, 9}, while
     * only 5 gives null, so callers must check for null.
     */
    public Set<Integer> getCheckedSet() {
        Set<Integer> ids = new HashSet<Integer>();
        for(CheckItem ci:checkItemList){
            if (ci.getIsCheacked() == 1) {
                if (ids.size() < 21) {
                    ids.add(ci.getCheckItemId());
                }
            }
        }
        if(ids.size() <=1){
            ids = null;
        }
        return ids;
    }

    public void hideButtons() {
        combineButton.setVisibility(View.GONE);
        ignoreButton.setVisibility(View.GONE);
    }

    public void showButtons() {
        combineButton.setVisibility(View.VISIBLE);
    }

    /**
     * Removes only the rows this object added and leaves other children of groupLayout in place,
     * then clears both lists so indexes restart at zero.
     */
    public void clearItem() {
        for (CheckItemLayout checkItemLayout : checkLayoutList) {
            if (checkItemLayout != null) {
                groupLayout.removeView(checkItemLayout);
            }
        }
        checkItemList.clear();
        checkLayoutList.clear();
    }

    /**
     * Both buttons share one listener, and the index stored as each button's tag tells that
     * listener which group was clicked.
     */
    public void setOnButtonClickListener(View.OnClickListener listener, int index) {
        combineButton.setOnClickListener(listener);
        ignoreButton.setOnClickListener(listener);
        combineButton.setTag(index);
        ignoreButton.setTag(index);
    }


    /**
     * CheckItemLayout的CheckBox的各种选中和非选中状态会引起本次监听，这时所有CheckItemLayout的CheckBox都会被set
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Any single checkbox change sets the same state on every row, so checking one contact
            // checks the whole group.
            for (CheckItemLayout checkItemLayout : checkLayoutList) {
                checkItemLayout.setIsChecked(isChecked);
            }
        }
    };
}
