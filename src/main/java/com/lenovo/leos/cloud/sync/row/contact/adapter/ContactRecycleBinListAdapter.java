/*
 * Backs the recycle bin list: each row shows a contact's name, with the search keyword
 * highlighted, its phone number and a checkbox. Selection lives in each contact's isSelected
 * field, so it survives switching between the full and the filtered list, since both hold the same
 * objects. Each change to the selection, whether from a row, a checkbox, selectByStatus or a new
 * list, reports the new count through the listener.
 */
package com.lenovo.leos.cloud.sync.row.contact.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.contact.activity.RecycleBinFragment.OnSelectionChangedListener;
import com.lenovo.leos.cloud.sync.row.contact.task.ContactRecycleBinTask.RecyclableContact;

import java.util.ArrayList;
import java.util.List;

public class ContactRecycleBinListAdapter extends BaseAdapter {
	private Activity mContext;

	private List<RecyclableContact> contactList;
	
	private String keyword;
	
	private OnSelectionChangedListener listener;
	
	
	public ContactRecycleBinListAdapter(Activity context,
			List<RecyclableContact> list,
			OnSelectionChangedListener selectionChangeListener) {
		mContext = context;
		contactList = list;
		listener = selectionChangeListener;
		// Every contact starts selected and the listener hears the full size; an empty list
		// triggers no callback.
		if (list.size() > 0) {
			for (RecyclableContact rc : list) {
				rc.isSelected = true;
			}
			listener.onSelectionChanged(list.size());
		}
	}
	
	public void setContactList(List<RecyclableContact> list){
		contactList = list;
		// The new list's contacts keep their own isSelected flags, so the count reported here can
		// differ from the old one.
		notifyDataSetChanged();
		int count = getSelectedCount();
		listener.onSelectionChanged(count);
	}
	
	/**
	 * Counts only the current list, which is the filtered one while a search is active.
	 */
	private int getSelectedCount() {
	    int count = 0;
	    for (RecyclableContact rc : contactList) {
			if (rc.isSelected) {
				count++;
			}
		}
	    return count;
	}

	@Override
	public int getCount() {
		return contactList.size();
	}

	@Override
	public Object getItem(int position) {
		return contactList.get(position);
	}

	@Override
	public long getItemId(int id) {
		// The id is simply the row position.
		return id;
	}
	
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View mConvertView = convertView;
		final RecyclableContact currentContact = contactList.get(position);
		if (mConvertView == null) {
			mConvertView = mContext.getLayoutInflater().inflate(R.layout.contact_recycle_bin_list_item,
					parent, false);
		}
		
		TextView nameTxt = (TextView) mConvertView.findViewById(R.id.nameText);
		String name = currentContact.displayName == null ? "" : currentContact.displayName;
		// Only the first occurrence is colored: for name "Ann Annie" and keyword "Ann", start 0
		// and end 3 mark "Ann" at the front only.
		if(keyword != null && !keyword.equals("") && name.contains(keyword)) {
			int start = name.indexOf(keyword);
			int end = start + keyword.length();
			SpannableStringBuilder style = new SpannableStringBuilder(name);
			style.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7272")), start, end, 
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			nameTxt.setText(style);
		} else {
			nameTxt.setText(name);
		}
		
		TextView phoneTxt = (TextView)mConvertView.findViewById(R.id.contentText);
		String phoneNumber = currentContact.phone == null ? "" : currentContact.phone;
		phoneTxt.setText(phoneNumber);
		
		// Clicking the row and clicking the checkbox both flip the same flag, then report the
		// count and redraw.
		mConvertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v.findViewById(R.id.smsCheckBox);
				currentContact.isSelected = !currentContact.isSelected;
				cb.setChecked(currentContact.isSelected);
				listener.onSelectionChanged(getSelectedCount());
				notifyDataSetChanged();
			}
		});
		
		CheckBox cb = (CheckBox) mConvertView.findViewById(R.id.smsCheckBox);
		cb.setChecked(currentContact.isSelected);
		cb.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v.findViewById(R.id.smsCheckBox);
				currentContact.isSelected = !currentContact.isSelected;
				cb.setChecked(currentContact.isSelected);
				listener.onSelectionChanged(getSelectedCount());
				notifyDataSetChanged();	
			}
		});
		return mConvertView;
	}

	/**
	 * Applies only to the current list; contacts hidden by a search keep their flags.
	 */
	public void selectByStatus(boolean status) {
		for (RecyclableContact rc : contactList) {
			rc.isSelected = status;
		}
		listener.onSelectionChanged(getSelectedCount());
		notifyDataSetChanged();
	}
	
	/**
	 * Returns a new list of the selected contacts from the current list, in list order; an empty
	 * list when none are selected.
	 */
	public List<RecyclableContact> getSelectedContacts() {
		List<RecyclableContact> selectedList = new ArrayList<RecyclableContact>();
		for (RecyclableContact rc : contactList) {
			if (rc.isSelected) {
				selectedList.add(rc);
			}
		}
		return selectedList;
	}
	
	
}
