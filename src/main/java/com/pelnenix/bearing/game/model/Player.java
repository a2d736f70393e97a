package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.android.volley.Request;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.game.service.GameService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The device's player in an event's game (a row of player_progress). Its settings are stored first
 * and then sent to the game; a setting not yet sent is marked in PreferencesHelper.
 */
public class Player extends GameRow {
    private static volatile Player currentPlayer;

    Player(ContentValues values) {
        super("player_progress", values);
    }

    public static Player getCurrentPlayer() {
        return currentPlayer;
    }

    /**
     * The event's stored player, registered with the game first when there is none (null when the
     * game can't be reached). It becomes the current player. Not on the main thread.
     */
    public static Player loadCurrentPlayer(ContentResolver contentResolver, String eventOid) {
        List<ContentValues> rows = rows(contentResolver, "player_progress", "event_oid = ?", eventOid);
        Player player = rows.isEmpty() ? register(contentResolver, eventOid) : new Player(rows.get(0));
        currentPlayer = player;
        return player;
    }

    private static Player register(ContentResolver contentResolver, String eventOid) {
        try {
            JSONObject answer = GameService.send(Request.Method.POST, eventOid, null,
                    new JSONObject().put("name", User.getInstance().displayName()), "players");
            if (answer == null || answer.optJSONObject("player") == null) {
                return null;
            }
            Player player = new Player(fromJson(answer.getJSONObject("player"), eventOid,
                    "uuid", "name", "access_token", "is_visible", "is_opted_out"));
            player.save(contentResolver);
            return player;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Stores the settings, then sends them; they stay marked as changed until the game has them. */
    public void update(ContentResolver contentResolver, boolean isVisible, boolean isOptedOut) {
        values.put("is_visible", isVisible);
        values.put("is_opted_out", isOptedOut);
        save(contentResolver);
        currentPlayer = this;
        PreferencesHelper.setPlayerSettingsUpdated(getEventOid(), true);
        try {
            JSONObject settings = new JSONObject().put("is_visible", isVisible).put("is_opted_out", isOptedOut);
            if (GameService.send(Request.Method.PUT, getEventOid(), getAccessToken(), settings, "players", getUUID()) != null) {
                PreferencesHelper.setPlayerSettingsUpdated(getEventOid(), false);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUUID() {
        return values.getAsString("oid");
    }

    public String getAccessToken() {
        return values.getAsString("access_token");
    }

    public boolean isVisible() {
        return Boolean.TRUE.equals(values.getAsBoolean("is_visible"));
    }

    public boolean isOptedOut() {
        return Boolean.TRUE.equals(values.getAsBoolean("is_opted_out"));
    }
}
