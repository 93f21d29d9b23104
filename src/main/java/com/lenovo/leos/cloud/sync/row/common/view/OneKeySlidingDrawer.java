/*
 * Controls a sliding drawer found through two nested view ids inside an activity, switching its
 * content between a progress view and a finished view. progress and finished keep the two views in
 * opposite states, and cancelled hides only the progress view. show and close animate the drawer,
 * and each first checks whether the drawer is already open.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.compnent.MultiDirectionSlidingDrawer;

public class OneKeySlidingDrawer {
	private MultiDirectionSlidingDrawer mDrawer;
	private OnekeyProgressView progressView;
	private OnekeyFinishedView finishedView;
	
	private MultiDirectionSlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = 
			new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
		@Override
		public void onDrawerClosed() {
		}
	};
	
	private MultiDirectionSlidingDrawer.OnDrawerScrollListener onDrawerScrollListener = 
	 		new MultiDirectionSlidingDrawer.OnDrawerScrollListener() {
		
		@Override
		public void onScrollStarted() {
		}
		
		@Override
		public void onScrollEnded() {
		}
	};
	
	public OneKeySlidingDrawer(final Activity context, int resPopupWindow,
            int drawerId) {
        mDrawer = (MultiDirectionSlidingDrawer)
        		context.findViewById(resPopupWindow).findViewById(
                drawerId);
        mDrawer.setOnDrawerScrollListener(onDrawerScrollListener);
        mDrawer.setOnDrawerCloseListener(onDrawerCloseListener);
        
        progressView = (OnekeyProgressView) mDrawer.findViewById(R.id.contentProgress);
        finishedView = (OnekeyFinishedView) mDrawer.findViewById(R.id.one_key_finished_view);
	}
	
	public boolean isProgress(){
		return progressView.getVisibility() == View.VISIBLE;
	}
	
	public boolean isFinished(){
		return finishedView.getVisibility() == View.VISIBLE;
	}
	
	public void progress(){
		progressView.setVisibility(View.VISIBLE);
		finishedView.setVisibility(View.GONE);
	}
	
	public void finished(){
		progressView.setVisibility(View.GONE);
		finishedView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The finished view is left as it is, so after cancelling, isProgress and isFinished can both
	 * report false.
	 */
	public void cancelled(){
		progressView.setVisibility(View.GONE);
	}
	
	/**
	 * Does nothing when the drawer is already open, so repeated calls do not restart the opening
	 * animation.
	 */
	public void show() {
		if (!mDrawer.isOpened()){
			mDrawer.animateOpen();
		}
	}

	/**
	 * Hides the finished view as soon as the close animation starts, while closeProgress closes
	 * the same way but leaves both content views untouched.
	 */
	public void close() {
		if (mDrawer.isOpened()){
			mDrawer.animateClose();
			finishedView.setVisibility(View.GONE);
		}
	}
	
	public void closeProgress() {
		if (mDrawer.isOpened()){
			mDrawer.animateClose();
		}
	}

	public void setOnDismissListener(
			PopupWindow.OnDismissListener onDismissListener) {
	}

	public boolean isShow() {
		return mDrawer.isOpened();
	}
	
	public View getContentProgressView(){
		return progressView;
	}
	
	public View getContentAfterView(){
		return finishedView;
	}
	
	public void setVisibility(int visibility){
		mDrawer.setVisibility(visibility);
	}
	
}
