/*
 * Holds one activity-feed post as three JSON text columns (actor, object, target) plus a published
 * date and a removed flag, built from the hub's JSON or loaded from the feed_items table. Readers
 * parse the stored text afresh on each call into the Actor, FeedItemObject and Target wrappers, so
 * each wrapper is a snapshot of the text at that moment. Writers such as setLikesCount and
 * setFlagIncludesYou go through update, which parses the object text, changes one key of one part
 * and writes the whole text back. Equality and hashing rest on the oid alone.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A post of the event's activity feed as the hub serves it: who posted it (actor), the post
 * (object: text, photo, comments, likes, flag) and what it was shared from (target). The three
 * parts are kept as JSON text; the post's oid is the item's.
 */
@DatabaseTable(tableName = "feed_items")
public class FeedItem extends SyncObject implements Flaggable {
    /**
     * Log tag for the warnings that json and update write when stored text cannot be parsed or
     * changed.
     */
    private static final String TAG = FeedItem.class.getSimpleName();

    public FeedItem() {
    }

    public FeedItem(Parcel parcel) {
        super(parcel);
    }

    /**
     * The JSON must hold oid and object, since getString and getJSONObject throw JSONException
     * when either is missing; published, actor and target may be absent and are then stored as
     * null.
     */
    public FeedItem(JSONObject json) throws JSONException {
        setOid(json.getString("oid"));
        put("published", json.optString("published", null));
        put("object", json.getJSONObject("object").toString());
        put("actor", json.has("actor") ? json.getJSONObject("actor").toString() : null);
        put("target", json.has("target") ? json.getJSONObject("target").toString() : null);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("published", Date.class);
        map.put("actor", String.class);
        map.put("object", String.class);
        map.put("target", String.class);
        map.put("is_removed", Boolean.class);
        return map;
    }

    /** Deletes the stored feed (the unfiltered one the feed screen keeps). */
    public static void deleteAllUnfilteredFeeds() throws DatabaseException {
        // Any RuntimeException from the delete is wrapped, so callers deal only with the checked
        // DatabaseException.
        try {
            deleteByCriteria(FeedItem.class, null);
        } catch (RuntimeException e) {
            throw new DatabaseException("cannot delete feed items", e);
        }
    }

    /** The stored feed, newest first. */
    public static List<FeedItem> getAllUnfilteredFeedItems() {
        // Null criteria and arguments select every stored row.
        return findByCriteria(FeedItem.class, null, null, "published DESC");
    }

    public static FeedItem findFirstByOid(String oid) {
        return findFirstByOid(FeedItem.class, oid);
    }

    public Date getPublished() {
        return getAsEventDate("published");
    }

    public Actor getActor() {
        // Each of these getters parses the stored text anew; null or empty text and text that is
        // not JSON all give null.
        JSONObject json = json("actor");
        return json == null ? null : new Actor(json);
    }

    public FeedItemObject getObject() {
        JSONObject json = json("object");
        return json == null ? null : new FeedItemObject(json);
    }

    public Target getTarget() {
        JSONObject json = json("target");
        return json == null ? null : new Target(json);
    }

    public boolean isCommentable() {
        FeedItemObject object = getObject();
        // An item counts as commentable only when its object parses and its comments part carries
        // a non-empty url.
        return object != null && !TextUtils.isEmpty(object.getCommentUrl());
    }

    public boolean isRemoved() {
        // A null is_removed column counts as not removed.
        return Boolean.TRUE.equals(getAsBoolean("is_removed"));
    }

    public void setRemoved(boolean removed) {
        put("is_removed", removed);
    }

    public void setLikesCount(int count) {
        update("likes", "total_items", count);
    }

    public void setLikesIncludesYou(boolean includesYou) {
        update("likes", "includes_you", includesYou);
    }

    /** Takes the likes (count, whether you like it) as the hub answered them. */
    public void setLikes(JSONObject likes) {
        if (likes != null) {
            // Each key of the answer is copied into the likes part one at a time, so keys missing
            // from the answer keep their old values; a null answer changes nothing.
            for (java.util.Iterator<String> keys = likes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                update("likes", key, likes.opt(key));
            }
        }
    }

    public void setCommentsCount(int count) {
        update("comments", "total_items", count);
    }

    @Override
    public boolean getFlagIncludesYou() {
        FeedItemObject object = getObject();
        return object != null && object.getFlagIncludesYou();
    }

    public void setFlagIncludesYou(boolean includesYou) {
        update("flag", "includes_you", includesYou);
    }

    private JSONObject json(String key) {
        String text = getAsString(key);
        try {
            // Gives null both for empty text and for text that is not a JSON object, and logs only
            // the second case.
            return TextUtils.isEmpty(text) ? null : new JSONObject(text);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "json", key + " is no JSON: " + text);
            return null;
        }
    }

    /** Sets a value of a part of the post (e.g. likes.total_items). */
    private void update(String part, String key, Object value) {
        JSONObject object = json("object");
        // Without a parseable object part there is nothing to change, so the write is dropped
        // without a warning.
        if (object == null) {
            return;
        }
        try {
            JSONObject section = object.optJSONObject(part);
            // A missing part is created: setLikesCount(3) on an object without likes stores a new
            // likes part holding total_items 3.
            object.put(part, (section != null ? section : new JSONObject()).put(key, value));
            // Only the stored text is replaced, so wrappers fetched earlier through getObject keep
            // the old values.
            put("object", object.toString());
        } catch (JSONException e) {
            CCLogger.warn(TAG, "update", "cannot set " + part + "." + key);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal only when both oids are non-null and match; an item with a null oid
        // equals no item.
        return o instanceof FeedItem && getOid() != null && getOid().equals(((FeedItem) o).getOid());
    }

    @Override
    public int hashCode() {
        // A null oid hashes to 0, which agrees with equals comparing oids only.
        return getOid() == null ? 0 : getOid().hashCode();
    }

    /** Who posted. */
    public static class Actor {
        /**
         * The actor's JSON; each getter returns null for a missing key.
         */
        private final JSONObject json;

        Actor(JSONObject json) {
            this.json = json;
        }

        public String getDisplayName() {
            return json.optString("display_name", null);
        }

        public String getRemoteImage() {
            return json.optString("image", null);
        }

        public String getIdent() {
            return json.optString("ident", null);
        }
    }

    /** The post: its text and photo, and the URLs of its comments, likes and flag. */
    public static class FeedItemObject {
        private final JSONObject json;

        FeedItemObject(JSONObject json) {
            this.json = json;
        }

        private JSONObject part(String name) {
            // A missing or non-object part yields an empty object, so counts read as 0, flags as
            // false and URLs as null instead of failing.
            JSONObject part = json.optJSONObject(name);
            return part != null ? part : new JSONObject();
        }

        public String getOid() {
            return json.optString("oid", null);
        }

        public String getContent() {
            return json.optString("content", null);
        }

        public String getThumbLowRes() {
            return json.optString("thumb_low_res", null);
        }

        public String getRemoteImage() {
            return json.optString("image", null);
        }

        public int getCommentsTotalCount() {
            // A post without a comments part gives 0 here.
            return part("comments").optInt("total_items");
        }

        public String getCommentUrl() {
            return part("comments").optString("url", null);
        }

        public String getLikesUrl() {
            return part("likes").optString("url", null);
        }

        public int getLikesTotalCount() {
            return part("likes").optInt("total_items");
        }

        public boolean getLikesIncludesYou() {
            return part("likes").optBoolean("includes_you");
        }

        public String getFlagUrl() {
            return part("flag").optString("url", null);
        }

        public boolean getFlagIncludesYou() {
            return part("flag").optBoolean("includes_you");
        }

        /** The post as JSON (it holds the "oid"). */
        public JSONObject getJSONBody() {
            // The same object the wrapper reads, not a copy: changes show through this wrapper's
            // getters but never reach the item's stored text.
            return json;
        }
    }

    /** What the post was shared from: an entity of the event, by its plural type and oid. */
    public static class Target {
        private final JSONObject json;

        Target(JSONObject json) {
            this.json = json;
        }

        public String getObjectType() {
            return json.optString("object_type", null);
        }

        public String getOid() {
            return json.optString("oid", null);
        }
    }

    /**
     * Rebuilds items through the Parcel constructor, which leaves the reading to SyncObject.
     */
    public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>() {
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
}
