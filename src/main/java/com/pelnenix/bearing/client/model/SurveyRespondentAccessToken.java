/*
 * Keeps one survey respondent token per event in the app database and fetches new ones from the
 * hub by POSTing the device id. requestToken makes the network call on the caller's thread. When
 * the reply is JSON with a token, it stores the token under the event's oid so getToken can find
 * it later. The batch request runs requestToken for each downloaded event on a pool thread, one
 * after another.
 */
package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * The token this device answers an event's surveys with, one per event (its oid is the event's).
 */
@DatabaseTable(tableName = "survey_respondent_access_tokens")
@DBContext(DBContext.DBContextType.APP)
public class SurveyRespondentAccessToken extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("event_oid", String.class);
        map.put("token", String.class);
        return map;
    }

    public static String getToken(String eventOid) {
        // Looks up by oid, which requestToken sets to the event oid; a null eventOid gives null
        // without a query.
        SurveyRespondentAccessToken token = findFirstByOid(SurveyRespondentAccessToken.class, eventOid);
        return token != null ? token.getAsString("token") : null;
    }

    /** Asks the hub for a new token for each downloaded event, off the main thread. */
    public static void requestNewRespondentAccessTokenForDownloadedEvents() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            for (Event event : findByCriteria(Event.class, "is_downloaded = 1")) {
                requestToken(event.getOid());
            }
        });
    }

    /** Asks the hub for a new token for the event (on the calling thread); null when none came. */
    public static String requestToken(String eventOid) {
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid)
                .appendPath("survey_respondent_tokens").toString();
        JSONObject body;
        try {
            body = new JSONObject().put("device_id", PreferencesHelper.getDeviceId());
        } catch (JSONException e) {
            // Putting a fixed key with a string value is not expected to fail, so a failure
            // surfaces as an unchecked error instead of a checked one.
            throw new IllegalStateException(e);
        }
        HttpResult result = CompassHttpClient.getInstance().execute(Request.Method.POST, url, null, body);
        // A non-JSON result, or a reply without a token, yields null and nothing is stored.
        String token = result instanceof JsonHttpResult ? ((JsonHttpResult) result).json.optString("token", null) : null;
        if (token != null) {
            SurveyRespondentAccessToken row = new SurveyRespondentAccessToken();
            // Setting the oid to the event's means save updates an earlier token row for the same
            // event rather than inserting a second one.
            row.setOid(eventOid);
            row.put("event_oid", eventOid);
            row.put("token", token);
            row.save();
        }
        return token;
    }
}
