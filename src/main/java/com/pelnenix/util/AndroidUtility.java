/*
 * Hides an activity's soft keyboard by asking the input method manager to close it for the window
 * of the focused view or, when nothing has focus, of the decor view.
 */
package com.pelnenix.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Android helpers.
 */
public final class AndroidUtility {

    private AndroidUtility() {
    }

    /**
     * Hides the soft keyboard of the given activity, whichever view holds the focus.
     */
    public static void dismissKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        // The decor view belongs to the same window, so its token still works.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
