/*
 * Base for expandable list adapters that builds child ids from group and child positions. It
 * remembers the list it serves the first time a group view is requested and scrolls that list to a
 * newly expanded group. It also listens for scroll state, so subclasses can check isOnScroll
 * during a fling and get a full refresh once scrolling settles.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

public abstract class LenovoExpandableListAdapter extends BaseExpandableListAdapter
        implements AbsListView.OnScrollListener {
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected ExpandableListView mParent;
    private int mExpandedGroupPosition = 0;
    private boolean isOnScroll = false;
    
    public LenovoExpandableListAdapter() {}
    public LenovoExpandableListAdapter(Context context)
    {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    //利用乘法特性生成child 的唯一ID
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Unique only while childPosition stays below 10000; for example, group 3, child 7 gives
        // 30007. The product is computed as an int before widening, so very large group positions
        // overflow.
        return groupPosition*10000+childPosition;
    }
    
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public int  getExpandedGroupPosition(){
    	return mExpandedGroupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        // The parent is captured once for later use by onGroupExpanded, and it stays null until
        // the first group view is built.
        if (mParent == null) {
            mParent = (ExpandableListView) parent;
        }
        return getGroupView(groupPosition, isExpanded, convertView);
    }

    protected abstract View getGroupView(int groupPosition, boolean isExpanded,
            View convertView);

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
    	isOnScroll = false;
        // The tracked position starts at 0, so expanding group 0 first does not move the
        // selection.
        if (groupPosition != mExpandedGroupPosition) {
        	if(mParent != null){
        		mParent.setSelectedGroup(groupPosition);
        	}
        }
        mExpandedGroupPosition = groupPosition;
        super.onGroupExpanded(groupPosition);
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition){
    	return false;
    }
  
    public boolean isOnScroll(){
    	return isOnScroll;
    }
    
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}


    @Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {  
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:  
        	isOnScroll = true;
            break;  
        // Idle and touch scrolling both clear the flag and call notifyDataSetChanged, so the
        // visible rows are rebuilt while isOnScroll reads false.
        default:  
        	isOnScroll = false;  
        	notifyDataSetChanged();  
            break;  
        }  
	}
}
