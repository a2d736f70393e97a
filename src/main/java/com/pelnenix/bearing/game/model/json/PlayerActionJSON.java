package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;

import com.android.volley.Request;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Clears a player's actions in the event's game (DELETE .../game/players/{uuid}/actions), sent on
 * construction with the given headers (the player's Access-Token among them); json is the answer.
 */
public class PlayerActionJSON {
    public static final Map<String, String> HEADERS = Collections.singletonMap("Accept", "application/json");
    protected JSONObject json;

    protected PlayerActionJSON(Map<String, String> headers, String eventOid, String playerUuid) {
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid)
                .appendPath("game").appendPath("players").appendPath(playerUuid).appendPath("actions").toString();
        HttpResult result = CompassHttpClient.getInstance().execute(Request.Method.DELETE, url, headers, null);
        json = result instanceof JsonHttpResult ? ((JsonHttpResult) result).json : null;
    }

    public boolean wasRequestSuccessful() {
        return json != null;
    }

    /** Stores the player the game answered with. */
    public boolean save(ContentResolver contentResolver) {
        return json != null && new PlayerJSON(json).save(contentResolver);
    }
}
