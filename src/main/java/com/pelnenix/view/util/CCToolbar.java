package com.pelnenix.view.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * The app's toolbar: a Toolbar that takes the title and background colours of the screen it is on.
 */
public class CCToolbar extends Toolbar {

    public CCToolbar(Context context) {
        super(context);
    }

    public CCToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CCToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Colours are colour values, not resource ids. */
    public void updateTheme(Activity activity, int titleColor, int backgroundColor) {
        setTitleTextColor(titleColor);
        setSubtitleTextColor(titleColor);
        setBackground(new ColorDrawable(backgroundColor));
        // the status bar follows the toolbar
        activity.getWindow().setStatusBarColor(backgroundColor);
    }
}
