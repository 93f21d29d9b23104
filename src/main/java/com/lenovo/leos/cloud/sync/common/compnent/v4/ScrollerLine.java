package com.lenovo.leos.cloud.sync.common.compnent.v4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import com.lenovo.leos.cloud.sync.row.R;

/**
 * The underline of TopSlidebar: a bar one tab wide that slides under the chosen tab and reports
 * that tab when it stops. It is drawn in the selected tab's text colour, from the first snap on
 * (the tab count is not known before).
 */
public class ScrollerLine extends View {
    private static final int SNAP_DURATION = 250;

    private final Scroller scroller;
    private final Paint paint = new Paint();
    private OnScrollToTabListener listener;
    private int tabCount = 0;
    private int currentTab = 0;
    /** Left edge of the bar in pixels. */
    private int lineX = 0;

    /** Moves the bar one frame along the scroller, and tells the listener at the end. */
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                lineX = scroller.getCurrX();
                invalidate();
                postOnAnimation(this);
            } else {
                lineX = tabX(currentTab);
                invalidate();
                if (listener != null) {
                    listener.doAction(currentTab);
                }
            }
        }
    };

    public ScrollerLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        paint.setColor(context.getResources().getColor(R.color.v4_black));
    }

    public void setOnScrollToTabListener(OnScrollToTabListener listener) {
        this.listener = listener;
    }

    /**
     * Slides the bar to tab index of tabCount tabs, then tells the listener.
     */
    public void snapToScreenOffset(int tabCount, int index) {
        this.tabCount = Math.max(1, tabCount);
        currentTab = index;
        scroller.forceFinished(true);
        removeCallbacks(step);
        scroller.startScroll(lineX, 0, tabX(index) - lineX, 0, SNAP_DURATION);
        postOnAnimation(step);
    }

    /**
     * Puts the bar under tab index at once, without telling the listener.
     */
    public void setDefaultScreen(int index) {
        scroller.forceFinished(true);
        removeCallbacks(step);
        currentTab = index;
        lineX = tabX(index);
        invalidate();
    }

    private int tabX(int index) {
        return tabCount == 0 ? 0 : getWidth() * index / tabCount;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        lineX = tabX(currentTab);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabCount == 0) {
            return;
        }
        canvas.drawRect(lineX, 0, lineX + getWidth() / tabCount, getHeight(), paint);
    }

    public interface OnScrollToTabListener {
        /** Called when the bar has stopped under tab. */
        void doAction(int tab);
    }
}
