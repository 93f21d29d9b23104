/*
 * Adapts a list of FileReadFinishMessage backup records into rows showing the backup date, the
 * time and a count for each data kind. The constructor copies the messages into dataList, which
 * getCount, getItem, getView and removeItem all read, and takes the list view, empty-state layout
 * and title from the varargs in that fixed order. Two view types are declared and chosen by
 * whether an entry is a message, but getView fills in only message rows. showNoDataView swaps the
 * list for the empty-state layout.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.SYNCitApplication;
import com.lenovo.leos.cloud.sync.row.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OnekeyRestoreListAdapter extends BaseAdapter{
	private Context context;
	private List<FileReadFinishMessage> messages;
	private List<Object> dataList;
	private ListView versionList;
	private RelativeLayout noBackupLayout;
	private TextView titleText;
	public static final int VIEW_TYPE_NORMAL_ITEM = 0;
	public static final int VIEW_TYPE_ADD_ITEM = 1;
	private static final int VIEW_TYPE_COUNT = 2;
	private LayoutInflater inflater;
	/**
	 * view must hold at least three views in the order ListView, RelativeLayout, TextView; fewer
	 * throws ArrayIndexOutOfBoundsException, and another order throws ClassCastException.
	 */
	public OnekeyRestoreListAdapter(List<FileReadFinishMessage> messages, Context context,View ... view) {
		super();
		this.messages = messages;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.dataList=buildViewData(messages);
		this.versionList=(ListView) view[0];
		this.noBackupLayout=(RelativeLayout) view[1];
		this.titleText=(TextView) view[2];
	}

	/**
	 * 移除指定 position 的 item
	 * @param position 需要移除的 item 的 position
	 * @param hasNext 是否同时移除其后的一个 item
	 */
	public void removeItem(int position, boolean hasNext) {
		// Removing the same index twice works because the first removal shifts the next entry into
		// that position; for example [a, b, c] with position 0 and hasNext set leaves [c].
		if (hasNext) {
			dataList.remove(position);
			dataList.remove(position);
		} else {
			dataList.remove(position);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Any entry that is not a FileReadFinishMessage counts as the add-item type.
		Object object = dataList.get(position);
		if (object instanceof FileReadFinishMessage) {
			return VIEW_TYPE_NORMAL_ITEM;
		} else {
			return VIEW_TYPE_ADD_ITEM;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}
	
	protected class Holder {
		TextView backupText;
		TextView time;
		View bottomLine;
		View otherBottomLine;
		TextView month;
		TextView monthOther;
		TextView contact_count;
		TextView dial_count;
		TextView sms_count;
		TextView app_count;
		TextView hours;
		
		LinearLayout contactRow;
		LinearLayout smsRow;
		LinearLayout diallogRow;
		LinearLayout appRow;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView==null){
			// The same layout is inflated for both view types; an entry that is not a message gets
			// the inflated or recycled view back unchanged.
			convertView=inflater.inflate(R.layout.history_ver_list_item, parent, false);
		}
		Object object = dataList.get(position);

		if(object instanceof FileReadFinishMessage){
			FileReadFinishMessage message=(FileReadFinishMessage) object;
			TextView backupText=(TextView) convertView.findViewById(R.id.back_up_text);
			TextView timeText=(TextView) convertView.findViewById(R.id.backup_time);
			TextView contact_count=(TextView) convertView.findViewById(R.id.contact_count);
			TextView sms_count=(TextView) convertView.findViewById(R.id.sms_count);
			TextView dial_count=(TextView) convertView.findViewById(R.id.diallog_count);
			TextView app_count=(TextView) convertView.findViewById(R.id.app_count);
			// message.time must be a numeric string of epoch milliseconds, or parseLong throws
			// NumberFormatException.
			Date date=new Date(Long.parseLong(message.time));
			backupText.setText(SYNCitApplication.getDateFormat().format(date));
			timeText.setText(ApplicationUtil.getFormatTime(date));
			// A count is shown only when its file name is set and the count is not the string "0";
			// for example "12" is shown while "0" hides the label.
			if((message.getContactFileName()!=null)&&!("0".equals(message.ContactCount))){
				contact_count.setVisibility(View.VISIBLE);
				Utility.setInt(contact_count, message.ContactCount);
			}else {
				contact_count.setVisibility(View.GONE);
			}
			if((message.getSMSFileName()!=null)&&!("0".equals(message.SMSCount))){
				sms_count.setVisibility(View.VISIBLE);
				Utility.setInt(sms_count, message.SMSCount);
			}else {
				sms_count.setVisibility(View.GONE);
			}
			if((message.getCalllogFileName()!=null)&&!("0".equals(message.CalllogCount))){
				dial_count.setVisibility(View.VISIBLE);
				Utility.setInt(dial_count, message.CalllogCount);
			}else {
				dial_count.setVisibility(View.GONE);
			}
			if((message.getAppFileName()!=null)&&!("0".equals(message.AppCount))){
				app_count.setVisibility(View.VISIBLE);
				Utility.setInt(app_count,message.AppCount);
			}else {
				app_count.setVisibility(View.GONE);
			}
			// Tagging the row with its message lets code that holds the row view get the record
			// back through getTag.
			convertView.setTag(message);
		}
	
		
		return convertView;
	}
	/**
	 * 组装列表list
	 */
	private List<Object> buildViewData(List<FileReadFinishMessage> messages) {
		// A new list is built, so removeItem changes dataList without touching the caller's
		// messages list.
		List<Object> currDataList = new ArrayList<Object>();
	    FileReadFinishMessage message1=null;
	    for (int i = 0; i < messages.size(); i++) {
	    	 message1= messages.get(i);
	 
	            // add normal item
	            currDataList.add(message1);    
	       
	    }

		return currDataList;
	}
	/**
	 * Only visibility and the title text change; dataList stays as it is.
	 */
	public void showNoDataView() {
		versionList.setVisibility(View.GONE);
		noBackupLayout.setVisibility(View.VISIBLE);
		titleText.setText(R.string.backup_first);
		
	}
	
	/**
	 * This is the live backing list, so callers that change it must call notifyDataSetChanged.
	 */
	public List<Object> getDataList() {
		return dataList;
	}
	
	

}
