/*
 * Wraps the hub's channel JSON: the user list is read once in the constructor into User objects,
 * while name and blocked_by are read from the JSON on each call. toJSON hands back the same
 * object, which MessagingSubscriptions stores and later passes back into this constructor.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation of the event's messaging: its name, its users (by oid) and the users who blocked it
 * ({"name": ..., "users": [{"oid": ...}], "blocked_by": [oid, ...]}).
 */
public class MessagingChannel {
    /**
     * Kept as given, not copied, so changes others make to it show through getName and
     * isBlockedBy.
     */
    private final JSONObject json;
    private final List<User> users = new ArrayList<>();

    public static class User {
        private final String oid;

        User(String oid) {
            this.oid = oid;
        }

        public String getOid() {
            return oid;
        }
    }

    public MessagingChannel(JSONObject json) {
        this.json = json;
        JSONArray list = json.optJSONArray("users");
        // A missing users array leaves the list empty; an entry without "oid" gets optString's
        // empty-string default.
        for (int i = 0; list != null && i < list.length(); i++) {
            users.add(new User(list.optJSONObject(i).optString("oid")));
        }
    }

    public String getName() {
        // The empty string when the JSON has no name.
        return json.optString("name");
    }

    /**
     * The live list, not a copy; a caller that changes it changes this channel.
     */
    public List<User> getUsers() {
        return users;
    }

    public boolean isBlockedBy(String oid) {
        JSONArray blockedBy = json.optJSONArray("blocked_by");
        for (int i = 0; blockedBy != null && i < blockedBy.length(); i++) {
            // A missing blocked_by array means no one blocked the channel, and a null oid matches
            // no entry.
            if (blockedBy.optString(i).equals(oid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets this package's subscription store save exactly the JSON the channel was built from.
     */
    JSONObject toJSON() {
        return json;
    }
}
