/*
 * Background job that sends queued player actions to the game and stores the results. enqueueWork
 * schedules an intent under a fixed job id. onHandleWork posts the action, stores it only once the
 * game has taken it, then saves and broadcasts each achievement awarded. send is also the helper
 * that other classes use to call the game's endpoints on their own thread.
 */
package com.pelnenix.bearing.game.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * Sends a player's action to the game (extras event_oid, player_uuid, player_access_token and
 * player_action, the action's JSON), keeps it in player_actions and each achievement the game
 * awards for it in achievements, and broadcasts each award locally as ACHIEVEMENT_AWARDED with the
 * Achievement as "achievement".
 */
public class GameService extends JobIntentService {
    private static final String TAG = GameService.class.getSimpleName();
    public static final String ACHIEVEMENT_AWARDED = "com.pelnenix.game.achievementAwarded";
    /**
     * All work shares this one job id, so JobIntentService runs the enqueued actions one at a time
     * from the same queue.
     */
    private static final int JOB_ID = 1015;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GameService.class, JOB_ID, work);
    }

    /**
     * A request to the event's game (api/v3/events/{eventOid}/game/{path...}) on the calling thread,
     * with the player's access token when given; the answer, or null when it failed.
     */
    public static JSONObject send(int method, String eventOid, String accessToken, JSONObject body, String... path) {
        // send(GET, "e1", null, null, "leaderboard") builds .../e1/game/leaderboard; with no path
        // segments it ends at .../e1/game.
        CompassUriBuilder url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL)
                .appendPath(eventOid).appendPath("game");
        for (String segment : path) {
            url.appendPath(segment);
        }
        HttpResult result = CompassHttpClient.getInstance().execute(method, url.toString(),
                accessToken == null ? null : Collections.singletonMap("Access-Token", accessToken), body);
        // Every result that is not JSON, failures included, becomes null, so callers cannot tell
        // the kinds of failure apart.
        return result instanceof JsonHttpResult ? ((JsonHttpResult) result).json : null;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String eventOid = intent.getStringExtra("event_oid");
        String playerUuid = intent.getStringExtra("player_uuid");
        try {
            JSONObject action = new JSONObject(intent.getStringExtra("player_action"));
            JSONObject answer = send(Request.Method.POST, eventOid, intent.getStringExtra("player_access_token"),
                    action, "players", playerUuid, "actions");
            // An action the game did not take is not stored and is not sent again here.
            if (answer == null) {
                CCLogger.warn(TAG, "onHandleWork", "the game did not take the action " + action);
                return;
            }
            ContentValues row = new ContentValues();
            // getString throws when oid or trigger.name is missing, which ends the job before the
            // insert; performed_at falls back to "".
            row.put("oid", action.getString("oid"));
            row.put("event_oid", eventOid);
            row.put("player_uuid", playerUuid);
            row.put("trigger_name", action.getJSONObject("trigger").getString("name"));
            row.put("performed_at", action.optString("performed_at"));
            // The action row is inserted before the awards are read, so a bad award object later
            // still leaves the action stored.
            getContentResolver().insert(GameContentProvider.getUri("player_actions"), row);

            JSONArray awarded = answer.optJSONArray("achievements");
            for (int i = 0; awarded != null && i < awarded.length(); i++) {
                // Each award is saved, then broadcast; a bad award object throws and stops the
                // loop, so the awards after it are skipped.
                Achievement achievement = Achievement.fromJson(awarded.getJSONObject(i), eventOid, playerUuid);
                achievement.save(getContentResolver());
                // A local broadcast reaches only receivers in this app's process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        new Intent(ACHIEVEMENT_AWARDED).putExtra("achievement", achievement));
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "onHandleWork", "bad player action or answer", e);
        }
    }
}
