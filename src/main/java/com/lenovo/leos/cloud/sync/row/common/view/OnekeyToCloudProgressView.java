/*
 * Drives the one-key backup/restore progress screen, which has a contact, an SMS and a call log
 * row, each with a checkbox, a progress bar with a percent label and a progress frame. The shared
 * selection array, indexed by CONTACT_ROW, SMS_ROW and CALLLOG_ROW, links the two phases: while
 * choosing, setChecked copies the checkbox states into it, and setProgressVisibility(true) then
 * shows progress only for the selected rows and removes the rest. setProgressVisibility(false)
 * returns to the choosing phase with every box checked. Progress setters update a bar and its
 * percent text together, and clearProgress resets both to zero.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

public class OnekeyToCloudProgressView extends LinearLayout {

	public static final int LOCAL_PHOTO_COUNT_MAX = 10;

	/**
	 * These indices address selection and are also used by OnekeyToCloudFinishedView to read the
	 * same array layout.
	 */
	public static final int CONTACT_ROW = 0;
	public static final int SMS_ROW = 1;
	public static final int CALLLOG_ROW = 2;

	private AnimationProgressBar contactProgressBar;
	private AnimationProgressBar smsProgressBar;
	private AnimationProgressBar dialProgressBar;
	private Context mContext;
	private Button mBnCancel;
	private LinearLayout contactLayout, dialLayout, smsLayout;
	private View contactLine, smsLine;
	public boolean isProgress = false;

	private TextView contact_percent;
	private TextView dial_percent;
	private TextView sms_percent;
	private FrameLayout contactProgress;
	private FrameLayout smsProgress;
	private FrameLayout dialProgress;
	private OnClickListener onClickListener;
	/**
	 * Holds one flag per category in the order contact, SMS, call log; fixed at three entries,
	 * matching the loops and the literal indices 0 to 2 used below.
	 */
	public boolean[] selection = new boolean[3];

	/**
	 * Public so callers can read or set the boxes directly; checkSelect and setChecked read them.
	 */
	public CheckBox contactCheckBox, smsCheckBox, dialCheckBox;

	public OnekeyToCloudProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initInflater();
	}

	private void initInflater() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.onekey_to_cloud_progress_layout,
				null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(view, params);
		if (view != null) {
			contactProgressBar = (AnimationProgressBar) view
					.findViewById(R.id.contanct_progress_bar);
			smsProgressBar = (AnimationProgressBar) view
					.findViewById(R.id.sms_progress_bar);
			dialProgressBar = (AnimationProgressBar) view
					.findViewById(R.id.dial_progress_bar);
			mBnCancel = (Button) view.findViewById(R.id.one_key_cancel_button);
			contact_percent = (TextView) findViewById(R.id.contact_percent);
			dial_percent = (TextView) findViewById(R.id.dial_percent);
			sms_percent = (TextView) findViewById(R.id.sms_percent);
			contactLayout = (LinearLayout) findViewById(R.id.contact_progress_layout);
			dialLayout = (LinearLayout) findViewById(R.id.dial_progress_layout);
			smsLayout = (LinearLayout) findViewById(R.id.sms_progress_layout);
			contactCheckBox = (CheckBox) findViewById(R.id.contact_check);
			smsCheckBox = (CheckBox) findViewById(R.id.sms_check);
			dialCheckBox = (CheckBox) findViewById(R.id.dial_check);
			initProgress();
			initLines();
		}
	}

	private void initLines() {
		contactLine = findViewById(R.id.contact_line);
		smsLine = findViewById(R.id.sms_line);
	}

	private void initProgress() {
		contactProgress = (FrameLayout) findViewById(R.id.contact_progress);
		dialProgress = (FrameLayout) findViewById(R.id.dial_progress);
		smsProgress = (FrameLayout) findViewById(R.id.sms_progress);
	}

	/**
	 * True switches to the running phase: each selected row shows its progress frame, each
	 * unselected row is hidden with GONE, and all checkboxes are hidden. False switches back:
	 * frames hidden, checkboxes shown and checked, and selection set to all true to match. Call
	 * setChecked first so selection reflects the boxes.
	 */
	public void setProgressVisibility(boolean isVisibility,boolean isBackup) {
		if (isVisibility) {
			if (selection[0])
				contactProgress.setVisibility(VISIBLE);
			else
				setContactRowVisibility(View.GONE);
			if (selection[1])
				smsProgress.setVisibility(VISIBLE);
			else
				setSmstactRowVisibility(View.GONE);
			if (selection[2])
				dialProgress.setVisibility(VISIBLE);
			else
				setDialRowVisibility(View.GONE);
			contactCheckBox.setVisibility(View.GONE);
			smsCheckBox.setVisibility(View.GONE);
			dialCheckBox.setVisibility(View.GONE);
		} else {
			contactProgress.setVisibility(View.GONE);
			dialProgress.setVisibility(View.GONE);
			smsProgress.setVisibility(View.GONE);
			contactCheckBox.setVisibility(View.VISIBLE);
			contactCheckBox.setChecked(true);
			smsCheckBox.setVisibility(View.VISIBLE);
			smsCheckBox.setChecked(true);
			dialCheckBox.setVisibility(View.VISIBLE);
			dialCheckBox.setChecked(true);
			for (int i = 0; i < 3; i++) {
				selection[i] = true;
			}
		}
	}

	private void setContactRowVisibility(int visibility) {
		contactLayout.setVisibility(visibility);
		contactLine.setVisibility(visibility);
	}

	private void setSmstactRowVisibility(int visibility) {
		smsLayout.setVisibility(visibility);
		smsLine.setVisibility(visibility);
	}

	/**
	 * The call log row has no divider line here, so only its layout is hidden.
	 */
	private void setDialRowVisibility(int visibility) {
		dialLayout.setVisibility(visibility);
	}

	/**
	 * Shows every row but clears selection, so selection must be refilled through setChecked or
	 * the visible*Progress methods before setProgressVisibility(true) relies on it.
	 */
	public void visibleAllRow() {
		for (int i = 0; i < selection.length; i++) {
			selection[i] = false;
		}
		contactLayout.setVisibility(View.VISIBLE);
		contactLine.setVisibility(View.VISIBLE);
		smsLayout.setVisibility(View.VISIBLE);
		smsLine.setVisibility(View.VISIBLE);
		dialLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * One listener serves both the row layouts and the checkboxes, so it has to tell them apart by
	 * the clicked view; it is installed only through setCheckBoxListener.
	 */
	private void setListener() {
		contactLayout.setOnClickListener(onClickListener);
		dialLayout.setOnClickListener(onClickListener);
		smsLayout.setOnClickListener(onClickListener);
		contactCheckBox.setOnClickListener(onClickListener);
		smsCheckBox.setOnClickListener(onClickListener);
		dialCheckBox.setOnClickListener(onClickListener);
	}

	public void setOnCancelListener(OnClickListener onCancelClickListener) {
		if (mBnCancel != null) {
			mBnCancel.setOnClickListener(onCancelClickListener);
		}
	}

	/**
	 * True when at least one category is checked, for example only SMS; false when all three boxes
	 * are cleared.
	 */
	public boolean checkSelect() {
		return (contactCheckBox.isChecked() || smsCheckBox.isChecked() || dialCheckBox
				.isChecked());
	}

	/**
	 * Takes a string resource id, not literal text.
	 */
	public void setButtonText(int i) {
		mBnCancel.setText(i);
	}

	public void initNumber() {
	}

	/**
	 * The same count goes to the bar and, through Utility.formatPercentage, to the percent label,
	 * so the two stay in step.
	 */
	public void setContactProgressing(int count) {
		contactProgressBar.setProgress(count);
		contact_percent.setText(Utility.formatPercentage(count));
	}

	public void setDialProgressing(int count) {
		dialProgressBar.setProgress(count);
		dial_percent.setText(Utility.formatPercentage(count));
	}

	public void setSMSProgressing(int count) {
		smsProgressBar.setProgress(count);
		sms_percent.setText(Utility.formatPercentage(count));
	}

	public void clearProgress() {
		contactProgressBar.setProgress(0);
		dialProgressBar.setProgress(0);
		smsProgressBar.setProgress(0);
		contact_percent.setText(Utility.formatPercentage(0));
		dial_percent.setText(Utility.formatPercentage(0));
		sms_percent.setText(Utility.formatPercentage(0));
	}

	/**
	 * Each visible*Progress method marks its category as selected and shows its row layout,
	 * keeping selection and visibility consistent.
	 */
	public void visibleSMSProgress() {
		selection[1] = true;
		smsLayout.setVisibility(View.VISIBLE);
	}

	public void visibleContactProgress() {
		selection[0] = true;
		contactLayout.setVisibility(View.VISIBLE);
	}

	public void visibleDialProgress() {
		selection[2] = true;
		dialLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears selection and hides all three row layouts; the divider lines are left as they are.
	 */
	public void invisibleAll() {
		for (int i = 0; i < selection.length; i++) {
			selection[i] = false;
		}
		smsLayout.setVisibility(View.GONE);
		contactLayout.setVisibility(View.GONE);
		dialLayout.setVisibility(View.GONE);
	}

	/**
	 * One LayoutParams instance is shared by all three layouts, giving each a top and bottom
	 * margin of 6 pixels when true and none when false; the value is passed as raw pixels.
	 */
	public void setSpacing(boolean isVisible) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		if (isVisible) {
			lp.setMargins(0, 6, 0, 6);
		} else {
			lp.setMargins(0, 0, 0, 0);
		}
		smsLayout.setLayoutParams(lp);
		contactLayout.setLayoutParams(lp);
		dialLayout.setLayoutParams(lp);

	}

	/**
	 * Copies the checkbox states into selection, so unchecking SMS gives {true, false, true}.
	 */
	public void setChecked() {
		selection[0] = contactCheckBox.isChecked();
		selection[1] = smsCheckBox.isChecked();
		selection[2] = dialCheckBox.isChecked();
	}

	/**
	 * Stores the listener and then attaches it through setListener, so the field is set before any
	 * view receives it.
	 */
	public void setCheckBoxListener(boolean isbackup,
			OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		setListener();

	}

}
