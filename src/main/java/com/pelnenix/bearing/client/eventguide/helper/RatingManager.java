/*
 * Reads the user's rating for one table and oid pair lazily from the local database and caches the
 * row in a field, which later reads and saveRating reuse. saveRating writes the row on a
 * background thread. When the network is available it also posts the same values to the event's
 * ratings endpoint. It then calls back on the main thread whether or not anything was sent.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * The user's rating (stars) of one item of the event: kept in the event database and sent to the hub.
 */
public class RatingManager {
    private static final String TAG = RatingManager.class.getSimpleName();

    public interface RatingManagerCallback {
        void onFinishSendingUserRating();
    }

    private final String tableName;
    private final String oid;
    private Rating rating;

    public RatingManager(String tableName, String oid) {
        this.tableName = tableName;
        this.oid = oid;
    }

    private Rating getStoredRating() {
        // Only a found row is cached, so an item with no rating queries the database on every call
        // until a rating is saved.
        if (rating == null) {
            rating = SyncObject.findFirstByCriteria(Rating.class, "entity_table_name = ? AND entity_record_oid = ?", tableName, oid);
        }
        return rating;
    }

    public boolean hasRating() {
        return getStoredRating() != null;
    }

    /** The user's stars, 0 when not rated. */
    public int getRating() {
        Rating stored = getStoredRating();
        String stars = stored == null ? null : stored.getAsString("rating");
        // A row whose rating is missing gives 0, the same as no row at all.
        return stars == null ? 0 : Integer.parseInt(stars);
    }

    /** Keeps the stars and sends them (when online); the callback hears on the main thread when done. */
    public void saveRating(final int stars, final RatingManagerCallback callback) {
        // The event oid is read on the calling thread before the task starts, and it is used for
        // both the URL and the authorization.
        final String eventOid = Event.getSelectedEventOid();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The cached row is reused when there is one, so rating again updates that row
                // instead of adding another. getStoredRating fills the rating field, which is why
                // the field can be read right after the call.
                Rating stored = getStoredRating() != null ? rating : new Rating();
                stored.put("entity_table_name", tableName);
                stored.put("entity_record_oid", oid);
                stored.put("rating", stars);
                stored.save();
                rating = stored;
                if (NetworkAvailabilityCheck.isNetworkAvailable()) {
                    // Appends the event oid and then "ratings" as path segments to the V3 event
                    // URL.
                    String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid)
                            .appendPath("ratings").toString();
                    try {
                        JSONObject body = new JSONObject().put("rating", new JSONObject().put("entity_table_name", tableName)
                                .put("entity_record_oid", oid).put("rating", stars));
                        CompassHttpClient.getInstance().execute(Request.Method.POST, url, AuthenticationHelper.authorization(eventOid), body);
                    } catch (JSONException e) {
                        CCLogger.error(TAG, "saveRating", e.getMessage());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (callback != null) {
                    callback.onFinishSendingUserRating();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** A rating row of the event database. */
    @DatabaseTable(tableName = "ratings")
    public static class Rating extends SyncObject {
        /**
         * Adds the three rating columns after the base properties; the LinkedHashMap keeps that
         * insertion order.
         */
        @Override
        public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
            LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
            map.put("entity_table_name", String.class);
            map.put("entity_record_oid", String.class);
            map.put("rating", Integer.class);
            return map;
        }
    }
}
