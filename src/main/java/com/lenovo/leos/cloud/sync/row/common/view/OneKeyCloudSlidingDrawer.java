/*
 * Controls a sliding drawer found through two nested view ids and switches its content between a
 * progress view and a finished view. Both constructors do the same lookup from either a View or an
 * Activity root and attach the scroll and close listeners. They also make the bg_smooth
 * backgrounds of both content views tile. State is read back from view visibility, and progress
 * and finished set the two views to opposite states. When a drawer drag or animation ends while
 * the finished view shows, the drawer hides itself along with that view.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.app.Activity;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.compnent.MultiDirectionSlidingDrawer;

public class OneKeyCloudSlidingDrawer {
	private MultiDirectionSlidingDrawer mDrawer;
	private OnekeyToCloudProgressView progressView;
	private OnekeyToCloudFinishedView finishedView;
	private LinearLayout rowsLayout;
	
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
			// This leaves the drawer GONE until setVisibility makes it visible again.
			if(isFinished()){
				mDrawer.setVisibility(View.GONE);
				finishedView.setVisibility(View.GONE);
			}
		}
	};
	
	public OneKeyCloudSlidingDrawer(final View context, int resPopupWindow,
            int drawerId) {
		// The lookups are chained without null checks, so a missing outer id throws here.
		mDrawer = (MultiDirectionSlidingDrawer)
				context.findViewById(resPopupWindow).findViewById(
                drawerId);
        mDrawer.setOnDrawerScrollListener(onDrawerScrollListener);
        mDrawer.setOnDrawerCloseListener(onDrawerCloseListener);
        
        progressView = (OnekeyToCloudProgressView) mDrawer.findViewById(R.id.cloudcontentProgress);
        finishedView = (OnekeyToCloudFinishedView) mDrawer.findViewById(R.id.one_key_cloud_finished_view);
        
        rowsLayout = (LinearLayout)progressView.findViewById(R.id.rows_layout);
        fixBgSmooth();
	}
	
	public OneKeyCloudSlidingDrawer(final Activity context, int resPopupWindow,
            int drawerId) {
        mDrawer = (MultiDirectionSlidingDrawer)
        		context.findViewById(resPopupWindow).findViewById(
                drawerId);
        mDrawer.setOnDrawerScrollListener(onDrawerScrollListener);
        mDrawer.setOnDrawerCloseListener(onDrawerCloseListener);
        
        progressView = (OnekeyToCloudProgressView) mDrawer.findViewById(R.id.cloudcontentProgress);
        finishedView = (OnekeyToCloudFinishedView) mDrawer.findViewById(R.id.one_key_cloud_finished_view);
        
        rowsLayout = (LinearLayout)progressView.findViewById(R.id.rows_layout);
        
        fixBgSmooth();
	}
	
	/**
	 * Both state checks look only at visibility, so both can be false at once, for example after
	 * close hides the progress view.
	 */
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
	
	public void show() {
		if (!mDrawer.isOpened()){
			mDrawer.open();
		}
	}

	public void close() {
		if (mDrawer.isOpened()){
			// The progress view and the drawer are hidden as soon as the animated close starts,
			// not when it ends.
			mDrawer.animateClose();
			progressView.setVisibility(View.GONE);
			mDrawer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Unlike close, this leaves the visibility of the content views and the drawer unchanged.
	 */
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
	
	private void fixBgSmooth(){
		ImageView progressSmooth = (ImageView) progressView.findViewById(R.id.bg_smooth);
		ImageView finishBgsmooth = (ImageView) finishedView.findViewById(R.id.bg_smooth);
		
		fixBackgroundRepeat(progressSmooth);
		fixBackgroundRepeat(finishBgsmooth);
	}
	
	/**
	 * Only BitmapDrawable backgrounds are changed; null views, missing backgrounds and other
	 * drawable types are left alone. Repeat mode tiles the bitmap in both directions instead of
	 * stretching it over the view.
	 */
	public static void fixBackgroundRepeat(View view){
		if (view != null){
			Drawable bg = view.getBackground();
	        if(bg!=null){
	            if(bg instanceof BitmapDrawable){
	                BitmapDrawable bmp = (BitmapDrawable) bg;
		            bmp.mutate(); // make sure that we aren't sharing state anymore
		            bmp.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
	            }
	        }
	    }
	}
	
	public void setAnimationListener(Animation.AnimationListener animationListener) {
		mDrawer.setLayoutAnimationListener(animationListener);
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

	public boolean isMoving() {
		return mDrawer.isMoving();
	}
	
}
