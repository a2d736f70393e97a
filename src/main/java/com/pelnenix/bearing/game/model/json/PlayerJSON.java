/*
 * Turns the game's player answer into a player_progress row and inserts it. Nothing is stored when
 * the answer has no player object or the player has no uuid.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.pelnenix.bearing.game.content.GameContentProvider;

import org.json.JSONObject;

/**
 * A player as the game sends it ({"player": {uuid, event_oid, name, access_token, is_visible,
 * is_opted_out}}), stored as the event's row of player_progress.
 */
public class PlayerJSON {
    private final JSONObject player;

    public PlayerJSON(JSONObject json) {
        // Null when the answer has no "player" object, and save then returns false.
        player = json.optJSONObject("player");
    }

    public boolean save(ContentResolver contentResolver) {
        if (player == null || player.optString("uuid").isEmpty()) {
            return false;
        }
        ContentValues row = new ContentValues();
        // The game's uuid is stored as the row's oid.
        row.put("oid", player.optString("uuid"));
        row.put("event_oid", player.optString("event_oid"));
        row.put("name", player.optString("name"));
        row.put("access_token", player.optString("access_token"));
        // A missing or non-boolean flag is stored as false.
        row.put("is_visible", player.optBoolean("is_visible"));
        row.put("is_opted_out", player.optBoolean("is_opted_out"));
        // Success means the provider returned a URI for the inserted row.
        return contentResolver.insert(GameContentProvider.getUri("player_progress"), row) != null;
    }
}
