/*
 * Fills a recycled or new drawer row from its JSON: each key in from goes into the text view at
 * the same index in to, then the icon is passed to the theme binder. The colour setter is optional
 * and is passed through as it is.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.view.util.ColorSetter;

import org.json.JSONObject;

/**
 * Binds a drawer row: the values of the row's keys (from) into the text views (to), its icon
 * through the theme binder, in the theme's label colour.
 */
public class NavigationItemViewBinder {

    private final int rowLayout;
    private final String[] from;
    /**
     * Paired with from by index, so it must have at least as many entries as from.
     */
    private final int[] to;
    private final NavigationItemThemeBinder themeBinder;
    private ColorSetter colorSetter;

    public NavigationItemViewBinder(int rowLayout, String[] from, int[] to, NavigationItemThemeBinder themeBinder) {
        this.rowLayout = rowLayout;
        this.from = from;
        this.to = to;
        this.themeBinder = themeBinder;
    }

    public void setColorSetter(ColorSetter colorSetter) {
        this.colorSetter = colorSetter;
    }

    public View bindView(View convertView, ViewGroup parent, JSONObject row) {
        View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        for (int i = 0; i < from.length; i++) {
            TextView text = view.findViewById(to[i]);
            // optString gives "" for a missing key, which also clears text left in a recycled row.
            text.setText(row.optString(from[i]));
            if (colorSetter != null) {
                // With no colour setter the text keeps its prior colour.
                text.setTextColor(colorSetter.getIconLabelColor());
            }
        }
        // The icon is bound after the text and gets the same colour setter, which may be null.
        themeBinder.bind(view, row, colorSetter);
        return view;
    }
}
