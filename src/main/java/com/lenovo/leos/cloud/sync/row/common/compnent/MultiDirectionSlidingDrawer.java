package com.lenovo.leos.cloud.sync.row.common.compnent;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.lenovo.leos.cloud.sync.row.R;

/**
 * A drawer like android.widget.SlidingDrawer that opens in one of four directions: a handle child
 * that is dragged or tapped and a content child that slides with it. Both are named by the
 * handle and content attributes; direction is the way the drawer opens (bottomToTop by default).
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {
    /** Values of the direction attribute. */
    private static final int DIRECTION_BOTTOM_TO_TOP = 1;
    private static final int DIRECTION_LEFT_TO_RIGHT = 2;
    private static final int DIRECTION_TOP_TO_BOTTOM = 3;

    private static final int ANIMATION_DURATION = 300;
    private static final int MIN_FLING_VELOCITY = 150;

    private final int mHandleId;
    private final int mContentId;
    private final boolean mVertical;
    /** True when the drawer opens towards the right or the bottom. */
    private final boolean mInvert;
    private final int mTopOffset;
    private final int mBottomOffset;
    private final boolean mAllowSingleTap;
    private final boolean mAnimateOnClick;
    private final int mTouchSlop;

    private View mHandle;
    private View mContent;
    private boolean mExpanded;
    private boolean mTracking;
    private boolean mMoved;
    /** The handle's top (vertical) or left (horizontal) edge. */
    private int mPos;
    private int mDownCoord;
    private int mTouchDelta;
    private VelocityTracker mVelocityTracker;
    private ValueAnimator mAnimator;
    private OnDrawerCloseListener mOnDrawerCloseListener;
    private OnDrawerScrollListener mOnDrawerScrollListener;

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer);
        int direction = a.getInt(R.styleable.MultiDirectionSlidingDrawer_direction,
                DIRECTION_BOTTOM_TO_TOP);
        mVertical = direction == DIRECTION_BOTTOM_TO_TOP || direction == DIRECTION_TOP_TO_BOTTOM;
        mInvert = direction == DIRECTION_TOP_TO_BOTTOM || direction == DIRECTION_LEFT_TO_RIGHT;
        mTopOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_topOffset, 0f);
        mBottomOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_bottomOffset, 0f);
        mAllowSingleTap = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_allowSingleTap, true);
        mAnimateOnClick = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_animateOnClick, true);
        mHandleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_handle, 0);
        mContentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_content, 0);
        a.recycle();
        if (mHandleId == 0 || mContentId == 0 || mHandleId == mContentId) {
            throw new IllegalArgumentException("The handle and content attributes must name two different children.");
        }
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHandle = findViewById(mHandleId);
        mContent = findViewById(mContentId);
        if (mHandle == null || mContent == null) {
            throw new IllegalArgumentException("The handle and content attributes must name children of this drawer.");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(mHandle, widthMeasureSpec, heightMeasureSpec);
        if (mVertical) {
            int contentHeight = Math.max(0, height - mHandle.getMeasuredHeight() - mTopOffset);
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        } else {
            int contentWidth = Math.max(0, width - mHandle.getMeasuredWidth() - mTopOffset);
            mContent.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!isMoving()) {
            mPos = mExpanded ? openPos() : closedPos();
        }
        layoutChildren();
    }

    private int handleSize() {
        return mVertical ? mHandle.getMeasuredHeight() : mHandle.getMeasuredWidth();
    }

    private int openPos() {
        int length = mVertical ? getHeight() : getWidth();
        return mInvert ? length - handleSize() - mTopOffset : mTopOffset;
    }

    private int closedPos() {
        int length = mVertical ? getHeight() : getWidth();
        return mInvert ? -mBottomOffset : length - handleSize() + mBottomOffset;
    }

    /** Places the handle at mPos and the content on its inner side. */
    private void layoutChildren() {
        int hw = mHandle.getMeasuredWidth();
        int hh = mHandle.getMeasuredHeight();
        int cw = mContent.getMeasuredWidth();
        int ch = mContent.getMeasuredHeight();
        if (mVertical) {
            int handleLeft = (getWidth() - hw) / 2;
            mHandle.layout(handleLeft, mPos, handleLeft + hw, mPos + hh);
            int contentTop = mInvert ? mPos - ch : mPos + hh;
            mContent.layout(0, contentTop, cw, contentTop + ch);
        } else {
            int handleTop = (getHeight() - hh) / 2;
            mHandle.layout(mPos, handleTop, mPos + hw, handleTop + hh);
            int contentLeft = mInvert ? mPos - cw : mPos + hw;
            mContent.layout(contentLeft, 0, contentLeft + cw, ch);
        }
        invalidate();
    }

    private void moveTo(int pos) {
        int open = openPos();
        int closed = closedPos();
        mPos = Math.max(Math.min(open, closed), Math.min(Math.max(open, closed), pos));
        layoutChildren();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return mTracking;
        }
        Rect frame = new Rect();
        mHandle.getHitRect(frame);
        if (mAnimator != null || !frame.contains((int) ev.getX(), (int) ev.getY())) {
            return false;
        }
        mTracking = true;
        mMoved = false;
        mDownCoord = coord(ev);
        mTouchDelta = mDownCoord - mPos;
        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
        if (mOnDrawerScrollListener != null) {
            mOnDrawerScrollListener.onScrollStarted();
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTracking) {
            return false;
        }
        mVelocityTracker.addMovement(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            int c = coord(ev);
            if (Math.abs(c - mDownCoord) > mTouchSlop) {
                mMoved = true;
            }
            if (mMoved) {
                moveTo(c - mTouchDelta);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mVelocityTracker.computeCurrentVelocity(1000);
            float velocity = mVertical ? mVelocityTracker.getYVelocity() : mVelocityTracker.getXVelocity();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mTracking = false;
            if (!mMoved) {
                if (mAllowSingleTap && action == MotionEvent.ACTION_UP) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    if (mAnimateOnClick) {
                        animateTo(!mExpanded);
                    } else {
                        finishMove(!mExpanded);
                    }
                } else {
                    finishMove(mExpanded);
                }
            } else if (Math.abs(velocity) > MIN_FLING_VELOCITY) {
                // a fling towards the open position opens
                animateTo(Math.signum(velocity) == Math.signum(openPos() - closedPos()));
            } else {
                animateTo(Math.abs(mPos - openPos()) < Math.abs(mPos - closedPos()));
            }
        }
        return true;
    }

    private int coord(MotionEvent ev) {
        return (int) (mVertical ? ev.getY() : ev.getX());
    }

    private void animateTo(final boolean open) {
        stopAnimation();
        final ValueAnimator animator = ValueAnimator.ofInt(mPos, open ? openPos() : closedPos());
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator == animator) {
                    mAnimator = null;
                    finishMove(open);
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    /** Cancels a running animation without ending the move. */
    private void stopAnimation() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
    }

    /** Ends a drag or an animation in the open or closed state and tells the listeners. */
    private void finishMove(boolean open) {
        boolean closed = mExpanded && !open;
        mExpanded = open;
        requestLayout();
        invalidate();
        if (mOnDrawerScrollListener != null) {
            mOnDrawerScrollListener.onScrollEnded();
        }
        if (closed && mOnDrawerCloseListener != null) {
            mOnDrawerCloseListener.onDrawerClosed();
        }
    }

    /**
     * Opens at once, without animation or listener calls.
     */
    public void open() {
        stopAnimation();
        mExpanded = true;
        requestLayout();
        invalidate();
    }

    public void animateOpen() {
        if (mOnDrawerScrollListener != null) {
            mOnDrawerScrollListener.onScrollStarted();
        }
        animateTo(true);
    }

    public void animateClose() {
        if (mOnDrawerScrollListener != null) {
            mOnDrawerScrollListener.onScrollStarted();
        }
        animateTo(false);
    }

    public boolean isOpened() {
        return mExpanded;
    }

    /**
     * True while the drawer is dragged or animated.
     */
    public boolean isMoving() {
        return mTracking || mAnimator != null;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener onDrawerCloseListener) {
        mOnDrawerCloseListener = onDrawerCloseListener;
    }

    public void setOnDrawerScrollListener(OnDrawerScrollListener onDrawerScrollListener) {
        mOnDrawerScrollListener = onDrawerScrollListener;
    }

    public static interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    public static interface OnDrawerScrollListener {
        void onScrollStarted();

        void onScrollEnded();
    }
}
