/*
 * Shows a modal dialog with an indeterminate spinner and an optional message, and the dialog at
 * first cannot be cancelled. onCreate inflates the layout through init, which also installs a show
 * listener that starts a Timer. The first tick makes the dialog cancelable if the closeable flag
 * allows it. The tenth tick dismisses the dialog and stops the timer. onStop cancels any timer
 * still running.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingDialog extends Dialog {

	private TextView messageView;
	private ProgressBar progressView;
	private Timer timer;
	private boolean closeable=true;
	private int mMessageResId;

	/**
	 * A messageResId of 0 or less means no message text is set from resources.
	 */
	public LoadingDialog(Context context,int messageResId,boolean closeable) {
		super(context, R.style.v4_Dialog);
		
		mMessageResId = messageResId;
		
		this.closeable=closeable;
	}

	public LoadingDialog(Context context,boolean closeable) {
		super(context, R.style.v4_Dialog);
		this.closeable=closeable;
	}

	public LoadingDialog(Context context) {
		this(context,true);
	}
	public LoadingDialog(Context context,int messageResId) {
		this(context,messageResId,true);
	}
	@Override
    protected void onStop() {
        if(timer != null ){
            timer.cancel();
        }
        super.onStop();
    }
    protected void init() {
		View rootView = LayoutInflater.from(this.getContext()).inflate(R.layout.loading_dialog, null);
		messageView = (TextView) rootView.findViewById(android.R.id.text1);
		
		// The id is read only here, during onCreate, so setMessage has an effect only when called
		// before the dialog is first created.
		if(mMessageResId > 0){
			messageView.setText(mMessageResId);
		}
		progressView = (ProgressBar) rootView.findViewById(android.R.id.progress);
		progressView.setIndeterminate(true);

		this.setContentView(rootView);
		this.setCancelable(false);

	    OnShowListener onShowListener = new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Each show creates a new Timer and overwrites the field, so only the latest one
				// can be cancelled from onStop.
				timer = new Timer();
				// The first run comes after 10000 ms and later runs follow every 10000 ms. Tick 1
				// at 10 s allows cancelling, and tick 10 at 100 s dismisses the dialog.
				timer.schedule(new TimerTask() {
					int timercount = 0;
	                @Override
					public void run() {
						timercount++;
						if(timercount==1)
						{
							setDlgCancelable();	
						}
						if(timercount==10)
						{
							dismissLoadingDlg();
							timer.cancel();
						}
					}
	                private void dismissLoadingDlg(){
	                	if(LoadingDialog.this!=null&&LoadingDialog.this.isShowing()){
		                	try {
		                	 LoadingDialog.this.dismiss();
		                	 } catch (Exception e) {
		                	  e.printStackTrace();
		                	 }
	                	}
	                }
	                private void setDlgCancelable(){
	                	if(closeable&&LoadingDialog.this!=null&&LoadingDialog.this.isShowing()){
		                	try {
		                	 LoadingDialog.this.setCancelable(true);
		                	 } catch (Exception e) {
		                	  e.printStackTrace();
		                	 }
	                	}
	                }
				}, 10000, 10000);
			}
		};
		this.setOnShowListener(onShowListener);
	}

	public void setMessage(int messageId) {
		mMessageResId = messageId;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }
}
