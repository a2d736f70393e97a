package com.pelnenix.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

/**
 * A button that is on or off (e.g. "like"): while off its icons take the unchecked color; while on
 * they keep their own and the button is activated.
 */
public class StyledCustomToggleButton extends AppCompatButton {

    private int uncheckedColorRes;

    public StyledCustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUncheckedColor(int colorRes) {
        uncheckedColorRes = colorRes;
    }

    public void setCheckedState(boolean checked) {
        setActivated(checked);
        for (Drawable drawable : getCompoundDrawables()) {
            if (drawable == null) {
                continue;
            }
            if (!checked && uncheckedColorRes != 0) {
                drawable.mutate().setColorFilter(ContextCompat.getColor(getContext(), uncheckedColorRes), PorterDuff.Mode.SRC_ATOP);
            } else {
                drawable.clearColorFilter();
            }
        }
    }
}
