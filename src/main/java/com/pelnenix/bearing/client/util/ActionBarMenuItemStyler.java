package com.pelnenix.bearing.client.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Text action views for the action bar's menu items (e.g. "Next"), in the given colours.
 */
public class ActionBarMenuItemStyler {

    public static TextView getStyledTextActionView(Activity activity, int textColor, int backgroundColorRes,
                                                   int pressedColorRes, View.OnClickListener listener) {
        TextView view = new TextView(activity);
        view.setTextColor(textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, 0, padding, 0);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ContextCompat.getColor(activity, pressedColorRes)));
        background.addState(new int[]{}, new ColorDrawable(ContextCompat.getColor(activity, backgroundColorRes)));
        view.setBackground(background);
        view.setOnClickListener(listener);
        return view;
    }
}
