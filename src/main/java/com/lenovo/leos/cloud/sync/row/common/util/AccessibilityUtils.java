/*
 * Gives each text view in a view tree that shows text but has no content description its own text
 * as the description, so screen readers can announce it. It can also post an accessibility event
 * of a given type, but only when accessibility is on.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

public final class AccessibilityUtils {
  private static final String TAG = "CVAA";

  private AccessibilityUtils() {
    super();
  }

  /**
   * Accepts any View but does nothing unless it is a ViewGroup; nested groups are handled by
   * recursion, so the whole subtree is covered.
   */
  public static void updateElementContentDescription(View viewGroup) {
    if (viewGroup == null || !(viewGroup instanceof ViewGroup))
      return;
    ViewGroup container = (ViewGroup) viewGroup;
    final int childCount = container.getChildCount();
    for (int ix = 0; ix < childCount; ix++) {
      View child = container.getChildAt(ix);
      if (child instanceof ViewGroup) {
        updateElementContentDescription((ViewGroup) child);
      } else {
        if (child instanceof TextView) {
          TextView text = (TextView) child;
          // A description that is already set is kept; only empty ones are filled from the text.
          if (!TextUtils.isEmpty(text.getText())
              && TextUtils.isEmpty(text.getContentDescription())) {
            Log.d(TAG, text.getText() + "");
            text.setContentDescription(text.getText());
          }
        }
      }
    }
  }

  protected final void sendAccessibilityEvent(Context context, int type) {
    AccessibilityManager accessibilityManager =
        (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    if (!accessibilityManager.isEnabled())
      return;
    final AccessibilityEvent event = AccessibilityEvent.obtain(type);
    accessibilityManager.sendAccessibilityEvent(event);
  }

}
