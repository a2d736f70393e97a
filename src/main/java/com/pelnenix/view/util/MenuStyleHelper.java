package com.pelnenix.view.util;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.Toolbar;

/**
 * Colours of toolbar buttons.
 */
public class MenuStyleHelper {

    /**
     * Tints the toolbar's up (navigation) button in the colour value. The action bar sets the button
     * after its display options change, so the tint is applied once the toolbar has settled.
     */
    public static void tintDrawerUpButton(final Toolbar toolbar, final int color) {
        toolbar.post(() -> {
            Drawable icon = toolbar.getNavigationIcon();
            if (icon != null) {
                icon.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        });
    }
}
