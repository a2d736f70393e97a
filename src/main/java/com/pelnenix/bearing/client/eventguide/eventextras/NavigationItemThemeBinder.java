/*
 * Sets a drawer row's icon from its JSON. A web image URL is used when launch items are enabled;
 * otherwise a drawable id from the row, then one looked up by name, then the default launch-item
 * icon. Only drawables are tinted, not loaded images.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.view.util.ColorSetter;

import org.json.JSONObject;

/**
 * Puts a drawer row's icon into its image view: a launch item's image URL, else the drawable the
 * row names (by resource id or by name), else the default icon, tinted in the label colour.
 */
public class NavigationItemThemeBinder {

    private final int imageViewId;
    /**
     * The JSON keys are given by the caller, so this class works with any row shape.
     */
    private final String imageKey;
    private final String fallbackKey;
    private final String resIdKey;
    private final ResourceProxy resources;
    /**
     * False until set, so image URLs are ignored and every row gets a drawable.
     */
    private boolean usingLaunchItems;

    public NavigationItemThemeBinder(int imageViewId, String imageKey, String fallbackKey, String resIdKey, ResourceProxy resources) {
        this.imageViewId = imageViewId;
        this.imageKey = imageKey;
        this.fallbackKey = fallbackKey;
        this.resIdKey = resIdKey;
        this.resources = resources;
    }

    public void setUsingLaunchItems(boolean usingLaunchItems) {
        this.usingLaunchItems = usingLaunchItems;
    }

    void bind(View row, JSONObject item, ColorSetter colorSetter) {
        ImageView image = row.findViewById(imageViewId);
        // optString gives "" when the key is missing, so the startsWith test below never sees
        // null.
        String url = item.optString(imageKey);
        // "http" also covers "https"; such images are loaded as they are and skip the tint.
        if (usingLaunchItems && url.startsWith("http")) {
            ImageLoader.loadImage(image, url);
            return;
        }
        // optInt gives 0 for a missing key, and 0 is taken to mean no id, which sends the lookup
        // to the named drawable.
        int resId = item.optInt(resIdKey);
        if (resId == 0) {
            resId = resources.getDrawableId(item.optString(fallbackKey, null));
        }
        // If both lookups give 0 the default launch-item icon is used, so every row gets some
        // icon.
        Drawable drawable = resources.getDrawable(resId != 0 ? resId : R.drawable.ic_launch_item, null);
        if (colorSetter != null) {
            colorSetter.tintWithIconLabelColor(drawable);
        }
        image.setImageDrawable(drawable);
    }
}
