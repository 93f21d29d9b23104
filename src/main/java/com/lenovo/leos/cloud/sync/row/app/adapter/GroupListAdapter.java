/*
 * Backs a list view with the ListItem entries of an AppContext.Group, which the ArrayAdapter
 * constructor takes as its List. Each row is an app_list_item_v2 layout. It is prepared once with
 * the state resource and install listener when inflated, then updated with the item and the icon
 * handler each time it is shown. The selection helpers count, toggle and collect items by their
 * selectable and selected flags.
 */
package com.lenovo.leos.cloud.sync.row.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.row.app.layout.Updatable;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends ArrayAdapter<ListItem> {

	private Handler iconCallbackHandler;
	AppContext.Group mGroup;
	private int mStateResId;
	private Updatable.InstallListener mInstallListener;
	private LayoutInflater inflater;

	public GroupListAdapter(Context context, AppContext.Group items,
			int resId, Handler iconCallbackHandler, Updatable.InstallListener l) {
		// The resource id is 0 because getView inflates rows itself rather than relying on
		// ArrayAdapter's default view.
		super(context, 0, items);
		this.iconCallbackHandler = iconCallbackHandler;
		this.mGroup = items;
		this.mStateResId = resId;
		this.mInstallListener = l;
		inflater = LayoutInflater.from(context);
	}

	public ListItem getItemByPn(String packageName) {
		return mGroup.getItem(packageName);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled view must be a ListItemLayout produced by this adapter, or the cast fails.
		ListItemLayout listItemLayout = (ListItemLayout) convertView;

		if (listItemLayout == null) {
			listItemLayout = (ListItemLayout) inflater.inflate(R.layout.app_list_item_v2, parent, false);
			// Only fresh rows are prepared; recycled rows keep the state resource and listener
			// they were given.
			listItemLayout.prepare(mStateResId, mInstallListener);
		}

		final ListItem listItem = getItem(position);

		if (null != listItem) {
			listItemLayout.update(listItem, iconCallbackHandler);
		}

		return listItemLayout;
	}
	
	public int getSelectableCount(){
		int count = 0;
		for(ListItem lst : mGroup){
			if(lst.isSelectable()){
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Selected items that are not selectable are not counted.
	 */
	public int getSelectedCount(){
		int count = 0;
		for(ListItem lst : mGroup){
			if(lst.isSelectable()){
				if(lst.isSelected()){
					count++;
				}
			}
		}
		return count;
	}
	
	public boolean isSelectAll(){
		// Also true when no items are selectable, including an empty group, since 0 equals 0.
		return getSelectableCount() == getSelectedCount();
	}
	
	public void toggleAll(boolean isSelectedAll) {
		for (ListItem listItem : mGroup) {
			if (listItem.isSelectable()) {
				listItem.setSelected(isSelectedAll);
			}
		}
		// Redraws the rows so the new selection state shows.
		notifyDataSetChanged();
	}
	
	public List<ListItem> getSelectListItems() {
		List<ListItem> ret = new ArrayList<ListItem>();
		for (ListItem listItem : mGroup) {
			// Unlike the counts, this includes selected items even when they are not selectable.
			if (listItem.isSelected()) {
				ret.add(listItem);
			}
		}
		return ret;
	}
}
