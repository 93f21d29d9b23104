/*
 * Progress bar whose drawable is a layered resource with a frame animation in its third layer. The
 * animation starts when the bar becomes visible and stops when it is gone, and primary and
 * secondary progress always hold the same value.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.lenovo.leos.cloud.sync.row.R;

public class AnimationProgressBar extends ProgressBar {

	private static final int PROGRESS_LAYER = R.drawable.lenovo_dialog_progress_style_layer;
	/**
	 * Third layer (index 2) of the progress drawable; the null checks below guard it before use.
	 */
	private AnimationDrawable animDrawable;

	public AnimationProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAnimation();
	}

	public AnimationProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimation();
	}

	public AnimationProgressBar(Context context) {
		super(context);
		initAnimation();
	}

	private void initAnimation() {
		// Expects a LayerDrawable with at least three layers; otherwise the cast or the index
		// fails during construction.
		LayerDrawable progressLayer = (LayerDrawable) getDrawable(PROGRESS_LAYER);
		setProgressDrawable(progressLayer);
		animDrawable = (AnimationDrawable) progressLayer.getDrawable(2);
	}

	private Drawable getDrawable(int drawableId) {
		return getResources().getDrawable(drawableId);
	}

	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Secondary progress mirrors the primary, so both layers fill together.
		super.setSecondaryProgress(progress);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// INVISIBLE matches neither branch, so the animation keeps its current state.
		if (visibility == View.GONE)
			stopProgressAnimation();
		else if (visibility == View.VISIBLE)
			startProgressAnimation();
	}

	public void startProgressAnimation() {
		if (animDrawable != null) {
			// Stopping first means an already running animation is restarted rather than left as
			// it is.
			if (animDrawable.isRunning())
				animDrawable.stop();
			animDrawable.start();
		}
	}

	public void stopProgressAnimation() {
		if (animDrawable != null)
			animDrawable.stop();
	}

	/**
	 * 恢复progressbar
	 */
	public void restore() {
		// Sets both values to zero, matching setProgress; the animation itself is left running.
		super.setProgress(0);
		super.setSecondaryProgress(0);
	}
}
