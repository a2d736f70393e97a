/*
 * Keeps channels in a private SharedPreferences file, one string entry per selected event, whose
 * value is a JSON object mapping channel name to channel JSON. Each read and each save parses that
 * string afresh; saving reads the current object, puts or replaces the channel under its name and
 * writes the whole object back. The entry used is the one of the event selected at call time.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The channels of the selected event that the user belongs to, kept on the device by name, so that a
 * conversation can be found offline.
 */
public class MessagingSubscriptions {

    private static SharedPreferences preferences() {
        return ApplicationDelegate.getContext().getSharedPreferences("messaging_subscriptions", Context.MODE_PRIVATE);
    }

    private static JSONObject stored() {
        try {
            // A missing entry reads as an empty object, and so does a stored string that is not
            // valid JSON, so the next save overwrites it.
            return new JSONObject(preferences().getString(Event.getSelectedEventOid(), "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public Map<String, MessagingChannel> readChannels() {
        Map<String, MessagingChannel> channels = new HashMap<>();
        JSONObject stored = stored();
        // Names are the object's keys, so each name appears once; a save under an existing name
        // has replaced the earlier channel.
        for (Iterator<String> names = stored.keys(); names.hasNext(); ) {
            String name = names.next();
            channels.put(name, new MessagingChannel(stored.optJSONObject(name)));
        }
        return channels;
    }

    void saveChannel(MessagingChannel channel) {
        try {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background; on a JSONException the save is dropped silently.
            preferences().edit().putString(Event.getSelectedEventOid(),
                    stored().put(channel.getName(), channel.toJSON()).toString()).apply();
        } catch (JSONException ignored) {
        }
    }
}
