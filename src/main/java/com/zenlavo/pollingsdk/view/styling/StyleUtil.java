/*
 * Turns the current SurveyStyle's named colours into view backgrounds and text colours, and passes
 * a fallback into each getColor call. With no style set, backgrounds are white, box borders are
 * light grey and text keeps its own colour. The private dp helper converts the border width and
 * corner radius into pixels for the screen's density.
 */
package com.zenlavo.pollingsdk.view.styling;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;

import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.model.SurveyStyle;

/**
 * The survey's style applied to views; without a style the views keep a plain white look.
 */
public final class StyleUtil {

    private StyleUtil() {
    }

    public static int getSurveyBackgroundColor() {
        SurveyStyle style = SurveyController.INSTANCE.getSurveyStyle();
        // Color.WHITE serves both as the no-style result and as the default handed to getColor for
        // "backgroundColor".
        return style == null ? Color.WHITE : style.getColor("backgroundColor", Color.WHITE);
    }

    /** A rounded box in the style's box and border colours. */
    public static Drawable createBoxBackground(SurveyStyle style, Resources resources) {
        GradientDrawable box = new GradientDrawable();
        // Unlike the other helpers, this one takes the style as an argument, and a null style
        // gives a white box with a light-grey border.
        box.setColor(style == null ? Color.WHITE : style.getColor("boxColor", Color.WHITE));
        box.setStroke(dp(resources, 1), style == null ? Color.LTGRAY : style.getColor("borderColor", Color.LTGRAY));
        box.setCornerRadius(dp(resources, 4));
        return box;
    }

    public static void applyTextViewStyle(Resources resources, TextView view) {
        SurveyStyle style = SurveyController.INSTANCE.getSurveyStyle();
        if (style != null) {
            // The view's current text colour is the default, so a style without "textColor" leaves
            // the text as it was.
            view.setTextColor(style.getColor("textColor", view.getCurrentTextColor()));
        }
    }

    private static int dp(Resources resources, int value) {
        // The float result is truncated: 4 dp at density 2.625 is 10.5 px and becomes 10, and 1 dp
        // at density 3.0 is 3 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.getDisplayMetrics());
    }
}
