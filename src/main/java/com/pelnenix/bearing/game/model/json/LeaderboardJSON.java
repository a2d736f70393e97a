package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;

import com.android.volley.Request;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import org.json.JSONObject;

/**
 * The leaderboard of an event's game as the game serves it (api/v3/events/{oid}/game/leaderboard).
 */
public class LeaderboardJSON {
    private final String url;

    private LeaderboardJSON(String url) {
        this.url = url;
    }

    public static LeaderboardJSON getLeaderboardJSON(ContentResolver contentResolver, String eventOid) {
        return new LeaderboardJSON(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL)
                .appendPath(eventOid).appendPath("game").appendPath("leaderboard").toString());
    }

    public String getUrl() {
        return url;
    }

    /** The leaderboard, or null when the request failed. Not on the main thread. */
    public JSONObject requestJson() {
        HttpResult result = CompassHttpClient.getInstance().execute(Request.Method.GET, url, null, null);
        return result instanceof JsonHttpResult ? ((JsonHttpResult) result).json : null;
    }
}
