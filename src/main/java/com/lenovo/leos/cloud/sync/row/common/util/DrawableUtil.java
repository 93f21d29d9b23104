package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public final class DrawableUtil {

    private DrawableUtil() {
    }

    /**
     * Normal and pressed states from one drawable: the pressed one is darkened. Bounds are set
     * to the intrinsic size, ready for TextView.setCompoundDrawables.
     */
    public static StateListDrawable getStateDrawable(Context context, int drawableRes) {
        Drawable normal = context.getResources().getDrawable(drawableRes);
        Drawable pressed = context.getResources().getDrawable(drawableRes).mutate();
        pressed.setColorFilter(Color.argb(0x50, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[0], normal);
        drawable.setBounds(0, 0, normal.getIntrinsicWidth(), normal.getIntrinsicHeight());
        return drawable;
    }
}
