/*
 * Shows SMS conversations as checkable rows and keeps one checked flag per row in mChecked,
 * parallel to the conversation list. Whenever the selection changes, the message counts of all
 * checked conversations are summed into smsCount, passed to the listener's onCountChanged, and
 * smsCount is reset to zero. The field therefore only holds a value during that sum. Rows start
 * all checked, and selectAll, selectNone and both click handlers rewrite mChecked before
 * reporting.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;

import java.util.ArrayList;
import java.util.List;

public class SmsContactListAdapter extends BaseAdapter {

	private Context context;
	private List<SmsConversation> list;
	/**
	 * Index i here belongs to list.get(i), so both lists must keep the same length; selectAll,
	 * selectNone and clearAllData rebuild or empty them together.
	 */
	public List<Boolean> mChecked;
	private com.lenovo.leos.cloud.sync.row.sms.view.SmsListAdapter.OnSmsCountChangedListener listener;
	private int smsCount;

	public SmsContactListAdapter(Context context, List<SmsConversation> list, com.lenovo.leos.cloud.sync.row.sms.view.SmsListAdapter.OnSmsCountChangedListener listener) {
		super();
		this.context = context;
		this.list = list;
		this.listener = listener;
		mChecked = new ArrayList<Boolean>();
		// Every conversation starts checked and the summed total is reported; for counts 3 and 5
		// the listener gets 8. An empty list reports nothing.
		if(list.size()>0){
			for (int i = 0; i < list.size(); i++) {   
					mChecked.add(true);
					smsCount+=list.get(i).getCount();   
				} 
			listener.onCountChanged(smsCount);
			smsCount=0;	
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView name;
		TextView count_text;
		TextView content;
		CheckBox selected;
		boolean isChecked;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ViewHolder holder;
		// Captured for the click listeners, which are replaced on every getView call, so a
		// recycled row always toggles its current position.
		final int index = position;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.sms_list_item, null);
			holder = new ViewHolder();
			holder.selected = (CheckBox) convertView.findViewById(R.id.smsCheckBox);
			holder.content = (TextView) convertView.findViewById(R.id.contentText);
			holder.name = (TextView) convertView.findViewById(R.id.nameText);
			holder.count_text = (TextView) convertView.findViewById(R.id.count_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A tap on the row flips its checkbox, stores the new state and re-sums every checked
		// conversation. With counts 3 and 5 both checked, unchecking the second reports 3.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final CheckBox cb = (CheckBox) v.findViewById(R.id.smsCheckBox);
	               /*后面是选择按钮状态后的事件*/
				cb.setChecked(!cb.isChecked());
				mChecked.set(index, cb.isChecked());
				for (int i = 0; i < list.size(); i++) {   
					if (mChecked.get(i)==true) {   
						smsCount=smsCount+list.get(i).getCount();
					}   
				} 
				listener.onCountChanged(smsCount);
				smsCount=0;
			}
		});

		holder.selected.setChecked(mChecked.get(position));
		// A checkbox has already toggled itself when onClick runs, so its current state is the new
		// selection; the list is then redrawn.
		holder.selected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CheckBox cb = (CheckBox) v;
	               /*后面是选择按钮状态后的事件*/
				cb.setChecked(cb.isChecked());
				mChecked.set(index, cb.isChecked());
				for (int i = 0; i < list.size(); i++) {   
					if (mChecked.get(i)==true) {   
						smsCount+=list.get(i).getCount();
					}   
				} 
				listener.onCountChanged(smsCount);
				smsCount=0;
				SmsContactListAdapter.this.notifyDataSetChanged();
			}
		});
		holder.name.setText(list.get(position).getName());
		holder.count_text.setText("("+list.get(position).getCount()+")");
		// A null content is shown as empty text.
		holder.content.setText(list.get(position).getContent()==null?"":list.get(position).getContent());
		return convertView;
	}
	
	public void selectAll(){  
       mChecked.clear();  
       for (int i = 0; i < list.size(); i++) {   
    	   mChecked.add(true);
		   smsCount+=list.get(i).getCount();   
	    }  
	    listener.onCountChanged(smsCount);
		smsCount=0;
	    this.notifyDataSetChanged();
	}  
	  
	public void selectNone(){  
	    mChecked.clear();
	    for (int i = 0; i < list.size(); i++) {   
    	   mChecked.add(false);
	    }
	    smsCount=0;
	    listener.onCountChanged(smsCount);
	    this.notifyDataSetChanged();
	}

	/**
	 * The list is the same object the constructor received, so clearing it also empties the
	 * caller's list. No count is reported here.
	 */
	public void clearAllData(){
		mChecked.clear();
		list.clear();
		this.notifyDataSetChanged();
	}

}
