package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;

import com.pelnenix.bearing.client.model.Event;

/**
 * The drawer's first group: the event's name, which leads back to all events.
 */
public class SwitchEventItemsModel extends NavigationItemsModel {

    public SwitchEventItemsModel(Resources resources, Event event) {
        super(resources, event);
    }

    @Override
    public String getTitle() {
        return event.getName();
    }
}
