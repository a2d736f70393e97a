package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

/**
 * The app's button (a MaterialButton; its layout gives it a MaterialComponents theme).
 */
public class StyledMaterialButton extends MaterialButton {

    public StyledMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Draws the start icon in the colour. */
    public void setStyledDrawableStart(int colorRes) {
        setIconTint(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorRes)));
    }

    public void setStyledBackgroundColor(int colorRes) {
        setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorRes)));
    }

    /** Draws the icon in the text's colour. */
    public void setIconTint() {
        setIconTint(getTextColors());
    }
}
