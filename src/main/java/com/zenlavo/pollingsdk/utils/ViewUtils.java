/*
 * Static helpers for views: hiding the soft keyboard for a view's window and applying optional
 * padding.
 */
package com.zenlavo.pollingsdk.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed for whatever window the given view is attached to, and flags 0
        // asks for no special hide behaviour.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Sets the padding given; null leaves the view's padding as it is. */
    public static void setPadding(View view, Rect padding) {
        if (padding != null) {
            view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
    }
}
