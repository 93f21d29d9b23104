/*
 * Shows a determinate progress dialog with a status message, a percentage label and a progress bar
 * whose layered drawable holds an animation in its third layer. init overrides the base class
 * hook. It looks up the views and wires show and dismiss listeners that start and stop that
 * animation. It then resets the dialog through initProgress. Callers push percentages through
 * changeProgress, which by default refuses to move the bar backwards and keeps the label in step.
 * Button helpers fetch the positive and negative buttons from the base class by id and attach
 * click listeners only when those buttons exist.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;

public class LeProgressDialog extends AbstractProgressDialog {
	
    public static final String TAG = "LeProgressDialog";
	private AnimationDrawable animDrawable;
	private TextView messageView;
	private ProgressBar progressBar;
	private TextView progressNumberView;
	private LinearLayout confirmButtons;

	public LeProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Resets to 0 out of 100. progressNumberView and progressBar are used without null checks, so
	 * this must run only after init has found the views.
	 */
	public void initProgress() {
		if(messageView != null){
			messageView.setText(R.string.dialog_loading_desc);
		}
		progressNumberView.setText(context.getString(R.string.zero_percentage));
		progressBar.setProgress(0);
		progressBar.setSecondaryProgress(0);
		progressBar.setMax(100);
	}

	@Override
	protected void init() {
		messageView = (TextView)findViewById(R.id.lenovo_dialog_status_text);
		progressBar = (ProgressBar) findViewById(R.id.lenovo_dialog_progress);
		progressNumberView = (TextView)findViewById(R.id.lenovo_dialog_progress_text);
		// Layer index 2 of the progress drawable must be an AnimationDrawable, or the cast throws
		// while the dialog is being set up.
		animDrawable =(AnimationDrawable) ((LayerDrawable)progressBar.getProgressDrawable()).getDrawable(2);
		OnShowListener onShowListener = new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
			    Log.i(TAG, animDrawable.isRunning() + "");
			    // Stopping first makes a re-shown dialog restart the animation from its first
			    // frame, instead of leaving an already running animation as it is.
			    if (animDrawable.isRunning()) {
			        animDrawable.stop();
			    }
			    animDrawable.start();
			}
		};
		OnDismissListener onDismissListener = new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				animDrawable.stop();
			}
		};
		setOnShowListener(onShowListener);
		setOnDismissListener(onDismissListener);
		initProgress();
	}
	
	@Override
	public void setMessage(String message) {
		if(messageView != null){
			messageView.setText(message);
		}
	}
	
	@Override
	public String getMessage(){
		return messageView != null?messageView.getText().toString():null;
	}
	
	/**
	 * A value lower than the current one is dropped unless ignorePrevProgress is set. With the bar
	 * at 40, a call with 30 and false does nothing, while 30 and true sets the bar to 30 and the
	 * label to "30%".
	 */
	public void changeProgress(int progress, boolean ignorePrevProgress,
			String... args) {
		boolean change = true;
		int pre = progressBar.getProgress();
		if (pre > progress && !ignorePrevProgress)
			change = false;

		if (change) {
			progressBar.setProgress(progress);
			// Primary and secondary progress are kept equal, so both layers of the drawable show
			// the same fill.
			progressBar.setSecondaryProgress(progress);
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%d%%", progress));
			this.setProgressNumber(sb.toString());
		}
	}

	@Override
	public void changeProgress(int progress, String... args) {
		this.changeProgress(progress, false, args);
	}

	
	/**
	 * Both this method and setOnCancelClickListener target the positive button through
	 * getCancelButton, so whichever is called last owns the click. A null button makes the call a
	 * no-op.
	 */
	@Override
    public void setOnCancelYesClickListener(
            android.view.View.OnClickListener clickListener) {
        Button button = getCancelButton();
        if(button != null){
            button.setOnClickListener(clickListener);
        }
    }
	
	@Override
	public void setOnCancelNoClickListener(android.view.View.OnClickListener clickListener) {
        Button button = getNoButton();
        if(button != null){
            button.setOnClickListener(clickListener);
        }
	}
	
    @Override
    public void setOnCancelClickListener(
            android.view.View.OnClickListener clickListener) {
        Button button = getCancelButton();
        if(button != null){
            button.setOnClickListener(clickListener);
        }
    }
    
	public void setProgressNumber(String message) {
		progressNumberView.setText(message);
	}
	
	public TextView getMessageView() {
		return messageView;
	}

	public void setMessageView(TextView messageView) {
		this.messageView = messageView;
	}

    public Button getCancelButton(){
        return getYesButton();
    }

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public TextView getProgressNumberView() {
		return progressNumberView;
	}

	public void setProgressNumberView(TextView progressNumberView) {
		this.progressNumberView = progressNumberView;
	}


	public Button getYesButton() {
		return getButtonById(DialogInterface.BUTTON_POSITIVE);
	}
	
	public Button getNoButton(){
		return getButtonById(DialogInterface.BUTTON_NEGATIVE);
	}

	/**
	 * @return the confirmButtons
	 */
	public LinearLayout getConfirmButtons() {
		return confirmButtons;
	}

	/**
	 * @param confirmButtons the confirmButtons to set
	 */
	public void setConfirmButtons(LinearLayout confirmButtons) {
		this.confirmButtons = confirmButtons;
	}

}
