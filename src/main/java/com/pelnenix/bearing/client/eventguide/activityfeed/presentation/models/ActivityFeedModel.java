package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Model that encapsulates the Data for the ActivityFeed
 * 
 */
public class ActivityFeedModel extends Model<List<FeedItem>> implements Parcelable {

    private static final String TAG = ActivityFeedModel.class.getSimpleName();

    public static final Parcelable.Creator<ActivityFeedModel> CREATOR = new Parcelable.Creator<ActivityFeedModel>()
    {
        public ActivityFeedModel createFromParcel(Parcel in) {
            return new ActivityFeedModel(in);
        }

        public ActivityFeedModel[] newArray(int size) {
            return new ActivityFeedModel[size];
        }
    };

    private final List<FeedItem> data = new ArrayList<FeedItem>();
    /** Written by the background parse and load tasks too, so every access goes through its lock. */
    private final Map<FeedItem, ParsedEntity> entityMapping = Collections.synchronizedMap(new HashMap<FeedItem, ParsedEntity>());
    /**
     * This starts true so the first load fetches. After that it changes only through setHasMore.
     */
    private boolean hasMore = true;
    private String urlToNextPage;

    public ActivityFeedModel() {
    }

    public ActivityFeedModel(Parcel in) {
        readFromParcel(in);
    }

    /*
     * Model Implementation
     */

    public List<FeedItem> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return getData().size();
    }

    @Override
    public Object getItem(int i) {
        return getData().get(i);
    }

    @Override
    public void loadWithMore(boolean isPagination) {
        // This exits before the paging URL is touched, so a later authenticated load still
        // continues from the same state.
        if (!AuthenticationHelper.isAuthenticated() && Event.isFeatureEnabled(Event.Feature.ACTIVITY_FEED_REQUIRE_LOGIN)) {
            // if the feature has been enabled, but were not authenticated, we should not show anything
            didFinishLoad();
            return;
        }

        // Clearing the URL makes isFirstPage() true, so the first-page URL is rebuilt from the
        // event, and the first page is fetched again even after the last page or an error.
        if (!isPagination) {
            // reset the paging URL when this is not a pagination request
            urlToNextPage = null;
            setHasMore(true);
        }

        if (!hasMore()) {
            didFinishLoad();
        } else {
            String urlForSocialFeed = getFetchSocialFeedsUrl();
            if (TextUtils.isEmpty(urlForSocialFeed)) {
                didFinishLoad();
            } else {
                fetchSocialFeeds(urlForSocialFeed);
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    /*
     * Private Helpers
     */

    /**
     * Removes the item at the given index from the data of the model.
     * 
     * @param index
     *            The index at which to remove.
     */
    public void removeItem(int index) {
        // Indexes at or past the end of the list are ignored.
        if (getData().size() > index) {
            getData().remove(index);
        }
    }

    /**
     * Initiates the network call to fetch the FeedItems data
     * 
     * @param urlForFeed
     *            The URL String to fetch data from
     */
    private void fetchSocialFeeds(String urlForFeed) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);

        CompassHttpClient client = new CompassHttpClient(headers);
        client.get(urlForFeed, new HttpClientResultCallback() {

            @Override
            public void didStartRequest() {
                didStartLoad();
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object responseBody) {
                // Only a 200 response is parsed. Any other status just ends the load with the
                // current data.
                if (HttpURLConnection.HTTP_OK == statusCode) {
                    (new ParseFeedsResultTask(ActivityFeedModel.this, responseBody.toString())).execute();
                } else {
                    didFinishLoad();
                }
            }

            @Override
            public void didFinishWithError(HubError error) {
                // The stored feed is used only when nothing is shown yet, so loaded items are
                // never replaced by cached ones.
                if (data.size() == 0) {
                    (new LoadCachedSocialFeedsTask(ActivityFeedModel.this)).execute();
                } else {
                    didFinishLoad();
                }

                // Further pagination stops after any error. Only updateUrlToNextPage or a
                // first-page load sets hasMore back to true.
                setHasMore(false);
                // do this after the initial didFinishLoad()
                if (error != null) {
                    CCLogger.error(TAG, "didFinishWithError", String.format("failed to get result. statusCode = %s, hubError = %s", error.getStatusCode(),
                            error.getHubErrorMessage()));
                } else {
                    CCLogger.error(TAG, "didFinishWithError", "failed to get result. no hub error generated.");
                }
            }

        });
    }

    /**
     * Regenerates the FeedItems -> ParsedEntity mapping in the background.
     */
    public void refreshEntityMappings() {
        (new RefreshEntityMappingsTask(this)).execute();
    }

    /**
     * Generates the mappings of FeedItems to their ParsedEntity representatives.
     * 
     * @param feedItems
     *            The FeedItems to generate mappings for.
     * 
     * @param existingMapping
     *            the mapping to add to. When null, the model's own mapping is used.
     */
    private void generateEntityMappings(List<FeedItem> feedItems, Map<FeedItem, ParsedEntity> existingMapping) {
        // A null map means the model's own mapping is written to directly.
        if (existingMapping == null) {
            existingMapping = entityMapping;
        }

        for (FeedItem item : feedItems) {
            generateEntityMapping(item, existingMapping);
        }
    }

    /**
     * Generates the mapping for a given FeedItem to ParsedEntity
     * 
     * @param item the FeedItem to generate a mapping for
     * @param existingMapping existing mapping to add to
     */
    private void generateEntityMapping(FeedItem item, Map<FeedItem, ParsedEntity> existingMapping) {
        FeedItem.Target target = item.getTarget();
        // Items without a target are left out of the mapping.
        if (null == target) {
            return;
        }

        String objectType = target.getObjectType();
        String targetOid = target.getOid();
        existingMapping.put(item, new ParsedEntity(objectType, targetOid));
    }

    /*
     * Helpers
     */

    /**
     * @return The absolute URL to fetch the Social Feed Items from a CC Hub server
     */
    protected String getFetchSocialFeedsUrl() {
        String urlToTheNextPage = null;

        // Later pages use the "next" URL from the previous response as it is. Only the first page
        // is built from the event's feeds JSON.
        if (!isFirstPage()) {
            // there is a next page
            urlToTheNextPage = urlToNextPage;
        } else {
            // this is the first page, lets figure out what the URL should be
            Event selectedEvent = Event.getSelectedEvent();
            if (null == selectedEvent) {
                return null;
            }

            String socialFeedsJSONString = selectedEvent.getFeeds();
            if (null == socialFeedsJSONString) {
                return null;
            }

            try {
                JSONObject json = new JSONObject(socialFeedsJSONString);
                // When this is true, the "shares" URL replaces the user or common URL chosen
                // below.
                Boolean supportSharedFilter = ApplicationSettings.isFeatureEnabled("activity_feed_require_login")
                        && !json.isNull("shares");
                if (AuthenticationHelper.isAuthenticated()) {
                    // For example, a "user" value of "/users/:user_oid" with oid "abc" gives
                    // "/users/abc/all".
                    urlToTheNextPage = json.getString("user").replace(
                            ":user_oid",
                            User.getInstance().getOid())
                            + "/all";
                    if (supportSharedFilter) {
                        urlToTheNextPage = json.getString("shares");
                    }
                } else {
                    // authenticated user only. we don't want anyone hitting the common endpoint.
                    urlToTheNextPage = json.getString("common") + "/all";
                    // With login required, an unauthenticated user gets no URL, so the common
                    // endpoint is never requested.
                    if (Event.isFeatureEnabled(Event.Feature.ACTIVITY_FEED_REQUIRE_LOGIN)) {
                        return null;
                    }
                    if (supportSharedFilter) {
                        urlToTheNextPage = json.getString("shares");
                    }
                }
            } catch (JSONException e) {
                CCLogger.warn(TAG, "getFetchSocialFeedUrl", "Unable to parse feeds " + socialFeedsJSONString);
                return null;
            }
        }

        return urlToTheNextPage;
    }

    /**
     * Parses the incoming JSON data into FeedItems.
     * 
     * @param responseJson
     *            The JSON received from Hub.
     * 
     * @param shouldClearStale
     *            when set to true, clears any previously saved feed items and saves the parsed ones.
     */
    private List<FeedItem> parseFeedsResult(JSONObject responseJson, boolean shouldClearStale) {
        if (null == responseJson) {
            // nothing to parse
            return null;
        }

        List<FeedItem> feedItems = new ArrayList<FeedItem>();
        try {
            // Stored items are replaced only on the first page, so the stored feed holds just that
            // page.
            if (shouldClearStale) {
                try {
                    // If the delete fails, the table is created instead, so the saves below have
                    // somewhere to write.
                    FeedItem.deleteAllUnfilteredFeeds();
                } catch (DatabaseException e) {
                    // Table doesn't exist...
                    StorageManager.getInstance().getDatabaseQueryHelper().createFeedItemTable("feed_items");
                }

            }

            JSONArray jsonArray = responseJson.getJSONArray("items");
            // If an item fails to parse, the loop stops and the items parsed so far are still
            // returned.
            for (int i=0; i<jsonArray.length(); i++) {
                FeedItem item = new FeedItem(jsonArray.getJSONObject(i));
                feedItems.add(item);
                // Each item gets its mapping as it is parsed. Items without a target get none.
                generateEntityMapping(item, entityMapping);
                if (shouldClearStale) {
                    item.save();
                }
            }
        } catch (JSONException e) {
            CCLogger.warn(TAG, "parseFeedsResult", "Unable to parse result: " + responseJson);
        }

        return feedItems;
    }

    /**
     * Returns if the URL represents the first page of data.
     */
    private boolean isFirstPage() {
        // Both null and an empty URL count as the first page.
        return TextUtils.isEmpty(urlToNextPage);
    }

    /**
     * Updates the URL to the next page of data.
     */
    protected void updateUrlToNextPage(JSONObject responseJson) {
        // optString yields an empty string when "next" is absent, so a missing key ends
        // pagination.
        urlToNextPage = responseJson.optString("next");
        if (TextUtils.isEmpty(urlToNextPage)) {
            setHasMore(false);
        } else {
            setHasMore(true);
        }
    }

    /**
     * Adds the given results array to the current results array and notifies delegate of the results.
     */
    protected void appendResults(List<FeedItem> feedItems, boolean clearExisting) {
        // Clear existing data
        if (clearExisting) {
            getData().clear();
        }

        // Add the new data
        getData().addAll(feedItems);

        // Notify Controllers of the new data
        didFinishLoad();
    }

    /*
     * pagination
     */

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /*
     * Parcelable Implementation
     */

    @Override
    protected void readFromParcel(Parcel parcel) {
        // Fields must be read in exactly the order writeToParcel writes them: base state, item
        // list, hasMore flag, next-page URL, then the entity mapping.
        super.readFromParcel(parcel);
        parcel.readList(data, FeedItem.class.getClassLoader());
        setHasMore(parcel.readInt() == 1);
        urlToNextPage = parcel.readString();
        readEntityMapping(parcel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here must be read back at the same position in readFromParcel.
        super.writeToParcel(dest, flags);
        dest.writeList(data);
        dest.writeInt(hasMore() ? 1 : 0);
        dest.writeString(urlToNextPage);
        writeEntityMapping(dest, flags);
    }

    private void readEntityMapping(Parcel in) {
        // Start from an empty mapping so the pairs read from the parcel are the only entries.
        entityMapping.clear();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            FeedItem key = in.readParcelable(FeedItem.class.getClassLoader());
            ParsedEntity entity = in.readParcelable(ParsedEntity.class.getClassLoader());
            entityMapping.put(key, entity);
        }
    }

    private void writeEntityMapping(Parcel dest, int flags) {
        // The count goes first so readEntityMapping knows how many key and entity pairs follow.
        // Each key is written directly before its entity.
        synchronized (entityMapping) {
            dest.writeInt(entityMapping.size());
            Iterator<FeedItem> iterator = entityMapping.keySet().iterator();
            while (iterator.hasNext()) {
                FeedItem feedItem = iterator.next();
                dest.writeParcelable(feedItem, flags);
                dest.writeParcelable(entityMapping.get(feedItem), flags);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Implementation for the asynchronous parsing of feed result data. The AsyncTask will be given the JSON data to parse through. This will also help
     * set the URL of the next page request and if there is any more data to retrieve.
     * 
     */
    private static class ParseFeedsResultTask extends AsyncTask<Void, Void, List<FeedItem>> {

        private ActivityFeedModel model;
        private JSONObject jsonResult;
        private boolean isFirstPage;

        public ParseFeedsResultTask(ActivityFeedModel model, String result) {
            this.model = model;
            try {
                this.jsonResult = new JSONObject(result);
            } catch (JSONException e) {
                CCLogger.error(TAG, "ParseFeedsResultTask", "Problem parsing JSON", e);
            }
            // The page state is taken before the background parse runs, because
            // updateUrlToNextPage changes urlToNextPage later in onPostExecute. This flag decides
            // both whether the stored feed is replaced and whether existing data is cleared.
            isFirstPage = model.isFirstPage();
        }

        @Override
        protected List<FeedItem> doInBackground(Void... voids) {
            return model.parseFeedsResult(jsonResult, isFirstPage);
        }

        @Override
        protected void onPostExecute(List<FeedItem> parsedItems) {
            // This is null when the response body was not valid JSON, and parseFeedsResult then
            // returned null too.
            if (jsonResult == null) {
                // the response could not be parsed, nothing to add
                model.didFinishLoad();
                return;
            }
            // The paging state must be updated before appendResults, because appendResults
            // notifies controllers through didFinishLoad and they may read hasMore().
            model.updateUrlToNextPage(jsonResult);
            model.appendResults(parsedItems, isFirstPage);
        }
    }

    /**
     * This AsyncTask eagerly loads all social feed items from the database, and generate the mapping artifacts necessary for navigation.
     * 
     */
    private static class LoadCachedSocialFeedsTask extends AsyncTask<Void, Void, List<FeedItem>> {

        /** the ActivityFeedModel instance that needs the loaded feed items. */
        private ActivityFeedModel model;

        public LoadCachedSocialFeedsTask(ActivityFeedModel model) {
            this.model = model;
        }

        @Override
        protected List<FeedItem> doInBackground(Void... voids) {
            List<FeedItem> possibleFeedItems = FeedItem.getAllUnfilteredFeedItems();
            model.generateEntityMappings(possibleFeedItems, null);
            return possibleFeedItems;
        }

        @Override
        protected void onPostExecute(List<FeedItem> feedItems) {
            // Cached items replace whatever the model held.
            model.data.clear();
            model.data.addAll(feedItems);
            model.didFinishLoad();
        }

    }

    /**
     * This AsyncTask regenerates the FeedItems to ParsedEntity mapping for the model's data in the background and then replaces the model's mapping.
     * 
     */
    private static class RefreshEntityMappingsTask extends AsyncTask<Void, Void, Map<FeedItem, ParsedEntity>> {

        private ActivityFeedModel model;
        /** A copy taken on the main thread, which keeps changing model.data while this runs. */
        private List<FeedItem> items;

        public RefreshEntityMappingsTask(ActivityFeedModel model) {
            this.model = model;
            this.items = new ArrayList<FeedItem>(model.data);
        }

        @Override
        protected Map<FeedItem, ParsedEntity> doInBackground(Void... voids) {
            // The mapping is built into a fresh map in the background. It is only swapped into the
            // model's mapping in onPostExecute.
            Map<FeedItem, ParsedEntity> newEntityMappings = new HashMap<FeedItem, ParsedEntity>();
            model.generateEntityMappings(items, newEntityMappings);
            return newEntityMappings;
        }

        @Override
        protected void onPostExecute(Map<FeedItem, ParsedEntity> entityMappings) {
            model.entityMapping.clear();
            model.entityMapping.putAll(entityMappings);
            model.didFinishLoad();
        }

    }

}
