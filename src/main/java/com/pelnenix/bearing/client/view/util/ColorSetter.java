package com.pelnenix.bearing.client.view.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelnenix.bearing.R;

/**
 * The colours of a themed area (its background and the colour of its icons and labels), and the
 * tinting of drawables shown on it. Its listener hears when the colours change.
 */
public class ColorSetter {

    public interface ColorSetterListener {
        void notifyColorsUpdated();
    }

    private int backgroundColor;
    private int iconLabelColor;
    private ColorSetterListener listener;

    public ColorSetter(Context context) {
        backgroundColor = ContextCompat.getColor(context, R.color.nav_bar_background);
        iconLabelColor = ContextCompat.getColor(context, R.color.nav_bar_text);
    }

    public void setListener(ColorSetterListener listener) {
        this.listener = listener;
    }

    public void setColors(int backgroundColor, int iconLabelColor) {
        this.backgroundColor = backgroundColor;
        this.iconLabelColor = iconLabelColor;
        if (listener != null) {
            listener.notifyColorsUpdated();
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getIconLabelColor() {
        return iconLabelColor;
    }

    public void tintWithIconLabelColor(Drawable drawable) {
        if (drawable != null) {
            DrawableCompat.setTint(DrawableCompat.wrap(drawable.mutate()), iconLabelColor);
        }
    }

    /** Tints white on a dark background, black on a light one. */
    public void tintForBackground(Drawable drawable) {
        if (drawable != null) {
            int color = ColorUtils.calculateLuminance(backgroundColor) < 0.5 ? Color.WHITE : Color.BLACK;
            DrawableCompat.setTint(DrawableCompat.wrap(drawable.mutate()), color);
        }
    }
}
