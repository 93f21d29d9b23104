/*
 * Compound view that inflates a layout with four progress rows for contacts, SMS, call log and
 * apps, each an AnimationProgressBar paired with a percentage label inside its own row layout.
 * Callers hide every row with invisibleAll, reveal the rows for the chosen kinds with the
 * visible*Progress methods, then push values through setProgressing or the per-kind setters, which
 * update bar and label together. initTitle picks the backup or restore heading. The cancel button
 * zeroes all four rows before handing the click to the caller's listener, and the *RowVisible
 * flags record which rows have been revealed since the last invisibleAll.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

public class OnekeyProgressView extends LinearLayout {
	private Context mContext;
	private AnimationProgressBar contactProgressBar;
	private AnimationProgressBar smsProgressBar;
	private AnimationProgressBar dialProgressBar;
	private AnimationProgressBar appProgressBar;
	private TextView contact_percent;
	private TextView dial_percent;
	private TextView sms_percent;
	private TextView app_percent;
	private LinearLayout contactLayout;
	private LinearLayout dialLayout;
	private LinearLayout smsLayout;
	private LinearLayout appLayout;
	private LinearLayout progressBackgroundLayout;
	private Button mBnCancel;
	private TextView titleText;
	private TextView subTitle;
	public OnekeyProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initInflater();
	}

	private void initInflater() {
		// Inflating with a null root drops the layout root's own layout params, so addView
		// supplies fill-parent width and wrap-content height.
		View view = LayoutInflater.from(mContext).inflate(R.layout.onekey_progress_layout, null);
		addView(view, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		if (view != null) {
			this.progressBackgroundLayout=(LinearLayout) view.findViewById(R.id.progress_backgroud_layout);
			this.contactProgressBar = (AnimationProgressBar) view.findViewById(R.id.contanct_progress_bar);
			this.smsProgressBar = (AnimationProgressBar) view.findViewById(R.id.sms_progress_bar);
			this.dialProgressBar = (AnimationProgressBar) view.findViewById(R.id.dial_progress_bar);
			this.appProgressBar = (AnimationProgressBar) view.findViewById(R.id.app_progress_bar);
			this.mBnCancel = (Button) view.findViewById(R.id.one_key_cancel_button);
			// These lookups go through this view, which already contains the inflated child, so
			// they find the same views as view.findViewById.
			this.titleText = (TextView) findViewById(R.id.photo_progress_title);
			this.subTitle = (TextView) findViewById(R.id.handle_title);
			this.contact_percent = (TextView) findViewById(R.id.contact_percent);
			this.dial_percent = (TextView) findViewById(R.id.dial_percent);
			this.sms_percent = (TextView) findViewById(R.id.sms_percent);
			this.app_percent = (TextView) findViewById(R.id.app_percent);
			this.contactLayout=(LinearLayout) findViewById(R.id.contact_progress_layout);
			this.dialLayout=(LinearLayout) findViewById(R.id.dial_progress_layout);
			this.smsLayout=(LinearLayout) findViewById(R.id.sms_progress_layout);
			this.appLayout=(LinearLayout) findViewById(R.id.app_progress_layout);
		}
	}

	public void setOnCancelListener(final View.OnClickListener onClickListener) {
		// When the layout has no cancel button, the caller's listener is never installed.
		if (mBnCancel != null) {
			mBnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// All rows are zeroed before the caller's listener runs, so the caller sees
					// the cleared state.
					setContactProgressing(0);

					setDialProgressing(0);

					setSMSProgressing(0);
					
					setAppProgressing(0);
					
					onClickListener.onClick(v);
				}
			});
		}
	}

	/**
	 * @param number
	 *            进度
	 */
	public void setContactProgressing(int number) {
		// The value goes to the bar unchanged, and the label text comes from
		// Utility.formatPercentage.
		contactProgressBar.setProgress(number);
		contact_percent.setText(Utility.formatPercentage(number));
	}

	/**
	 * @param number
	 *            进度
	 */
	public void setDialProgressing(int number) {
		dialProgressBar.setProgress(number);
		dial_percent.setText(Utility.formatPercentage(number));
	}

	/**
	 * @param number
	 *            进度
	 */
	public void setSMSProgressing(int number) {
		smsProgressBar.setProgress(number);
		sms_percent.setText(Utility.formatPercentage(number));
	}

	/**
	 * @param number
	 *            进度
	 */
	public void setAppProgressing(int number) {
		appProgressBar.setProgress(number);
		app_percent.setText(Utility.formatPercentage(number));
	}

	/**
	 * @param type
	 *            对应弹出框标题类型
	 */
	public void initTitle(int type) {
		// 1 selects the backup heading and 2 the restore heading, the same values as
		// OnekeySelectorDialog's operation types; any other value leaves both texts unchanged.
		switch (type) {
		case 1:
			titleText.setText(R.string.photo_progress_title);
			subTitle.setText(R.string.during_back_up);
			break;
		case 2:
			titleText.setText(R.string.restore_title);
			subTitle.setText(R.string.during_restore);
			break;

		default:
			break;
		}
	}

	/**
	 * 清空进度
	 */
	public void clearProgress() {
		// Has the same effect on bars and labels as calling each setter with 0, and leaves the row
		// visibility flags untouched.
		contactProgressBar.setProgress(0);
		dialProgressBar.setProgress(0);
		smsProgressBar.setProgress(0);
		appProgressBar.setProgress(0);

		contact_percent.setText(Utility.formatPercentage(0));
		dial_percent.setText(Utility.formatPercentage(0));
		sms_percent.setText(Utility.formatPercentage(0));
		app_percent.setText(Utility.formatPercentage(0));
	}
	
	/**根据手机的分辨率从 dp 的单位 转成为 px(像素) */
    private int dip2px(float dpValue) {
          final float scale = mContext.getResources().getDisplayMetrics().density;
          // Scales by screen density and rounds to nearest; for example 10 dp at density 1.5 gives
          // 15 + 0.5 = 15.5, truncated to 15 px.
          return (int) (dpValue * scale + 0.5f);
    }
	/**
	 * 刷新进度背景布局，并标记该行已显示
	 */
	private boolean increaseProgressLayoutHeight(boolean flag) {
		// The flag argument is not read: the background is redrawn and true is returned, so each
		// caller's row flag becomes true.
		progressBackgroundLayout.invalidate();
		return true;
	}
	
	/**
	 * 清空显示的进度
	 */
	private void clearProgressLayoutHeight() {
		ViewGroup.LayoutParams params = progressBackgroundLayout.getLayoutParams();

		// Re-applying the same params object after clearing the flags makes the background layout
		// request a new layout pass.
		contactRowVisible = false;
		smsRowVisible = false;
		calllogRowVisible = false;
		appRowVisible = false;
		progressBackgroundLayout.setLayoutParams(params);
	}

	private boolean smsRowVisible;
	private boolean contactRowVisible;
	private boolean calllogRowVisible;
	private boolean appRowVisible;

	public void visibleSMSProgress() {
		smsLayout.setVisibility(View.VISIBLE);
		smsRowVisible = increaseProgressLayoutHeight(smsRowVisible);
	}

	public void visibleContactProgress() {
		contactLayout.setVisibility(View.VISIBLE);
		contactRowVisible = increaseProgressLayoutHeight(contactRowVisible);
	}

	public void visibleDialProgress() {
		dialLayout.setVisibility(View.VISIBLE);
		calllogRowVisible = increaseProgressLayoutHeight(calllogRowVisible);
	}
	
	public void visibleAppProgress() {
		appLayout.setVisibility(View.VISIBLE);
		appRowVisible = increaseProgressLayoutHeight(appRowVisible);
	}
	
	public void invisibleAll() {
		clearProgressLayoutHeight();
		smsLayout.setVisibility(View.GONE);
		contactLayout.setVisibility(View.GONE);
		dialLayout.setVisibility(View.GONE);
		appLayout.setVisibility(View.GONE);

	}
	
	/**
	 * 0 is contacts, 1 SMS, 2 call log and 3 apps, the same order as the dialog's item list; any
	 * other flag is ignored.
	 */
	public void setProgressing(int flag,int number) {
		switch (flag) {
		case 0:
			setContactProgressing(number);
			break;
		case 1:
			setSMSProgressing(number);
			break;
		case 2:
			setDialProgressing(number);
			break;
		case 3:
			setAppProgressing(number);
			break;

		default:
			break;
		}
	}
}
