package com.pelnenix.bearing.client.util.resource;

/**
 * The theme values resolved for one event, shared by every screen of the event. ApplicationDelegate
 * keeps one per event and drops them when memory is low; the event guide fills them.
 */
public class EventThemeContext {

    public EventThemeContext() {
    }
}
