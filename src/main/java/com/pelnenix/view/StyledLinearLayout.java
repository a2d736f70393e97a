/*
 * Paints its background from its ColorSetter; subclasses override notifyColorsUpdated to change
 * how the colour is used.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelnenix.bearing.client.view.util.ColorSetter;

/**
 * A LinearLayout in the theme's colours: its background is the theme's background colour.
 */
public class StyledLinearLayout extends LinearLayout implements ColorSetter.ColorSetterListener {

    private final ColorSetter colorSetter;

    public StyledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The setter must exist before notifyColorsUpdated runs, because overrides, such as the
        // semi-transparent one, read it through getColorSetter while the view is still being
        // built.
        colorSetter = new ColorSetter(context);
        notifyColorsUpdated();
    }

    public ColorSetter getColorSetter() {
        return colorSetter;
    }

    @Override
    public void notifyColorsUpdated() {
        setBackgroundColor(colorSetter.getBackgroundColor());
    }
}
