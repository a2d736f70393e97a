package com.pelnenix.bearing.game.model;

import com.pelnenix.util.date.DateUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.UUID;

/**
 * One thing the player did, as the game takes it: {"oid", "performed_at", "trigger": {"name"}}.
 */
public class PlayerAction {

    /** What the game's rules react to. */
    public enum TriggerName {
        SIGNUP_LOGIN,
        VIEW_EVENT_GUIDE,
        SOCIAL_SHARE,
        TAP_BANNER
    }

    public static class Trigger {
        private final JSONObject json = new JSONObject();

        public Trigger(TriggerName name) throws JSONException {
            json.put("name", name.name());
        }
    }

    private final JSONObject json = new JSONObject();

    public PlayerAction(Trigger trigger) throws JSONException {
        json.put("oid", UUID.randomUUID().toString());
        json.put("performed_at", DateUtility.toStoredString(new Date(), null));
        json.put("trigger", trigger.json);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
