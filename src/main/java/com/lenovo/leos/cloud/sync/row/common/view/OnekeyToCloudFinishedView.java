/*
 * Shows the summary screen after a one-key backup to the cloud by inflating a layout into this
 * LinearLayout and keeping references to its contact, call log and SMS result rows, their divider
 * lines, a confirm button, an install button and a traffic text. Callers fill in each row's
 * number, hide every row with invisibleAll and then reveal rows one by one or from a selection
 * array indexed by OnekeyToCloudProgressView's row constants. flowTextSet writes the used and
 * saved traffic line. The listener and text setters dereference views found at construction, so
 * the layout must contain every id looked up here.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

public class OnekeyToCloudFinishedView extends LinearLayout {
	private TextView newContact, newDial, newMessage;
	private View contactRow, dialRow, smsRow;
	private Button installButton;
	private Context mContext;
	private View contactLine, smsLine, dialLine;
	private Button mBackMain;
	/** 已使用流量 **/
	private TextView used_kb_text;

	public OnekeyToCloudFinishedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initInflater();
	}

	private void initInflater() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.onekey_to_cloud_finished_layout,
				null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(view, params);
		// The lookups below use this view's own findViewById, which searches the child tree just
		// added, so they find the same widgets as searching the inflated view directly.
		if (view != null) {
			newContact = (TextView) findViewById(R.id.new_contact);
			newDial = (TextView) findViewById(R.id.new_dial);
			newMessage = (TextView) findViewById(R.id.new_message);
			contactRow = findViewById(R.id.contact_finish_layout);
			dialRow = findViewById(R.id.dial_finish_layout);
			smsRow = findViewById(R.id.sms_finish_layout);
			initLines();
			initInstallButton();
			mBackMain = (Button) findViewById(R.id.finished_comfirm_button);
			used_kb_text = (TextView) findViewById(R.id.uesd_kb_text);
		}
	}

	/**
	 * The listener goes on the confirm button, whose text setButtonText can change.
	 */
	public void setFinishButtonListener(OnClickListener onClickListener) {
		mBackMain.setOnClickListener(onClickListener);
	}

	private void initInstallButton() {
		installButton = (Button) findViewById(R.id.click_to_install);
	}

	public void setInstallButtonListener(OnClickListener onClickListener) {
		installButton.setOnClickListener(onClickListener);
	}

	private void initLines() {
		contactLine = findViewById(R.id.contact_line);
		smsLine = findViewById(R.id.sms_line);
		dialLine = findViewById(R.id.dial_line);
	}

	public void setContactFinishMessage(String number) {
		newContact.setText(number);
	}

	public void setDialFinishMessage(String number) {
		newDial.setText(number);
	}

	public void setSmsFinishMessage(String number) {
		newMessage.setText(number);
	}
	
	/**
	 * Changes the label of the same confirm button that setFinishButtonListener wires.
	 */
	public void setButtonText(String strBuff) {
		mBackMain.setText(strBuff);
	}

	/**
	 * Each visible method shows a row together with its divider line so the two never disagree.
	 */
	public void visibleContactRow() {
		contactRow.setVisibility(View.VISIBLE);
		contactLine.setVisibility(View.VISIBLE);
	}

	public void visibleSMSRow() {
		smsRow.setVisibility(View.VISIBLE);
		smsLine.setVisibility(View.VISIBLE);
	}

	public void visibleDialRow() {
		dialRow.setVisibility(View.VISIBLE);
		dialLine.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides all three rows and all three lines with GONE, so they take no space; the usual reset
	 * before revealing only the rows that were backed up.
	 */
	public void invisibleAll() {
		contactRow.setVisibility(View.GONE);
		smsRow.setVisibility(View.GONE);
		dialRow.setVisibility(View.GONE);
		contactLine.setVisibility(View.GONE);
		smsLine.setVisibility(View.GONE);
		dialLine.setVisibility(View.GONE);
	}

	/**
	 * Indices come from OnekeyToCloudProgressView (contact 0, SMS 1, call log 2), so the array
	 * needs at least three entries. Rows are only switched on here, never off; with {true, false,
	 * true} the contact and call log rows appear and the SMS row keeps its earlier state, which is
	 * why invisibleAll normally runs first.
	 */
	public void setVisibilityOFRow(boolean[] selection) {
		if (selection[OnekeyToCloudProgressView.CONTACT_ROW]) {
			Log.d("MainActivity", "true selection ---contact");
			contactRow.setVisibility(View.VISIBLE);
			contactLine.setVisibility(View.VISIBLE);
		}
		if (selection[OnekeyToCloudProgressView.SMS_ROW]) {
			Log.d("MainActivity", "true selection---contact");
			smsRow.setVisibility(View.VISIBLE);
			smsLine.setVisibility(View.VISIBLE);
		}
		if (selection[OnekeyToCloudProgressView.CALLLOG_ROW]) {
			Log.d("MainActivity", "true selection ---contact");
			dialRow.setVisibility(View.VISIBLE);
			dialLine.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With showSaveFlow the text reports used and saved traffic, otherwise only used traffic; both
	 * amounts are formatted by Devices.toLargeUnit.
	 */
	public void flowTextSet(long usedFlow, long saveFlow, boolean showSaveFlow) {
		String text = "";
		if (showSaveFlow) {
			// A negative saved amount is clamped, so a saveFlow of -512 is shown as 0 rather than
			// as a negative size.
			if(saveFlow < 0)
				saveFlow = 0;
			text = mContext
					.getString(R.string.backup_over_notice1,
							Devices.toLargeUnit(usedFlow),
							Devices.toLargeUnit(saveFlow));
		} else {
			text = mContext.getString(R.string.backup_over_notice2,
					Devices.toLargeUnit(usedFlow));
		}
		used_kb_text.setText(text);
	}

}
