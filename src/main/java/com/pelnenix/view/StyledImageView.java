package com.pelnenix.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

/**
 * An image view drawn in a tint colour: setTint picks the colour resource, refreshThemeValues applies it.
 */
public class StyledImageView extends AppCompatImageView {
    private int tintResId;

    public StyledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTint(int colorResId) {
        tintResId = colorResId;
    }

    public void refreshThemeValues() {
        if (tintResId != 0) {
            setColorFilter(ContextCompat.getColor(getContext(), tintResId), PorterDuff.Mode.SRC_IN);
        }
    }
}
