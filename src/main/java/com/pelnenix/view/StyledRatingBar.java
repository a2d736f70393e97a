package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.core.content.ContextCompat;

import com.pelnenix.bearing.R;

/**
 * A rating bar whose stars show whose rating it is: the user's own (accent colour) or the average (grey).
 */
public class StyledRatingBar extends AppCompatRatingBar {
    public StyledRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHasRated(boolean hasRated) {
        setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),
                hasRated ? R.color.list_section_header_base : R.color.cc_medium_grey)));
    }
}
