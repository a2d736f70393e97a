package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelnenix.bearing.R;

/**
 * Helpers for what accessibility services read out.
 */
public class AccessibilityUtility {

    /** Names the view's action (e.g. ACTION_CLICK) "collapse" when it is expanded, else "expand". */
    public static void setExpandCollapseAction(View view, final int action, final boolean expanded, final Context context) {
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(action,
                        context.getString(expanded ? R.string.accessibility_collapse : R.string.accessibility_expand)));
            }
        });
    }
}
