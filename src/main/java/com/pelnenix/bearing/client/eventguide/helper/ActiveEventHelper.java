package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Context;
import android.content.ContextWrapper;

import com.pelnenix.bearing.client.model.Event;

/**
 * The event a screen belongs to. Screens inside an event implement IActiveEventContext; the event
 * travels between them as the extra "com.pelnenix.activeEvent".
 */
public class ActiveEventHelper {

    public static final String ACTIVE_EVENT = "com.pelnenix.activeEvent";

    public interface IActiveEventContext {
        Event getActiveEvent();

        void setActiveEvent(Event event);
    }

    /** The event of the screen behind the context, or null outside an event. */
    public static Event getActiveEvent(Context context) {
        while (context != null) {
            if (context instanceof IActiveEventContext) {
                return ((IActiveEventContext) context).getActiveEvent();
            }
            context = context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : null;
        }
        return null;
    }
}
