package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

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

    /** Sets the screen's event: the one it saved, else the one its intent names, else the selected one. */
    public static void initActiveEvent(Bundle savedInstanceState, Intent intent, IActiveEventContext context) {
        Event event = savedInstanceState != null ? savedInstanceState.getParcelable(ACTIVE_EVENT) : null;
        if (event == null && intent != null) {
            event = intent.getParcelableExtra(ACTIVE_EVENT);
        }
        context.setActiveEvent(event != null ? event : Event.getSelectedEvent());
    }

    public static void saveActiveEvent(Bundle outState, IActiveEventContext context) {
        outState.putParcelable(ACTIVE_EVENT, context.getActiveEvent());
    }

    public static Event getActiveEvent(Fragment fragment) {
        return getActiveEvent(fragment.getActivity());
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
