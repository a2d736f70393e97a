package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;

import org.json.JSONObject;

/**
 * The drawer's Home group: it opens the event guide's home screen.
 */
public class HomeItemsModel extends NavigationItemsModel {

    public HomeItemsModel(Resources resources, Event event) {
        super(resources, event);
    }

    @Override
    public String getTitle() {
        return resources.getString(R.string.side_nav_home);
    }

    public JSONObject getButtonItem() {
        // No oid, no image and no dynamic URL, so the row's icon falls back to the theme binder's
        // defaults.
        return row(getTitle(), "nx://home", null, false, null);
    }
}
