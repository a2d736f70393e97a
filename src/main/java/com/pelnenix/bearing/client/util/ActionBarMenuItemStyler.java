/*
 * Builds a TextView for a text action in an action bar, with a state colour list, a resolved
 * background colour, 16sp text, 12dp side padding and the given click listener.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A text button for an action bar item: its text colour, the colour while pressed or disabled, and
 * its background.
 */
public class ActionBarMenuItemStyler {

    public static TextView getStyledTextActionView(Context context, int textColor, int pressedColorRes,
                                                   int backgroundColorRes, View.OnClickListener listener) {
        TextView text = new TextView(context);
        int pressed = ContextCompat.getColor(context, pressedColorRes);
        // The first matching state set wins: pressed, then not enabled, both take the pressed
        // colour. The empty set matches anything, so it must stay last. textColor is a colour
        // value, not a resource id like the other two.
        text.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {-android.R.attr.state_enabled}, {}},
                new int[]{pressed, pressed, textColor}));
        text.setBackgroundColor(ContextCompat.getColor(context, backgroundColorRes));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Converts 12dp to pixels, e.g. 24 at density 2.0 and 31 at 2.625, where 31.5 is
        // truncated.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, 0, padding, 0);
        text.setOnClickListener(listener);
        return text;
    }
}
