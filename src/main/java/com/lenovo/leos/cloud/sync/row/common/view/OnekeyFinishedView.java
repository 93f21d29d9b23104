/*
 * Inflates a summary layout into this LinearLayout and exposes setters for its date line, four
 * count labels and the contact, dial, SMS and app rows. During inflation it also writes the backup
 * location, picking an internal or external storage label from the configured root path.
 * invisibleAll hides all four rows, and each visible method brings back one row. The date line is
 * filled from a FinishMessage, which stamps the current date when built.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ExternalStorage;

import java.io.Serializable;
import java.util.Calendar;

public class OnekeyFinishedView extends LinearLayout {
	private Context mContext;
	
	private TextView onekeyTime;
	private TextView newContact;
	private TextView newDial;
	private TextView newMessage;
	private TextView newApp;
	
	private View contactRow;
	private View dialRow;
	private View smsRow;
	private View appRow;

	
	public OnekeyFinishedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initInflater();
	}

	private void initInflater(){
		View rootView = LayoutInflater.from(mContext).inflate(
                R.layout.onekey_finished_layout, null);
		this.addView(rootView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		if(rootView != null){
			// The inflated tree is already attached above, so these lookups through this view's
			// findViewById reach its children.
			onekeyTime = (TextView)findViewById(R.id.onekey_time);
			
			newContact = (TextView)findViewById(R.id.new_contact);
			newDial = (TextView)findViewById(R.id.new_dial);
			newMessage = (TextView)findViewById(R.id.new_message);
			newApp = (TextView)findViewById(R.id.new_app);
			
			contactRow = findViewById(R.id.contact_finish_layout);
			dialRow = findViewById(R.id.dial_finish_layout);
			smsRow = findViewById(R.id.sms_finish_layout);
			appRow = findViewById(R.id.app_finish_layout);
			
			updateSDCardPath();
		}
	}
	
	private void updateSDCardPath(){
		TextView text = (TextView)findViewById(R.id.sdcard_path);
		String path = getResources().getString(R.string.sdcard_path);
		int resId = R.string.sdcard_internal_storage;
		// Any failure while reading or checking the root path keeps the internal storage label.
		try {
			String fileRoot = SDCardBackupUtil.getRootPathFromSetting(mContext);
			if(ExternalStorage.isExternalStorageDirectory(mContext, fileRoot)){
				resId = R.string.sdcard_external_storage;;
			}
		} catch (Exception e) {
		}
		String head = getResources().getString(resId);
		// Joins the label and the path with a backslash, then turns every run of forward slashes
		// into a single backslash.
		text.setText((head + "\\" + path).replaceAll("[\\/]+", "\\\\"));
	}
	
	public void setOnekeyTime(FinishMessage finishMessage){
		onekeyTime.setText(mContext.getResources().getString(R.string.photo_finish_content_title,
				finishMessage.year, finishMessage.month, finishMessage.day));
	}
	
	/**
	 * Each int goes to TextView.setText(int), which treats it as a string resource id.
	 */
	public void setNewdata(int newContact, int newDial, int newMessage,
			int newApp
			){
		this.newContact.setText(newContact);
		this.newDial.setText(newDial);
		this.newMessage.setText(newMessage);
		this.newApp.setText(newApp);
	}
	
	public void visibleContactRow(){
		contactRow.setVisibility(View.VISIBLE);
	}

	public void visibleSMSRow(){
		smsRow.setVisibility(View.VISIBLE);
	}
	
	public void visibleDialRow(){
		dialRow.setVisibility(View.VISIBLE);
	}
	
	public void visibleAppRow(){
		appRow.setVisibility(View.VISIBLE);
	}
	
	public void invisibleAll(){
		contactRow.setVisibility(View.GONE);
		smsRow.setVisibility(View.GONE);
		dialRow.setVisibility(View.GONE);
		appRow.setVisibility(View.GONE);
	}
	
	/**
	 * Because it is Serializable, it can be put in an Intent or Bundle. Fields other than the date
	 * stay 0 or null until a caller fills them.
	 */
	public static class FinishMessage implements Serializable {
		public int year;
		public int month;
		public int day;
		public int number;
		public int totalNumber;
		public int failNumber;
		public long date;
		public int size;
		public long time;
		public String errorMessage;
		
		public FinishMessage(){
			Calendar calendar = Calendar.getInstance();
			year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, so March comes back as 2 and is stored as 3.
			month = calendar.get(Calendar.MONTH) + 1;
			day = calendar.get(Calendar.DAY_OF_MONTH);
		}
	}
}
