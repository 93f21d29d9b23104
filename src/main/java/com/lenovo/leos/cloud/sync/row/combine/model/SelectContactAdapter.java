/*
 * Lists CheckItem rows, each showing a name, a phone number and a check box, and keeps each row's
 * selected state in the parallel mChecked list by position. A tap on the row and a tap on the box
 * follow the same rule. Rows whose isExist flag is set cannot be selected: their box is hidden,
 * any tap clears it and shows the user_exist toast. Callers read mChecked to find which positions
 * were picked.
 */
package com.lenovo.leos.cloud.sync.row.combine.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.List;

public class SelectContactAdapter  extends BaseAdapter{
	private LayoutInflater inflater;
	private List<CheckItem> itemList;
	/**
	 * One flag per item, filled with false at construction; it is sized only once, so itemList
	 * must not grow afterwards.
	 */
	public List<Boolean> mChecked;
	private Context context;
	
	
	public SelectContactAdapter(Context context,List<CheckItem> itemList){
		this.context = context;
		this.itemList=itemList;
		this.inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mChecked = new ArrayList<Boolean>(); 
		 for(int i=0;i<itemList.size();i++){
			 mChecked.add(false);
		 }
	}
	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final int index= position;
		View view=inflater.inflate(R.layout.combine_contact_list_item,null);
		final Holder holder=new Holder();
		holder.name=(TextView) view.findViewById(R.id.nameText);
		holder.phoneNumber=(TextView) view.findViewById(R.id.contentText);	
		holder.checkBox=(CheckBox) view.findViewById(R.id.contactCheckBox);
		view.setTag(holder);
		
		if(itemList.get(position).isExist){
			holder.checkBox.setVisibility(View.INVISIBLE);
		}
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v.findViewById(R.id.contactCheckBox);
				if(itemList.get(index).isExist){ //判断用户名是否重复
					cb.setChecked(false);
					mChecked.set(index,false);
					Toast.makeText(context, context.getString(R.string.user_exist), Toast.LENGTH_SHORT).show();
				}else{
					// Taps on the row body do not reach the box, so its state is flipped here by
					// hand before being recorded.
					cb.setChecked(!cb.isChecked()); //cb.isChecked()获取选择状态
				    mChecked.set(index,cb.isChecked());//记录选择状态
				}
			}
		});
		holder.checkBox.setChecked(mChecked.get(position));
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				if(itemList.get(index).isExist){ //判断用户名是否重复
					cb.setChecked(false);
					mChecked.set(index,false);
					Toast.makeText(context, context.getString(R.string.user_exist), Toast.LENGTH_SHORT).show();
				}else{
					// By the time this listener runs, the CheckBox has already toggled itself, so
					// its current state is what gets recorded.
					cb.setChecked(cb.isChecked()); //cb.isChecked()获取选择状态
				    mChecked.set(index,cb.isChecked());//记录选择状态
				}
				notifyDataSetChanged();
			}
		});
		
		holder.name.setText(itemList.get(index).getUserName());
		holder.phoneNumber.setText(itemList.get(index).getPhoneNumber());
		
		return view;
	}
}
