/*
 * Serves the home screen's launch buttons: getLaunchItems reads the viewable items on the first
 * call once an event is selected and keeps that list until clear, and inflateItem turns one item
 * into a clickable button view. Both list methods are synchronized, so a clear cannot interleave
 * with a load.
 */
package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.analytics.facts.CCNavigationActionFact;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.List;

/**
 * The launch buttons of the selected event's home screen: the viewable launch items (read once and
 * kept until cleared) and a button view for each.
 */
public class LaunchButtonDataSource {

    /**
     * Null until loaded, and again after clear.
     */
    private List<LaunchItem> launchItems;

    public synchronized List<LaunchItem> getLaunchItems() {
        // Without a selected event nothing is read and null is returned, so a later call tries
        // again.
        if (launchItems == null && Event.getSelectedEvent() != null) {
            launchItems = LaunchItem.getViewableItems();
        }
        return launchItems;
    }

    public synchronized void clear() {
        launchItems = null;
    }

    /** A button that opens the item on its guide screen; null for an item without a destination. */
    public View inflateItem(final LaunchItem item, ViewGroup parent) {
        // An item with none of the three URLs has nowhere to go, so no view is made.
        if (TextUtils.isEmpty(item.getUrl()) && TextUtils.isEmpty(item.getAppUrl()) && TextUtils.isEmpty(item.getDynamicUrl())) {
            return null;
        }
        Context context = parent.getContext();
        // The view is not attached to parent; the caller adds the returned view.
        View button = LayoutInflater.from(context).inflate(R.layout.launch_button, parent, false);
        ((TextView) button.findViewById(R.id.launch_button_label)).setText(item.getDisplayName());
        button.setContentDescription(item.getDisplayName());
        ImageView icon = button.findViewById(R.id.launch_button_icon);
        // Without an image URL the icon keeps what the layout gives it.
        if (!TextUtils.isEmpty(item.getImageUrl())) {
            ImageLoader.loadImage(icon, item.getImageUrl());
        }
        button.findViewById(R.id.launch_button_lock).setVisibility(item.isLocked() ? View.VISIBLE : View.GONE);
        button.setOnClickListener(v -> {
            AnalyticsEngine.logEventLaunchItemSelectedMetrics(item);
            CCAnalyticsExtentions.trackFact(() -> new CCNavigationActionFact("icon", item.getOid(), "event_guide", null, null));
            // Analytics are recorded on every click, but navigation happens only when the view
            // sits in a GuideActivity; the item's url is passed along with the item itself.
            if (v.getContext() instanceof GuideActivity) {
                ((GuideActivity) v.getContext()).navigateToLaunchItem(item.getUrl(), item);
            }
        });
        return button;
    }
}
