package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.graphics.ColorUtils;

/**
 * A StyledLinearLayout whose background lets what is behind it show through a little.
 */
public class SemiTransparentStyledLinearLayout extends StyledLinearLayout {

    public SemiTransparentStyledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void notifyColorsUpdated() {
        setBackgroundColor(ColorUtils.setAlphaComponent(getColorSetter().getBackgroundColor(), 0xE6));
    }
}
